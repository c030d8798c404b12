/*
 * Defines the base class that every channel SDK adapter extends, and the calls the host makes on
 * it. The host first calls appAttachBaseContext, appOnCreate and setUserListener, which store the
 * shared activity, platform and userListener fields. It then drives the abstract entry points
 * (Initialize, login, pay, exit, doAction and the permission and global-variable hooks) and
 * forwards Activity lifecycle events to hooks that do nothing by default. Two helpers run work on
 * the main thread or on a fresh thread. The static checkSdkConfig reloads GlobalConfig from a
 * Base64 JSON blob saved in shared preferences and reports whether NPC login should be on.
 */
package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.zenravio.sdk.utils.LogUtil;
import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCChargeInfo;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import platform.Platform;
import platform.common.Base64;
import platform.common.SharedPreferencesUtil;
import platform.network.GlobalConfig;

public abstract class SdkInterface {

    /**
     * Stored by appAttachBaseContext. runInThread takes its main Looper from this field, so it
     * must be attached before any UI-thread posting.
     */
    public Activity activity;
    /**
     * Stored by setUserListener. The default logout calls it directly, so it must be set before
     * logout runs.
     */
    public NPCUserListener userListener;
    public Platform platform;
    /**
     * Log tag shared with the model classes, which declare the same literal.
     */
    public static final String TAG = "SdkInvoker";

    /**
     * SDK 接入函数
     */
    public abstract void Initialize(boolean isDebug, boolean isLandscape,
                                    NPCInitSDKListener listener);

    /**
     * 切换游戏
     *
     * @param gameName
     */
    public abstract void SwitchGame(String gameName);

    // ========================================frame call==================================================

    public void appAttachBaseContext(Activity activity) {
        this.activity = activity;
    }

    public void appOnCreate(Platform platform) {
        this.platform = platform;
    }

    public void setUserListener(NPCUserListener listener) {
        this.userListener = listener;
    }

    /**
     * 页面生命周期
     */
    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void loginCAReply(String jsonStr) {
    }

    /**
     * 登录
     */
    public abstract void login();

    /**
     * 注销
     */
    public void logout() {
        // The default logout makes no SDK call and just reports the logout to the listener with a
        // null argument. It throws NullPointerException if setUserListener was never called.
        userListener.onLogout(null);
    }


    /**
     * 支付
     */
    public abstract void pay(NPCPayInfo npcPayInfo, NPCPayResultListener listener);


    public void submitGameInfo(int type, NPCRoleInfo roleInfo) {
    }

    /**
     * 注册或快速注册
     */
    public void onRegister(NPCRoleInfo roleInfo) {
    }

    /**
     * 创建角色
     */
    public void onCreateRole(NPCRoleInfo roleInfo) {
    }

    /**
     * 角色升级
     */
    public void onLevelUP(NPCRoleInfo roleInfo) {
    }

    /**
     * 退出
     */
    public abstract void exit(NPCExitListener listener);
    /**
     * The base version handles no action and returns false.
     */
    public boolean doAction_cover(String action, Object[] params) {
        return false;
    }

    /**
     * 有些SDK需要回调到UI线程，可以使用此方法
     */
    public void runInThread(Runnable runnable) {
        //通过主线程的Looper把runnable投递到主线程的消息队列里
        new Handler(activity.getMainLooper()).post(runnable);
    }

    /**
     * Starts a new, unpooled thread on each call. Unlike runInThread, it does not need activity to
     * be set.
     */
    public void runInSysThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public void reInitialize() {
    }


    /**
     * 执行自定义事件，参数使用数组的方式传进来
     *
     * @param action 操作字符串，建议定义在Platform中不要进行修改
     * @param params 操作参数数据信息
     */
    public abstract void doAction(String action, Object[] params);

    /**
     * The base adapter reports id "0".
     */
    public String getSDKId() {
        return "0";
    }

    public void enterUserCenter() {
    }

    public void doAntiAddictionQuery(NPCAntiAddictionQueryListerner mlistener) {
    }


    public void charge(NPCChargeInfo chargeInfo, NPCPayResultListener listener) {
    }


    /**
     * Returns true only when all of these hold: a saved config exists, it decodes as Base64 JSON
     * with an "android" object, appVersion parses to an int below 500, and
     * GlobalConfig.enableNpcLogin is true. For example, "499" with the flag set gives true, while
     * "500" gives false. Any exception returns false, such as bad Base64, bad JSON or a
     * non-numeric appVersion.
     */
    public static boolean checkSdkConfig(Activity ac, String appVersion, String sdkType) {
        LogUtil.info(TAG, "checkSdkConfig: agent:" + appVersion);
        // The config is read from preferences file "appconf", key "sdkconfig". If nothing comes
        // back, the method goes straight to false.
        String config = SharedPreferencesUtil.find(ac, "appconf", "sdkconfig");
        if (null != config) {
            try {
                LogUtil.info(TAG, "读取本地appconf");
                byte[] base64 = Base64.decode(config);
                // The decoded bytes are turned into text with the platform default charset.
                String decoded = new String(base64);
                LogUtil.info(TAG, "appconf decode:" + config);
                // 解析配置存到内存
                JSONObject jsonObject = new JSONObject(decoded);
                if (jsonObject.has("android")) {
                    LogUtil.info(TAG, "使用本地存档");
                    // GlobalConfig is reset before the version test, so the saved config is loaded
                    // into memory even when the method then returns false for a version of 500 or
                    // more.
                    GlobalConfig.resetAppConfig(jsonObject.getJSONObject("android"));

                    // 版本号不低于500时不开启Npc登陆
                    if (Integer.parseInt(appVersion) >= 500) {
                        return false;
                    }

                    if (GlobalConfig.enableNpcLogin) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sizes the buffer from available(), fills it with a single read, and decodes it as UTF-8. It
     * returns "" for a null file or when any exception is caught.
     */
    private static String readFile(File file) {
        String res = "";
        if (file == null) return res;
        try {
            FileInputStream fis = new FileInputStream(file);
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            res = EncodingUtils.getString(buffer, "utf-8");
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Subclasses receive the Activity permission-result callback here.
     */
    public abstract void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults);
    public abstract String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel);
}
