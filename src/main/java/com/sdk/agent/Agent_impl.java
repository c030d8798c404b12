/*
 * Adapts the game's SdkInterface calls to the Xiaomi game center platform (MiCommplatform). Login,
 * logout, pay, exit and activity lifecycle hooks are forwarded to the Mi SDK, and results go back
 * through the inherited userListener or the listeners passed in. Init is reported finished only
 * when both the game side (Initialize) and the application-level Mi SDK init
 * (MiApplication.SdkInit) are done, as checked in InitSuccess. Role data stored by onCreateRole is
 * consumed by a later "LoginSubmit" action routed through doAction_cover, while enterGameStep
 * tracks progress from init to entering the game.
 */
package com.sdk.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.Arrays;
import java.util.UUID;

public class Agent_impl extends SdkInterface {
    int enterGameStep = 0; // 0：未开始 1:已调用初始化  2：已进入游戏

    /**
     * Set by Initialize; InitSuccess needs it together with MiApplication.SdkInit before reporting
     * init finished.
     */
    boolean GameInit = false;
    boolean SdkInit = false;
    /**
     * Set true when login starts and cleared by each failure code in login's callback.
     */
    boolean isLogining = false;

    String uid = "";
    String key = "";
    /**
     * Set by onCreateRole and cleared by LoginSubmit, so one created role is submitted at most
     * once.
     */
    boolean isCreateRole = false;

    NPCExitListener npcExitListener;
    NPCInitSDKListener npcInitSDKListener;
    NPCRoleInfo roleInfo;

    String agent, channel;

    @Override
    public boolean doAction_cover(String action, Object[] args) {
        // Action names match case-insensitively; only LoginSubmit is handled and returns true, and
        // any other action returns false.
        if ("LoginSubmit".equalsIgnoreCase(action)) {
            LoginSubmit(action, args);
            return true;
        }

        return false;
    }

    @Override
    public void doAction(String action, Object[] args) {

    }


    // 配置globalvar的变量
    @Override
    public String[] getGlobalVarStr(PackInitializeConfig config,
                                    String agent,
                                    String channel) {
        // Agent and channel are kept on the instance and written to config before the globalvar
        // entries are appended, then the whole config is returned as an array.
        this.agent = agent;
        this.channel = channel;
        config.setAgent(agent);
        config.setChannel(channel);
        String[] globalvar = getGlobalvar();
        Log.d("SdkInvoker", "addGlobalVars:" + Arrays.toString(globalvar));
        config.addArgsFromArray(globalvar);
        return config.toArray();
    }

    @Override
    public void Initialize(boolean isLandScape, boolean isShowLog, NPCInitSDKListener initSDKListener) {
        // Initialize and reInitialize set step 1; submitGameInfo moves it to 2.
        enterGameStep = 1;
        this.npcInitSDKListener = initSDKListener;
        this.GameInit = true;
        // If the Mi SDK has not yet set MiApplication.SdkInit when this runs, onInitFinish is not
        // called from here.
        InitSuccess();
    }

    @Override
    public void SwitchGame(String gameName) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void reInitialize() {
        enterGameStep = 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiCommplatform.getInstance().onUserAgreed(activity);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    private void InitSuccess() {
        try {
            // Both flags must be true; the listener then gets code 0 with an empty message, and an
            // exception it throws is printed, not rethrown.
            if (MiApplication.SdkInit && GameInit) {
                // SDK 与游戏都初始化完成后才回调
                this.npcInitSDKListener.onInitFinish(0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 登陆时调用
    @Override
    public void login() {
        isLogining = true;
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    case 0: {
                        // Concatenating with "" turns the uid into a String for NPCUser.
                        String uid = accountInfo.getUid();
                        String sessionId = accountInfo.getSessionId();
                        userListener.onLoginSuccess(new NPCUser(uid+"",sessionId),null);
                        Log.i("SdkInvoker", "登录成功");
                        break;
                    }
                    // Codes -102, -12 and -18006 only log and clear the flag; the user listener is
                    // not told.
                    case -102: {
                        Log.i("SdkInvoker", "登陆失败");
                        isLogining = false;
                        break;
                    }
                    case -12: {
                        Log.i("SdkInvoker", "取消登录");
                        isLogining = false;
                        break;
                    }
                    case -18006: {
                        Log.i("SdkInvoker", "登录操作正在进行中");
                        isLogining = false;
                        break;
                    }
                    // Any code not listed above reports onLoginFailed with code "1" and an empty
                    // message.
                    default: {
                        Log.i("SdkInvoker", "登录失败");
                        isLogining = false;
                        userListener.onLoginFailed("1","");
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void logout() {
        // Logout does not call the Mi SDK; it only reports code 0 to the user listener.
        userListener.onLogout(0);
    }

    // ------ 退出处理------
    @Override
    public void exit(NPCExitListener exitListener) {
        // Exit is delegated to the Mi SDK dialog; only code 10001 ends the process, and any other
        // code leaves the game running.
        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                // 10001：确认退出游戏
                if (code == 10001) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Mi SDK is told the main activity is ending after the base class teardown.
        MiCommplatform.getInstance().onMainActivityDestory();
    }

    // 支付时调用
    @Override
    public void pay(NPCPayInfo payInfo, NPCPayResultListener payResultListener) {
        NPCRoleInfo roleInfo = payInfo.getRoleInfo();
        // Integer division drops the remainder: a total of 650 gives an amount of 6, and any total
        // under 100 gives 0.
        int amount = payInfo.getTotal()/100;
        String ext = payInfo.getExt();
        // 在线SDK
        MiBuyInfoOnline miBuyInfoOnline = new MiBuyInfoOnline();
        // Each UUID call yields a fresh order id, so the online and offline request objects carry
        // different ids.
        miBuyInfoOnline.setCpOrderId(UUID.randomUUID().toString());
        miBuyInfoOnline.setCpUserInfo(ext);
        miBuyInfoOnline.setMiBi(amount);

        // 非在线SDK
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
        miBuyInfo.setCpUserInfo(ext);
        miBuyInfo.setAmount(amount);
        // Role fields go into the extra bundle as strings; balance and lv are concatenated with ""
        // to become strings.
        Bundle mBundle = new Bundle();
        mBundle.putString("balance", roleInfo.getBalance()+"");// 设置用户游戏内余额
        mBundle.putString("vip", roleInfo.getVip());// 设置用户vip等级
        mBundle.putString("lv", roleInfo.getRoleLevel()+"");// 设置用户游戏等级
        mBundle.putString("partyName", roleInfo.getClub());// 设置用户所在帮派
        mBundle.putString("roleName", roleInfo.getRoleName());// 设置用户游戏角色名
        mBundle.putString("roleId", roleInfo.getRoleId());// 设置用户游戏角色id
        mBundle.putString("serverName", roleInfo.getServerName());// 设置用户所在服务器名称
        miBuyInfo.setExtraInfo(mBundle); // 设置自定义参数信息
        // Only miBuyInfo is sent; payment runs through the Mi unified pay flow and its result code
        // is handled below.
        MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {

            @Override
            public void finishPayProcess(int code) {
                // payResultListener hears paid (code 0) and failed (-18003 and unknown codes);
                // cancel and in-progress codes only log.
                switch (code) {
                    case 0:
                        payResultListener.onPayResult(0,null);
                        Log.i("SdkInvoker", "buy suc");
                        break;
                    case -18004:
                        Log.i("SdkInvoker", "取消购买");
                        break;
                    case -18006:
                        Log.i("SdkInvoker", "操作正在进行中");
                        break;
                    case -18003:
                    default:
                        Log.i("SdkInvoker", "购买失败");
                        payResultListener.onPayResult(code, null);
                        break;
                }
            }

        });

    }


    public String[] getGlobalvar() {
        // Reads the string resource named globalvar from the activity's package; a missing
        // resource gives identifier 0, and getString then throws Resources.NotFoundException.
        String globalvar_str = getString(activity, "globalvar", "string");
        // Example: the text "a", b ,"c" becomes a, b ,c after quote removal, splits into "a", " b
        // ", "c", and is trimmed to a, b, c; an empty resource yields one empty entry.
        globalvar_str = globalvar_str.replace("\"", "");
        String[] globalvars = globalvar_str.split(",");

        for (int i = 0; i < globalvars.length; i++) {
            globalvars[i] = globalvars[i].trim();
        }
        return globalvars;
    }

    public static String getString(Activity a, String name, String type) {
        return a.getString(a.getResources().getIdentifier(name, type, a.getPackageName()));
    }


    /*******************用于统计记录等处理**********************/

    /**
     * 记录角色登录信息
     */
    @Override
    public void submitGameInfo(int infoType, NPCRoleInfo roleInfo) {
        // Every infoType moves the step to 2; the role info is not used here.
        enterGameStep = 2;
    }

    /*
     * 角色创建成功
     * */
    @Override
    public void onCreateRole(NPCRoleInfo roleInfo) {
        this.isCreateRole = true;
        this.roleInfo = roleInfo;
    }

    @Override
    public void onLevelUP(NPCRoleInfo roleInfo) {
        // Logs the level minus one, so a role now at level 5 is logged as 4.
        Log.i("SdkInvoker", "onLevelUP :" + this.uid + " " + roleInfo.getRoleId() + " " + roleInfo.getRoleName() + " " + (roleInfo.getRoleLevel() - 1) + " " + roleInfo.getServerId() + " " + roleInfo.getServerName());
    }

    public void LoginSubmit(String action, Object[] args) {
        // Runs only after onCreateRole has stored a role; a second LoginSubmit without a new role
        // does nothing.
        if (this.isCreateRole && this.roleInfo != null) {
            this.isCreateRole = false;
            // The action's args are attached to the stored role before logging.
            this.roleInfo.setSubmitArgs(args);
            Log.i("SdkInvoker", "LoginSubmit :" + this.uid + " " + roleInfo.getRoleId() + " " + roleInfo.getRoleName() + " " + roleInfo.getRoleLevel() + " " + roleInfo.getServerId() + " " + roleInfo.getServerName());
        }
    }

}
