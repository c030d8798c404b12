/*
 * Runs a full-screen game activity: a frame loop on its own thread drives an AdaContext view, and
 * input, web page and video overlays are stacked above it in one FrameLayout. onCreate needs
 * external storage mounted; if it is not, the activity shows only a dialog and builds nothing
 * else. Subclass setup runs after the AdaContext exists and before the frame thread starts.
 * Overlays are created and changed on the main thread through the handler. Each overlay leaves its
 * result in viewData for a single read through getViewData, and overlayView marks the overlay that
 * gets the back key.
 */
package engine7.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.net.URLDecoder;

/**
 * The <code>AdaApplication</code> is the main activity of Android App.
 * 
 */
public abstract class AdaApplication extends Activity implements AdaSupport {

    /** line separator */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * ada context for opengles surface
     */
    public AdaContext adaContext;

    /**
     * root layout
     */
    public FrameLayout rootLayout;

    /**
     * thread for ada context frame
     */
    public GameThread gameThread;

    /**
     * virtual input view
     */
    public InputView inputView;

    /**
     * virtual web view
     */
    public GameWebView webView;

    /**
     * virtual video view
     */
    public GameVideoView videoView;

    /**
     * virtual ui layout
     */
    public View overlayView;

    /**
     * device screen orientation
     */
    public int originalOrientation;

    /**
     * application screen orientation
     */
    public int currentOrientation;

    /**
     * orientation event listener
     */
    public OrientationEventListener orientationListener;

    /**
     * original input string
     */
    public String inputOriginal;

    /**
     * result string a view leaves for getViewData
     */
    public String viewData;

    /** handler for android ui thread */
    public Handler handler = new Handler();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: the window features and flags are set before setContentView, the
     * AdaContext exists before the subclass modules and the frame thread use it, and the input
     * view is added last so it sits above the context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves rootLayout, adaContext and gameThread null, which is why
        // onDestroy, onPause, onResume and createSensorEventListener check for null.
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            cardNotify();
            return;
        }

        System.out.println("========================================");

        rootLayout = new FrameLayout(this);

        // Android accepts requestWindowFeature only before setContentView, so it has to run this
        // early.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The layout flags let content extend under the system bars. hideNavigationBar then hides
        // the status and navigation bars themselves.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        hideNavigationBar();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both fields start from the orientation the manifest or the system requested. The
        // orientation listener flips only currentOrientation and tests originalOrientation.
        originalOrientation = currentOrientation = getRequestedOrientation();

        AdaResource.initialize(this);

        // Views added to a FrameLayout draw in the order they were added, so the context is the
        // bottom layer and every later overlay covers it.
        adaContext = new AdaContext(this);
        rootLayout.addView(adaContext);

        // The frame thread has not started yet, so nothing the subclass sets up here can be
        // reached by frameProcess before it is ready.
        initMoudle();

        // The thread calls frameProcess in a loop until exitAndWait clears its running flag.
        gameThread = new GameThread();
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();

        // The InputView constructor hides the view and clears overlayView, so the view is attached
        // here but stays invisible until show is called.
        inputView = new InputView(this);
        rootLayout.addView(inputView);

        setContentView(rootLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null rootLayout means onCreate stopped at the storage dialog, and none of the objects
        // below exist.
        if (rootLayout != null) {
            // The join comes before the context is destroyed, so frameProcess cannot run on a
            // context that is already torn down.
            gameThread.exitAndWait();
            AdaMusic.destroy();
            adaContext.destroy();
        }
        // Exiting the process makes sure no state is carried into the next launch.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While an overlay is active, it gets the back key and decides the result. Otherwise back
        // opens the exit dialog and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (overlayView != null) {
                return overlayView.onKeyDown(keyCode, event);
            }

            exitConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // the ada context is missing when the storage card notify was shown
        if (adaContext != null) {
            adaContext.hideNotify();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideNavigationBar();

        if (adaContext != null) {
            adaContext.showNotify();
        }
    }

    /**
     * show exit confirm dialog
     */
    public void exitConfirm() {
        // Finishing leads to onDestroy, which stops the thread and exits the process.
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        // Cancel calls onResume directly to undo the onPause call made below: it hides the
        // navigation bar again and calls showNotify on the context.
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResume();
            }
        };

        AlertDialog.Builder exit = new AlertDialog.Builder(this);
        exit.setCancelable(false);
        exit.setTitle(getString("app_info_exit", "string"));
        exit.setPositiveButton(getString("app_info_y", "string"), confirm);
        exit.setNegativeButton(getString("app_info_n", "string"), cancel);

        // The context is told to skip two swaps and the activity is paused by hand before the
        // dialog appears. The cancel listener reverses the pause.
        adaContext.skipSwap(2);
        onPause();
        exit.create().show();
    }

    /**
     * get string resource by name
     *
     * @param name resource name
     * @param type resource type
     * @return resource string
     */
    public String getString(String name, String type) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so every name passed here must exist in the package.
        return getString(getResources().getIdentifier(name, type, getPackageName()));
    }

    /**
     * create orientation event listener
     */
    public final void createOrientationEventListener() {
        // Turns the device tilt into a choice between the two landscape modes, so a landscape game
        // follows the device when it is turned over.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Only an activity that started in plain landscape ever flips. Any other starting
                // orientation ignores the sensor.
                if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    return;
                }

                int newOrientation = currentOrientation;
                // Example readings: 90 gives reverse landscape and 270 gives landscape. Readings
                // of 0 to 45, 136 to 225 and 316 to 359 keep the current value, and so does
                // ORIENTATION_UNKNOWN (-1). These gaps keep the screen from flipping while the
                // device is near portrait.
                if ((orientation > 45) && orientation <= 135) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if ((orientation > 225) && orientation <= 315) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }

                // The orientation is requested only when it changes, because the listener fires
                // many times per second with the same result.
                if (newOrientation != currentOrientation) {
                    currentOrientation = newOrientation;
                    setRequestedOrientation(currentOrientation);
                }
            }
        };

        orientationListener.enable();
    }

    /**
     * create sensor event listener
     */
    public final void createSensorEventListener() {
        // adaContext is null when onCreate stopped at the storage dialog. The call is then
        // skipped.
        if (adaContext != null) {
            adaContext.createSensorEventListener();
        }
    }

    /**
     * show card notify dialog
     */
    public void cardNotify() {
        // The dialog has only the confirm button and cannot be cancelled, so its one outcome is
        // finishing the activity.
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AlertDialog.Builder exit = new AlertDialog.Builder(this);
        exit.setCancelable(false);
        exit.setTitle(getString("app_info_card", "string"));
        exit.setPositiveButton(getString("app_info_y", "string"), confirm);

        // adaContext is null on this path, so this onPause only reaches super.onPause and does no
        // context work.
        onPause();
        exit.create().show();
    }

    /**
     * initialize modules
     */
    public abstract void initMoudle();

    /**
     * get ada manager
     *
     * @return ada manager
     */
    public abstract AdaManager getAdaManager(AdaContext adaContext);

    /**
     * By default no function is handled. Subclasses override this to answer named calls.
     */
    @Override
    public boolean invokeFunction(String name, Object args, Object result) {
        return false;
    }

    /**
     * The value is consumed on read. For example, after an input is confirmed with "abc", the
     * first call returns "abc" and the next returns null until another view leaves a result.
     */
    @Override
    public String getViewData() {
        String data = viewData;
        if (viewData != null) {
            viewData = null;
        }

        return data;
    }

    @Override
    public void showWebView(final String url, final String title) {
        // The result is cleared at once on the calling thread, not inside the posted runnable. A
        // caller that polls getViewData right after this call therefore cannot get the previous
        // view's result.
        viewData = null;

        // The handler was created with the activity, so its runnables run on the main thread,
        // where views must be created and changed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old page view is destroyed and detached before the new one is added, so at
                // most one web view is attached.
                if (webView != null) {
                    webView.hide();
                }

                webView = new GameWebView(AdaApplication.this, title);
                rootLayout.addView(webView);

                webView.show(url);
            }
        });
    }

    @Override
    public void hideWebView() {
        // Unlike the back button or a non-http link, this does not set viewData, so a caller
        // waiting for a result keeps getting null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.hide();
                    webView = null;
                }
            }
        });
    }

    @Override
    public void showVideoView(final String path, final boolean dismissible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The previous video view is closed and removed before a new one is added, so only
                // one is ever attached. The result its hide leaves is cleared, as this video is not done.
                if (videoView != null) {
                    videoView.hide();
                    viewData = null;
                }

                // A new video view is built for each call, because hide removes the old one from
                // the layout.
                videoView = new GameVideoView(AdaApplication.this, dismissible);
                videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
                rootLayout.addView(videoView);

                videoView.show(path);
            }
        });
    }

    @Override
    public void hideVideoView() {
        // hide sets viewData to an empty string, so this reads as a finished video to a polling
        // caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.hide();
                    videoView = null;
                }
            }
        });
    }

    @Override
    public void showInputView(final String original, final String prompt, final int inputStyle, final int maxLength) {
        // The result is cleared on the calling thread for the same reason as in showWebView.
        viewData = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // show does nothing if the input view is already the active overlay, so a second
                // request while it is open is ignored.
                inputView.show(original, prompt, inputStyle, maxLength);
            }
        });
    }

    @Override
    public void hideInputView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Mode 2 closes the view without writing viewData. It does nothing if the input
                // view is not the active overlay.
                inputView.hide(2);
            }
        });
    }

    /**
     * hide navigation bar
     */
    public void hideNavigationBar() {
        // With the sticky immersive flag, a swipe shows the bars only for a moment and they hide
        // again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** game thread */
    public class GameThread extends Thread {

        /**
         * The flag is volatile so the frame thread sees the write from exitAndWait, which runs on
         * the main thread.
         */
        public volatile boolean running;

        public GameThread() {
            running = true;
        }

        /**
         * Clearing the flag lets the loop finish its current frame. join then blocks until the
         * thread ends. If the wait is interrupted, the exception is swallowed and the method
         * returns early.
         */
        public void exitAndWait() {
            try {
                running = false;
                join();
            } catch (Exception e) {
            }
        }

        public void run() {
            // Each pass calls the subclass hook and then one frame, with no sleep here, so
            // frameProcess alone sets the pace of the loop.
            while (running) {
                beforeFrameProcess();
                adaContext.frameProcess();
            }
        }

    }

    /** before frame process */
    public void beforeFrameProcess() {
        //do nothing
    }

    /** input view class */
    public class InputView extends LinearLayout implements TextView.OnEditorActionListener {

        /** edit text for input */
        public EditText editText;

        /** button for ok */
        public Button okButton;

        /** button for cancel */
        public Button cancelButton;

        /** max length of input string */
        public int maxLength;

        /** ime manager for soft keyboard */
        public InputMethodManager inputMethodManager;

        /**
         * Lays out the text field beside a column holding the OK and cancel buttons. Results are
         * written to viewData through hide.
         */
        public InputView(Context context) {
            super(context);

            inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

            // The view must be the overlay before hide(2) below, since hide returns early
            // otherwise. hide(2) then clears overlayView, the keyboard and visibility without
            // touching viewData.
            overlayView = this;

            setFocusableInTouchMode(true);
            setFocusable(true);
            setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.topMargin = 10;
            setLayoutParams(params);
            setOrientation(VERTICAL);

            hide(2);

            // The row gives its two children weights of 2 and 8, and both children use
            // MATCH_PARENT.
            LinearLayout hContainer = new LinearLayout(AdaApplication.this);
            hContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            hContainer.setOrientation(HORIZONTAL);
            addView(hContainer);

            LinearLayout leftContainer = new LinearLayout(AdaApplication.this);
            LinearLayout.LayoutParams leftContainerParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // When both children are MATCH_PARENT, LinearLayout gives the smaller weight more
            // room. With a row width W, each child asks for W, the overflow is -W, and the left
            // side gets W - W*2/10 = 0.8W while the right gets 0.2W.
            leftContainerParams.weight = 2;
            leftContainer.setLayoutParams(leftContainerParams);
            hContainer.addView(leftContainer);

            LinearLayout rightContainer = new LinearLayout(AdaApplication.this);
            LinearLayout.LayoutParams rightContainerParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rightContainerParams.weight = 8;
            rightContainer.setLayoutParams(rightContainerParams);
            rightContainer.setOrientation(VERTICAL);
            hContainer.addView(rightContainer);

            editText = new EditText(AdaApplication.this);
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            editText.setLayoutParams(editTextParams);
            leftContainer.addView(editText);
            editText.setOnEditorActionListener(this);

            okButton = new Button(AdaApplication.this);
            LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            okButton.setLayoutParams(okButtonParams);
            okButton.setText(getString("app_info_y", "string"));
            rightContainer.addView(okButton);

            cancelButton = new Button(AdaApplication.this);
            LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setText(getString("app_info_n", "string"));
            rightContainer.addView(cancelButton);

            InputFilter filter = new InputFilter() {
                // Counts characters above code 255 as two units and all others as one. For
                // example, "ab" plus one character above 255 counts 4.
                public final int getCharCount(CharSequence sequence) {
                    int count = 0;
                    for (int i = 0; i < sequence.length(); i++) {
                        count += sequence.charAt(i) > 255 ? 2 : 1;
                    }

                    return count;
                }

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The inserted part of source is counted with the part of dest it leaves, so a
                    // replaced span counts once. An insertion that would exceed the limit is
                    // dropped entirely rather than truncated.
                    if (getCharCount(source.subSequence(start, end)) + getCharCount(dest)
                            - getCharCount(dest.subSequence(dstart, dend)) > maxLength) {
                        // Example: maxLength is 5 and the field holds "abcd" (4). Typing one
                        // character above 255 (2) with nothing selected gives 2 + 4 - 0 = 6 > 5,
                        // so the insert is rejected.
                        return "";
                    }

                    return source;
                }
            };

            // setFilters replaces the field's whole filter list with this single length filter.
            editText.setFilters(new InputFilter[]{filter});

            // OK returns the edited text (mode 0). Cancel returns the original text (mode 1).
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(0);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(1);
                }
            });
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes every editor action. Only Done closes the view.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hide(0);
            }

            return true;
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // Handling back before the IME gets it means one press closes the keyboard and cancels
            // the input. Otherwise the keyboard would take the first press to close itself.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hide(1);
                return true;
            }

            return super.dispatchKeyEventPreIme(event);
        }

        /**
         * show input view
         *
         * @param original original string
         * @param prompt prompt string
         * @param inputStyle input style (0 normal, 1 multiline, 2 password)
         * @param maxLength max length of input string
         */
        public void show(String original, String prompt, int inputStyle, int maxLength) {
            // Being the overlay means the view is already open. Without this check, a second show
            // would overwrite the field and the saved original.
            if (overlayView == this) {
                return;
            }

            overlayView = this;
            setVisibility(VISIBLE);

            // A maxLength below 1 means no limit. The filter then compares against
            // Integer.MAX_VALUE.
            if (maxLength < 1) {
                maxLength = Integer.MAX_VALUE;
            }

            // original must not be null, because replaceAll is called on it. The saved copy uses
            // the platform line separator, and hide mode 0 reverses this on the edited text.
            inputOriginal = original.replaceAll("\n", LINE_SEPARATOR);

            this.maxLength = maxLength;
            editText.setText(original);
            editText.setHint(prompt);

            // Styles other than 0, 1 and 2 keep whatever input type and line mode the field last
            // had.
            switch (inputStyle) {
                case 0:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setSingleLine(true);
                    break;
                case 1:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    editText.setSingleLine(false);
                    break;
                case 2:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setSingleLine(true);
                    break;
                default:
                    break;
            }

            editText.requestFocus();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // SHOW_FORCED raises the keyboard even though the focus was not set by a user touch.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }

        /**
         * hide the input view
         *
         * @param mode 0 ok input string, 1 cancel, 2 force cancel
         */
        public void hide(int mode) {
            // Modes 0 and 1 write viewData, mode 2 does not. Whatever the mode, the call does
            // nothing unless this view is the active overlay.
            if (overlayView != this) {
                return;
            }

            String text;

            switch (mode) {
                case 0:
                    text = editText.getText().toString();
                    // Line separators are turned back into "\n", so the caller gets the same line
                    // endings it passed in.
                    viewData = (text == null) ? inputOriginal : text.replaceAll(LINE_SEPARATOR, "\n");
                    break;
                case 1:
                    // Cancel hands back the original text, so 0 and 1 always leave a result. 2
                    // leaves viewData unchanged.
                    viewData = inputOriginal;
                    break;
                case 2:
                default:
            }

            // overlayView is cleared before the keyboard and view are hidden, so the activity gets
            // back key presses again from here on.
            overlayView = null;

            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

            setVisibility(GONE);

            // Showing the soft keyboard can bring the system bars back, so they are hidden again.
            hideNavigationBar();
        }

    }

    /** game web view */
    public class GameWebView extends LinearLayout {

        /** webview instance */
        public WebView webView;

        public ScrollView scrollView;

        public TextView titleView;

        public Button backButton;

        public GameWebView(Context context, String title) {
            super(context);

            // With adjust-resize, the window shrinks when the keyboard opens, so form fields in
            // the page stay visible.
            AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // The title bar height uses scaledDensity. For example, 42 at a scaledDensity of 2.0
            // gives 84 pixels.
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);

            setFocusableInTouchMode(true);
            setFocusable(true);
            // The view starts hidden. show makes it visible and hides the game context.
            setVisibility(GONE);

            setBackgroundColor(Color.WHITE);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setOrientation(LinearLayout.VERTICAL);

            LinearLayout container = new LinearLayout(AdaApplication.this);
            container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            container.setOrientation(VERTICAL);

            // The title bar, progress bar and page all sit inside one scroll view, so the title
            // bar scrolls along with the page.
            scrollView = new ScrollView(AdaApplication.this);
            LayoutParams scrollViewLParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(scrollViewLParams);
            scrollView.addView(container);
            addView(scrollView);

            RelativeLayout titleContainer = new RelativeLayout(AdaApplication.this);
            LayoutParams titleContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleContainerParams.height = (int) (42 * metric.scaledDensity);
            titleContainer.setLayoutParams(titleContainerParams);
            titleContainer.setBackgroundColor(Color.DKGRAY);
            container.addView(titleContainer);

            titleView = new TextView(AdaApplication.this);
            RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleView.setLayoutParams(titleViewParams);
            titleView.setPadding(4, 0, 0, 0);

            // A null title is shown as empty text and does not reach setText.
            if (title == null) {
                title = "";
            }
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(Color.YELLOW);
            titleContainer.addView(titleView);

            backButton = new Button(AdaApplication.this);
            RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setLayoutParams(backButtonParams);

            backButton.setPadding(0, 0, 4, 0);
            backButton.setText("返回游戏");
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            backButton.setTextColor(Color.WHITE);
            // The back button leaves an empty string, which a polling caller can tell apart from
            // null (no result yet).
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewData = "";
                    hide();
                }
            });
            titleContainer.addView(backButton);

            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The horizontal progress bar is a fixed 7 pixels tall and spans the full width.
            progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 7));
            container.addView(progressBar);

            webView = new WebView(AdaApplication.this);

            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar is hidden once loading reaches 100 and shown again with the current
                    // value when the next load starts.
                    if (newProgress == 100) {
                        progressBar.setVisibility(GONE);
                    } else {
                        if (progressBar.getVisibility() == GONE) {
                            progressBar.setVisibility(VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }

                    super.onProgressChanged(view, newProgress);
                }
            });

            container.addView(webView);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    // Each new page scrolls back to the top, so the title bar and its back button
                    // are visible again.
                    scrollView.smoothScrollTo(0, 0);

                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any URL not beginning with "http" (https included) is decoded as UTF-8 into
                    // viewData and closes the view. If decoding fails, viewData keeps its
                    // value.
                    if (!url.startsWith("http")) {
                        try {
                            viewData = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                        }

                        hide();
                        return false;
                    }

                    // Links starting with http are loaded in this same view, and returning true
                    // stops the WebView from loading them again.
                    view.loadUrl(url);
                    return true;
                }
            });

            // Touches give the WebView focus so that form fields in the page can open the
            // keyboard. Returning false still lets the WebView handle the touch.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // The back key only steps back through history and is always consumed. Only
                    // the back button or a non-http link closes the page view.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                    return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        /**
         * show web view
         *
         * @param url url of webview
         */
        public void show(String url) {
            // The game context is hidden while the page is shown and made visible again in hide.
            adaContext.setVisibility(GONE);
            overlayView = this;
            setVisibility(VISIBLE);

            AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            webView.loadUrl(url);
        }

        /** hide web view */
        public void hide() {
            adaContext.setVisibility(VISIBLE);
            // A page that already closed (button or link) leaves a later overlay in place.
            if (overlayView == this) {
                overlayView = null;
            }
            // Once destroyed, this WebView cannot be used again, which is why showWebView builds a
            // new GameWebView each time.
            webView.destroy();
            rootLayout.removeView(this);

            hideNavigationBar();
        }

    }

    /** game video view */
    public class GameVideoView extends VideoView implements
            MediaPlayer.OnCompletionListener {

        /** whether the video view can be canceled */
        public boolean dismissible;

        /**
         * constructor for GameVideoView
         *
         * @param context		app context
         * @param dismissable	whether the video view may be dismissed by the back key or a touch
         */
        public GameVideoView(Context context, boolean dismissable) {
            super(context);

            this.dismissible = dismissable;

            setFocusableInTouchMode(true);
            setFocusable(true);
            setVisibility(GONE);

            // The view listens for its own playback end, so a finished video closes itself.
            setOnCompletionListener(this);
        }

        /**
         * implementation of on completion
         *
         * @param mp the calling media player
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // when the video is complete, request to dismiss it
            hide();
        }

        /**
         * implementation of on key down
         *
         * @param keyCode the key that was pressed
         * @param event the sent key event
         * @return whether the event was handled
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A view that cannot be dismissed sends the back key to VideoView. The activity then
            // does not show its exit dialog for that press.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && dismissible) {
                hide();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        /**
         * implementation of on touch
         *
         * @param event the motion event received
         * @return whether the event was handled
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A dismissible video closes on the first touch down. Otherwise the touch goes to
            // VideoView.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && dismissible) {
                hide();
                return true;
            }

            return super.onTouchEvent(event);
        }

        /**
         * Requests this video view to show itself instead of the ada context
         *
         * @param path the path of the video to play relative to the ada
         * application directory
         */
        public void show(String path) {
            // A video that is not yet in the base directory is first copied there from the
            // resource content, so setVideoPath gets a real file path. If the copy fails, the view
            // stays hidden and is never made the overlay.
            if (!AdaResource.fileIsExist(path)) {
                try {
                    // read video file
                    DataInputStream s = new DataInputStream(AdaResource
                            .getResourceContent(path));

                    // The buffer size comes from available(), so the copy is only complete if the
                    // stream reports its full length there.
                    byte data[] = new byte[s.available()];
                    s.readFully(data);
                    s.close();

                    AdaResource.setFileContent(path, data, false);
                } catch (Exception e) {
                    System.err.println("Don't find video " + path);
                    return;
                }
            }

            adaContext.setVisibility(GONE);
            overlayView = this;
            setVisibility(VISIBLE);

            // The path is appended directly to the base directory string, so it must be relative
            // to that directory.
            setVideoPath(AdaResource.getBaseDirectory() + path);
            start();
        }

        /** requests that this video view hide itself and show the ada view again */
        public void hide() {
            // Completion, back, touch and hideVideoView all end here and leave the same empty
            // result, so the caller cannot tell which one closed the video.
            viewData = "";

            adaContext.setVisibility(VISIBLE);

            overlayView = null;
            // The view is detached from the layout, so a later showVideoView attaches a new one.
            rootLayout.removeView(this);

            hideNavigationBar();
        }
    }
}
