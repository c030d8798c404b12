// Stand-in for the maker's sign-in and pay service (its NPC account SDK, com.zenravio.sdk.manage.NPCSdkManager),
// which is not in the tree and no registry serves. Init answers done, login opens the SDK's login screen
// (com.zenravio.sdk.ui.LoginActivity, whose sign-in hands the account to the login listeners), pay answers unpaid unless a test's own call sets paid, the user centre answers closed, exit answers as a user
// who cancels unless a test's own call sets exitConfirmed.
package com.zenravio.sdk.manage;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sdk.base.model.NPCPayInfo;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPCSdkManager {
    private static final NPCSdkManager instance = new NPCSdkManager();

    public String openid, openkey, pf, pfkey, session_type, session_id, pay_token;
    /** "args": the String[] of the last login's parameters. */
    public Map<String, Object> stackMap = new HashMap<String, Object>();

    public boolean paid;
    public boolean exitConfirmed;
    public NPCPayInfo lastPayInfo;
    public List<OnLoginListener> loginListeners = new ArrayList<OnLoginListener>();
    public List<OnLogoutListener> logoutListeners = new ArrayList<OnLogoutListener>();
    public List<OnPayListener> payListeners = new ArrayList<OnPayListener>();

    public static NPCSdkManager getInstance() {
        return instance;
    }

    public void addLoginListener(OnLoginListener listener) {
        loginListeners.add(listener);
    }

    public void addLogoutListener(OnLogoutListener listener) {
        logoutListeners.add(listener);
    }

    public void addPayListener(OnPayListener listener) {
        payListeners.add(listener);
    }

    public void initialize(Activity activity, Callback callback) {
        callback.operate("init", null);
    }

    public void login(Activity activity, CAParam params) {
        stackMap.put("args", params.args);
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public void startPay(Activity activity, NPCPayInfo payInfo) {
        lastPayInfo = payInfo;
        if (paid) {
            for (OnPayListener listener : payListeners) {
                listener.PayEnd(new PaycallBack());
            }
        }
    }

    public void openUserCenter(String url, String title, Callback callback) {
        callback.operate("close", null);
    }

    public void exit(Activity activity) {
        if (exitConfirmed) {
            activity.finish();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String getDeviceid(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void reportLevelUp(Activity activity, String... args) {
    }

    public void reportCreateRole(Activity activity, String... args) {
    }

    public void reportRecharge(Activity activity, String... args) {
    }
}
