/*
 * Dispatches string actions from the game to NPCSdkManager and reports each outcome through the
 * shared platform state: setStateDoing when a request starts, then setStateSuccess or setStateFail
 * once the manager answers. Initialize registers the login, logout and pay listeners with the
 * manager and must run before any login or pay, or those answers reach no listener here. The login
 * handlers and GetUpdateDir store platform.result before signalling success. The activity and
 * platform fields, plus createRoleArgs and accountName, are shared between the action handlers and
 * the listener callbacks.
 */
package com.sdk;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.LogUtil;
import platform.WebDialog;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;

import java.util.Arrays;

/**
 * Adapter that routes string actions from the game to NPCSdkManager and reports progress through
 * the platform state calls (doing, then result and success or fail).
 */
public class NPC_impl extends SdkInterface {
	public static final String UserCenter = "UserCenter";
	public static final String ReportRecharge = "ReportRecharge";
	public static final String ReportCreateRole = "ReportCreateRole";
	public static final String NPCLOGIN = "NPCLogin";
	public static final String ReportLevelUp = "ReportLevelUp";
	public static final String getRA_State = "getRA_State";
	public static final String Login = "Login";
	public static final String CreateRole = "CreateRole";
	public static final String GetUpdateDir = "GetUpdateDir";
	public static final String PaySuccess = "PaySuccess";
	public static final String ShowUrlView = "ShowUrlView";
	public static final String checkRealName = "checkRealName";
	public String accountRecord;
	public int[] payTypes = new int[]{1,2,3,4,6};
	public String accountName = null;

	
	boolean enableTouTiao = false;
		
	String agent = "";
	String channel = "";
	@Override
	public boolean doAction_cover(String action, Object[] args) {
		Log.i("SdkInvoker", "agent impl doAction:"+action);
		if (action.equals(GetUpdateDir)) {
			GetUpdateDir(action, args);
		}else if (action.equals(NPCLOGIN))
			NPCLogin(action, args);
		else if(action.equalsIgnoreCase(Login))
			NPCLogin(action, args);
		else if(action.equalsIgnoreCase(ShowUrlView))
			ShowUrlView(action, args);
		else if(action.equalsIgnoreCase(UserCenter))
			openUserCenter(action, args);
		else if (action.equalsIgnoreCase(CreateRole)) {
			CreateRole(action, args);
		}else if (action.equalsIgnoreCase(PaySuccess)) {
			PaySuccess(action, args);
		}
		else {
			return false;
		}
		return true;
	}
	
	private void ReportLevelUp(String action, Object[] args) {
		NPCSdkManager.getInstance().reportLevelUp(this.activity, "testpk00001", "testrolename00001", "2091", "testzhanghao0001", "11", "2");
	}
	private void ReportCreateRole(String action, Object[] args) {
		NPCSdkManager.getInstance().reportCreateRole(this.activity, "testpk00001", "testrolename00001", "2091", "testzhanghao0001");
	}
	
	private void ReportRecharge(String action, Object[] args) {
		NPCSdkManager.getInstance().reportRecharge(this.activity, "testpk00001", "testrolename00001", "2091", "testzhanghao0001", "2", "11", "60", "30", "102", "1", "6.0");
	}
	
	@Override
	public String[] getGlobalVarStr(PackInitializeConfig packconfig, String agent,
			String channel) {
		this.agent = agent;
		this.channel = channel;
		packconfig.setAgent(agent);
		packconfig.setChannel(channel);
		packconfig.useOfficialSDK(true);
		packconfig.AppWillCheckExit(true);
		packconfig.AppNeedPayOrder(false);
		packconfig.AppNeedVerify(false);
		return packconfig.toArray();
	}
	
	/**
	 * On logout success the game is restarted through platform. A logout error leaves all state as
	 * it is.
	 */
	OnLogoutListener logoutListener = new OnLogoutListener() {
		@Override
		public void logoutSuccess(int code, String msg, String data) {
			LogUtil.info("SdkInvoker", "游戏登出");
			platform.restartGame();
		}

		@Override
		public void logoutError(int code, String msg, String data) {
		}
	};
	
	@Override
	public void Initialize(boolean login, boolean isRestart , NPCInitSDKListener listener){
		NPCSdkManager.getInstance().addLoginListener(loginListener);
		NPCSdkManager.getInstance().addLogoutListener(logoutListener);
		NPCSdkManager.getInstance().addPayListener(payListener);
		NPCSdkManager.getInstance().initialize(activity, new Callback() {
			@Override
			public void operate(String type, Object[] args) {
				if(listener != null)
					listener.onInitFinish(0, null);
			}
		});
	}
	
	/**
	 * Clears createRoleArgs so role data from an earlier session is not reused, then marks the
	 * request as in progress. The outcome comes back asynchronously through loginListener.
	 */
	public void NPCLogin(String action, Object[] args) {
		 createRoleArgs = null;
		this.platform.setStateDoing();
		CAParam params = new CAParam();
		params.initParams(args);
		NPCSdkManager.getInstance().login(this.activity, params);
	}
	
	/**
	 * Both success paths store platform.result before setStateSuccess, so the result is present
	 * once success is seen.
	 */
	OnLoginListener loginListener = new OnLoginListener() {
		
		@Override
		public void loginSuccess(LogincallBack logincallback) {
			// accountName is set only on this path. onLoginSuccessSocket leaves it unchanged.
			accountName = logincallback.getUserId();
			platform.result = logincallback.getArgsArr();
			LogUtil.info("SdkInvoker", "登录返回:"+Arrays.toString(logincallback.getArgsArr()));
			platform.setStateSuccess();
		}
		
		@Override
		public void onLoginSuccessSocket(NPCUser user, Object obj) {
			platform.result = user.getAllParams();
			platform.setStateSuccess();
		}
		
		@Override
		public void loginError(LoginErrorMsg loginerrormsg) {
			// No result is stored on failure, so platform.result keeps whatever an earlier call
			// left there.
			platform.setStateFail();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls the base class first, then passes the same request and result codes on to the
		// manager so it can complete its own activity flows.
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("SdkInvoker", "requestCode:"+requestCode+" resultCode:"+resultCode);
		NPCSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("SdkInvoker", "onResume game");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.i("SdkInvoker", "onPause game");
	}
	
	
	
	@Override
	public void exit( NPCExitListener exitListener) {
		
		NPCSdkManager.getInstance().exit(this.activity);
	}
	
	/**
	 * Every PayEnd is reported as success. The callback's contents are not read and
	 * platform.result is not set.
	 */
	OnPayListener payListener = new OnPayListener() {
		
		@Override
		public void PayEnd(PaycallBack paycallback) {
			platform.setStateSuccess();
		}
	};
	
	
	@Override
	public void submitGameInfo(int calltype, NPCRoleInfo roleInfo) {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
	}
	
	String payToken = null;
	@Override
	public void pay(NPCPayInfo payinfo, NPCPayResultListener payResultListener) {
		NPCSdkManager.getInstance().startPay(this.activity, payinfo);
		} 


	
	/**
	 * Filled by CreateRole and set back to null by each NPCLogin. It is non-null only after a
	 * CreateRole action since the last login.
	 */
	public Object[] createRoleArgs = null;

	public void CreateRole(String action, Object[] args){
		createRoleArgs = args;
	}
		
		
		
	public void PaySuccess(String action, Object[] args){
			 
	} 
	
	/**
	 * args[0] must be the URL string. The whole array goes to setDimensions. The dialog is
	 * created on the activity's main looper because Android views must be built on the UI thread.
	 */
	private void ShowUrlView(String action, Object[] args) {
		// args must hold at least one element and its first element must be a String. An empty
		// array or another type throws here, before any dialog is scheduled.
		final String url = (String) args[0];
		WebDialog.setDimensions(args);
		// Posting to the main looper allows ShowUrlView to be called from any thread.
		Handler handler = new Handler(activity.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.i("SdkInvoker", url);
				WebDialog dialog = new WebDialog(activity,url);
				dialog.show();
			}
		});
	}
	
	public void doOfficialPay(String action, Object[] argsArr){
	}

	/**
	 * Result is a one-element array holding "<external files dir>/<app_name_en>/update". It is set before
	 * success so readers of the success state find it. This needs the string resource
	 * "app_name_en" to exist and external storage to be available.
	 */
	public void GetUpdateDir(String action, Object[] args) {
		this.platform.setStateDoing();
		// The resource id is looked up by name at runtime. If no string named app_name_en exists,
		// getIdentifier returns 0 and getString then throws.
		String appName = this.activity.getString(this.activity.getResources().getIdentifier("app_name_en", "string", this.activity.getPackageName()));
		System.err.println("name : "+appName);
		String []updateDir = {this.activity.getExternalFilesDir(appName).getPath()+"/update"};
		this.platform.setStateResult(updateDir);
		this.platform.setStateSuccess();
	}
	
	
	/**
	 * The in-progress state is set on the calling thread. The manager call then runs through
	 * runInThread, so success is signalled later, from the callback.
	 */
	public void openUserCenter(String action, Object[] args){
		if(args != null){
			LogUtil.info("SdkInvoker", Arrays.toString(args));
		}
		platform.setStateDoing();
		runInThread(new Runnable() {
			
			@Override
			public void run() {
				String url = null,title = null; 
				// Missing elements leave url or title null. For example, args {"page"} gives url
				// "page" and title null, and null or empty args give null for both.
				if(args != null && args.length > 0){
					url = (String) args[0];
				}
				
				if(args != null && args.length > 1){
					title = (String) args[1];
				}
				
				LogUtil.info("SdkInvoker", "url:"+url+"  title:"+title);
				NPCSdkManager.getInstance().openUserCenter(url ,title ,new Callback() {
					@Override
					public void operate(String type, Object[] result) {
						// Success is set for every callback whatever its type or result contents,
						// and result is not copied into platform.result.
						platform.setStateSuccess();
					}
				});
			}
		});
	}
	
	@Override
	public void doAction(String id, Object[] args) {
	}

	@Override
	public void login() {
	}
	
	public static String wx_appid = "YOUR_WX_APP_ID";

	@Override
	public void SwitchGame(String gameId) {
	}
}
