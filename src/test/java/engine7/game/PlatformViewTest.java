/*
 * Opens the web, input and video views through viewHost and checks their visibility, how each one
 * closes and the string getViewData returns. After each show call, idle() must run before the
 * application's view fields are read. getViewData hands a result out once, then returns null.
 */
package engine7.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Web, video and text input views that scripts open through viewHost, and their results. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlatformViewTest {

    /**
     * Runs the main looper's queued tasks so posted view work is done before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewBackButtonAndLink() {
        GameManager gm = Booted.boot();
        AdaApplication app = Booted.app;
        gm.viewHost.showWebView("http://127.0.0.1/page", "T");
        idle();
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        // The game surface is GONE while the page shows and VISIBLE again once it closes.
        assertEquals(View.GONE, app.adaContext.getVisibility());
        app.webView.backButton.performClick();
        assertEquals("", gm.viewHost.getViewData());
        assertNull(gm.viewHost.getViewData());   // handed out once
        assertEquals(View.VISIBLE, app.adaContext.getVisibility());

        gm.viewHost.showWebView("http://127.0.0.1/page", "T");
        idle();
        AdaApplication.GameWebView page = app.webView;
        // The client catches a game: link; the URL-decoded link, prefix kept, becomes the result
        // and the page is detached.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "game:pay%20ok");
        assertEquals("game:pay ok", gm.viewHost.getViewData());
        assertNull(page.getParent());
    }

    @Test
    public void inputViewOkAndCancel() {
        GameManager gm = Booted.boot();
        AdaApplication app = Booted.app;
        gm.viewHost.showInputView("old", "hint", 0, 5);
        idle();
        app.inputView.editText.setText("new");
        // hide(0) keeps the edit as the result, while hide(1) below drops it and returns the
        // opening text a\nb.
        app.inputView.hide(0);
        assertEquals("new", gm.viewHost.getViewData());
        gm.viewHost.showInputView("a\nb", "hint", 1, 0);
        idle();
        app.inputView.editText.setText("x");
        app.inputView.hide(1);
        assertEquals("a\nb", gm.viewHost.getViewData());
    }

    @Test
    public void videoViewClosesOnTouchWhenDismissible() {
        GameManager gm = Booted.boot();
        AdaApplication app = Booted.app;
        AdaResource.setFileContent("v.mp4", new byte[16], false);
        gm.viewHost.showVideoView("v.mp4", true);
        idle();
        assertEquals(View.VISIBLE, app.videoView.getVisibility());
        // With dismissible true, a touch down closes the video with an empty result and detaches
        // the view.
        app.videoView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", gm.viewHost.getViewData());
        assertNull(app.videoView.getParent());
        // The settings intent is read back from the shadow application's started activities.
        gm.openSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSecondVideoIsNotDoneWhenItOpens() {
        GameManager gm = Booted.boot();
        AdaResource.setFileContent("v.mp4", new byte[16], false);
        gm.viewHost.showVideoView("v.mp4", false);
        idle();
        // Opening the video again while one shows yields no result, and the view stays visible.
        gm.viewHost.showVideoView("v.mp4", false);
        idle();
        assertNull(gm.viewHost.getViewData());
        assertEquals(View.VISIBLE, Booted.app.videoView.getVisibility());
    }

    /** A replaced span counts once against the limit, style 1 is multi-line text, and hiding a page closed by its button leaves the input view. */
    @Test
    public void inputViewLimitStyleAndAClosedPage() {
        GameManager gm = Booted.boot();
        AdaApplication app = Booted.app;
        gm.viewHost.showWebView("http://127.0.0.1/page", "T");
        idle();
        app.webView.backButton.performClick();
        gm.viewHost.showInputView("abc", "hint", 1, 3);
        // Hiding a page already closed by its back button must leave in place the input view shown
        // just before.
        gm.viewHost.hideWebView();
        idle();
        // Replacing all three chars keeps the length at the limit of 3, so the whole replacement
        // is kept.
        app.inputView.editText.getText().replace(0, 3, "xyz");
        int type = app.inputView.editText.getInputType();
        // Only the class and multi-line bits are compared, so other input type flags don't affect
        // the check.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        app.inputView.hide(0);
        assertEquals("xyz", gm.viewHost.getViewData());
    }
}
