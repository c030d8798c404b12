/*
 * Shows a web page inside a dialog sized as the screen minus configurable margins, with an
 * optional title bar whose image closes it. Settings from setDimensions must be applied before
 * onCreate runs, because onCreate reads the margins and showTitle at that point. onCreate builds a
 * vertical layout with the title first and the WebView after it. The WebView client routes each
 * navigation: certain payment result pages close the dialog, some schemes are handed to other
 * apps, and other URLs are reloaded with a Referer header. A progress dialog shows while each page
 * loads.
 */
package platform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenravio.caui.R;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WebDialog extends Dialog{
    static final FrameLayout.LayoutParams FILL =  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    static final String DISPLAY_STRING = "touch";
    static final int MARGIN = 1;
    static final int PADDING = 1;
    static final int BLUE = 0xff6d84b4;
    
    /**
     * Margins in dp are subtracted from the screen width and height. Landscape and portrait hold
     * the same values, and setDimensions always changes both together.
     */
    static float[] DIMENSIONS_DIFF_LANDSCAPE = {80,80} ;
    static float[] DIMENSIONS_DIFF_PORTRAIT = {80,80} ;
    
	static String TAG = "SdkInvoker" ;  // Tag
	
	public static boolean showTitle = true ;
	
	/**
	 * These headers are sent with every URL the client reloads itself, but the initial load in
	 * setUpWebView does not carry them.
	 */
	final Map extraHeaders = new HashMap();
	
	/**
	 * Expects at least four string entries. Index 0 is ignored, indexes 1 and 2 are the horizontal
	 * and vertical margins in dp, and index 3 is "true" or "false" for the title. For example,
	 * {"x","40","120","false"} sets both margin arrays to {40,120} and hides the title. Shorter
	 * arrays change nothing, and a non-numeric margin throws NumberFormatException.
	 */
	public static void setDimensions(Object[] object ){
		if(object.length >= 4) {
			LogUtil.debug( TAG, Arrays.toString(object));
			int weight = Integer.parseInt((String)object[1]);
			int height = Integer.parseInt((String)object[2]);
			
			DIMENSIONS_DIFF_LANDSCAPE = new float[]{weight, height};
			DIMENSIONS_DIFF_PORTRAIT = new float[]{weight, height};
			showTitle = Boolean.parseBoolean((String) (object[3]));
		}
	}
	
    
	public Context context;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private LinearLayout mContent;
    private TextView mTitle;
    private String mUrl;
    
	public WebDialog(Context context, String mURL) {
        // The dialog theme is looked up by resource name and type at runtime.
        super(context, CommonTool.getID(context,"panda0_web_dialog","style"));
        LogUtil.debug(TAG, CommonTool.getID(context,"panda0_web_dialog","style") +"");
        this.context = context;
        mUrl = mURL;

		extraHeaders.put("Referer", CAConstants.URL_Pay_wxh5_Referer);

    }

    private class DialogWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.info(TAG, url);
            // A null URL is left to the WebView's default handling.
            if (url == null) {
                return false;
            }
            // Reaching either of these payment result pages closes the dialog instead of loading
            // the page.
            if (url.endsWith("Static/Platform/V1/AliPay/RM.php")) {
                dismiss();
				return true;
            } else if (url.contains("Static/Platform/V1/AliPay/RW.php")) {
				dismiss();
				return true;
			}
			LogUtil.info(TAG, "web view url:" + url);
			// These schemes are opened by an external app through ACTION_VIEW. If no app handles
			// the intent, startActivity throws, and returning false lets the WebView handle the
			// URL itself.
			if (url.startsWith("weixin://")
					|| url.startsWith("alipays://")
					|| url.startsWith("mailto:")
					|| url.startsWith("tel:")
					) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					context.startActivity(intent);
					dismiss();
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			// Loading the URL here and returning true keeps navigation inside this WebView and
			// adds the Referer header to each page.
			view.loadUrl(url, extraHeaders);
			return true;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.info(TAG, "onReceivedError:"+errorCode+" "+ description+" "+failingUrl );

			// Any load error closes the whole dialog.
			WebDialog.this.dismiss();
		}

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
            LogUtil.info(TAG, "webview onPageStarted");

	        // mSpinner is created in onCreate before setUpWebView starts loading, so it already
	        // exists when this runs.
	        mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
           mSpinner.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(CAConstants.getString(getContext(), "panda0_web_loading", "string"));
        
        mContent = new LinearLayout(getContext());
        
        int orientation = getContext().getResources().getConfiguration().orientation;
        
        mContent.setOrientation(LinearLayout.VERTICAL);
        if(showTitle) {
            setUpTitle();
        }
		setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions  =  (orientation == Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE: DIMENSIONS_DIFF_PORTRAIT ;
        // Margins are converted from dp to pixels with rounding. At density 2 with margins
        // {80,80}, a 1080x1920 display gives 1080-160=920 by 1920-160=1760.
        addContentView(mContent, new LinearLayout.LayoutParams(
        		display.getWidth() - (int)(dimensions[0]* scale + 0.5f),
        		display.getHeight() - (int)(dimensions[1] * scale + 0.5f))) ;
    }

    /**
     * Sets up the title bar
     */
    private void setUpTitle() {

		// The title view is added to mContent before the WebView, so it sits above the page.
		View v= LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_webdialog_title,  null);
		ImageView img = v.findViewById(R.id.iamge_webdialog_exit);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		mContent.addView(v);
    }

    /**
     * Sets up the WebView object and loads the URL of the page
     */
    private void setUpWebView() {
        mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new DialogWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        System.out.println(" mURL = " + mUrl);
        // Loading starts before the view is attached; page events still reach DialogWebViewClient,
        // which is set just above.
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mWebView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        mContent.addView(mWebView);
    }

}
