// Stand-in for the login screen of the maker's NPC account SDK (com.zenravio.sdk.ui.LoginActivity), which is not in
// the tree and no registry serves. It shows the registration screen (NpcUserNameRegisterView) on its view stack,
// with plain views for the SDK's other screens, and has only the members that screen calls.
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.view.NpcUserNameRegisterView;

public class LoginActivity extends Activity {
    private View loginView, phoneRegisterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginView = new View(this);
        phoneRegisterView = new View(this);
        ViewManager.getInstance(this).showView(new NpcUserNameRegisterView(this));
    }

    public View getLoginView() {
        return loginView;
    }

    public View getPhoneRegisterView() {
        return phoneRegisterView;
    }

    /** the "please wait" popup while a request runs: this stand-in shows none */
    public void show_popwindow(View v) {
    }

    public void close_popwindow() {
    }

    public void runInSysThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * account is {autoLogin, username, password, login type}; the server's reply JSON holds the
     * user's fields. The SDK's login listeners get the user, and the screen closes.
     */
    public void loginSuccessSocket(Object[] account, String reply) {
        NPCUser user = new NPCUser((String) account[1], null);
        try {
            user.setAllParams(NPCUser.jsonToArr(new org.json.JSONObject(reply)));
        } catch (org.json.JSONException e) {
            user.setAllParams(new String[]{(String) account[1]});
        }
        for (OnLoginListener listener : NPCSdkManager.getInstance().loginListeners) {
            listener.onLoginSuccessSocket(user, account);
        }
        runOnUiThread(this::finish);
    }

    public void toastError(final String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    public void dealError(int type, int code, String msg) {
        toastError(msg + " (" + type + ", " + code + ")");
    }
}
