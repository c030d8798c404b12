// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves. Init answers finished,
// login answers with an account of its own, pay answers unpaid and exit answers as a user who cancels, unless a
// test's own call sets loginCode, payCode or exitCode.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;

public class MiCommplatform {
    private static final MiCommplatform instance = new MiCommplatform();

    /** 0: logged in. */
    public int loginCode = 0;
    /** -18003: pay failed; 0: paid. */
    public int payCode = -18003;
    /** 10002: the user cancels the exit; 10001: the user confirms it. */
    public int exitCode = 10002;
    public boolean userAgreed;
    public MiBuyInfo lastBuyInfo;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        listener.finishInitProcess(new ArrayList<String>(), 0);
        listener.onMiSplashEnd();
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(loginCode, loginCode == 0 ? new MiAccountInfo("10001000", "standin-session") : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }

    public void onMainActivityDestory() {
    }
}
