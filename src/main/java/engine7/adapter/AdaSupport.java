/*
 * Declares host callbacks for showing and hiding input, video and web views, reading view data,
 * and invoking a named function with argument and result objects.
 */
package engine7.adapter;

/**
 * Adaptive Android 拓展接口
 *
 */
public interface AdaSupport {

    String getViewData();

    void hideInputView();

    void hideVideoView();

    void hideWebView();

    boolean invokeFunction(String functionName, Object args, Object result);

    void showInputView(String defaultMessage, String placeholder, int keyboardType, int maxCharacters);

    void showVideoView(String fileName, boolean dismissible);

    void showWebView(String url, String title);

}
