/*
 * Tests the username registration form shown first in the login activity, against an in-process
 * account server. `open` resets the socket, starts the server, builds the platform, and waits for
 * the code 3 request. It then seeds the SDK's launch args and a login listener before starting the
 * activity. Each test fills the form through `register`, and `await` idles the main looper until
 * the posted toast or sign-in arrives. `close` must clear the listeners and stop the socket, since
 * both live in singletons shared across tests.
 */
package com.zenravio.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sdk.base.model.NPCUser;
import com.zenravio.caui.R;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import platform.Platform;
import platform.network.AccountServer;
import platform.network.GameSocket;
import platform.network.MessageManager;

/** The registration screen in the login screen, against an account server of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NpcUserNameRegisterViewTest {
    AccountServer server;
    LoginActivity activity;
    NpcUserNameRegisterView view;
    /**
     * Set from `onLoginSuccessSocket` on the main looper, so tests read it only after `await`.
     */
    NPCUser signedIn;

    @Before
    public void open() throws Exception {
        GameSocket.getInstance().stop();   // a socket an earlier start left
        server = new AccountServer();
        new Platform(Robolectric.buildActivity(Activity.class).setup().get(), action -> {});
        // Consumes the code 3 request the new connection sends, so later `request(2013)` calls see
        // only the form's traffic.
        server.request(3);
        // These three values become the leading numbers of the 2013 request, checked as "1 100 7"
        // in the first test.
        NPCSdkManager.getInstance().stackMap.put("args", new String[]{"1", "100", "7"});
        NPCSdkManager.getInstance().loginListeners.add(new OnLoginListener() {
            public void loginSuccess(LogincallBack back) {}
            public void onLoginSuccessSocket(NPCUser user, Object account) { signedIn = user; }
            public void loginError(LoginErrorMsg msg) {}
        });
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The registration form is the content root's first child.
        view = (NpcUserNameRegisterView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void close() throws Exception {
        NPCSdkManager.getInstance().loginListeners.clear();
        GameSocket.getInstance().stop();
        server.close();
    }

    void register(String name, String pwd1, String pwd2) {
        ((EditText) view.findViewById(R.id.editText_uname_name)).setText(name);
        ((EditText) view.findViewById(R.id.editText_uname_pwd1)).setText(pwd1);
        ((EditText) view.findViewById(R.id.editText_uname_pwd2)).setText(pwd2);
        view.findViewById(R.id.button_uname_register).performClick();
    }

    /** Runs the main looper until the toast or the sign-in came, at most 5 s. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, so about 5 s. Each round idles the main looper so that
        // callbacks posted by the socket thread run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test on timeout instead of returning silently.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aGoodFormSends2013AndSignsIn() throws Exception {
        // The reply is queued before the click, so the server answers the 2013 request as soon as
        // it arrives.
        server.reply(2013, 200, "{\"uid\":\"9\"}");
        register("player1", "secret1", "secret1");
        com.npcfuture.client.DataParser req = server.request(2013);
        // The fields are read in the order sent: three numbers, then name and password. The
        // repeated password is not sent.
        assertEquals("1 100 7 player1 secret1", req.getNumber() + " " + req.getNumber() + " " + req.getNumber() + " "
                + req.getString() + " " + req.getString());
        await(() -> signedIn != null);
        assertEquals("[uid, 9]", Arrays.toString(signedIn.getAllParams()));
        // A successful sign-in also finishes the activity.
        await(activity::isFinishing);
    }

    @Test
    public void eachCheckGivesItsToast() {
        String[][] cases = {
                {"ab", "secret1", "secret1", "sdk_tip_login_acc"},
                {"12345678", "secret1", "secret1", "sdk_tip_uname_pureNum"},
                {"player-1", "secret1", "secret1", "sdk_tip_uname_accContain"},
                {"player1", "abc12", "abc12", "sdk_tip_login_pwd"},
                {"player1", "secret 1", "secret 1", "sdk_tip_login_pwd_contain"},
                {"player1", "secret1", "secret2", "sdk_tip_uname_repeatPwdError"}};
        // No server reply is queued, so each toast must come from the form's own checks. The
        // expected text is looked up by resource name, e.g. "sdk_tip_login_pwd" for the
        // five-character "abc12".
        for (String[] c : cases) {
            register(c[0], c[1], c[2]);
            int id = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
            assertEquals(c[3], activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anExistingNameGetsItsToastOtherCodesTheirMessage() throws Exception {
        server.reply(2013, 409, "username existed");
        register("player1", "secret1", "secret1");
        // A 409 status is shown as the fixed "account already exists" text, not the server's body.
        await(() -> "账号已经存在".equals(ShadowToast.getTextOfLatestToast()));
        server.reply(2013, 500, "server busy");
        register("player1", "secret1", "secret1");
        // Other statuses show the server's message, so only its start is compared.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("server busy"));
        assertNull(signedIn);
    }

    @Test
    public void aLostSocketIsRestarted() throws Exception {
        server.dropOn(2013);
        register("player1", "secret1", "secret1");
        // After the drop, the view opens a second connection, which again sends code 3, so two
        // connections are counted.
        server.request(2013);
        server.request(3);
        assertEquals(2, server.connections);
    }

    @Test
    public void withNoServerTheRegisterShowsTheClosedSocket() throws Exception {
        server.close();
        // Restarts the socket against the closed server, so the 2013 send fails with the
        // socket-closed toast.
        MessageManager.getInstance().restatSocket();
        register("player1", "secret1", "secret1");
        await(() -> "socket closed (2013, -20)".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerByPhoneOpensThePhoneScreen() {
        view.findViewById(R.id.clickarea_uname_mreg).performClick();
        assertSame(activity.getPhoneRegisterView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void typedTextIsDarkOnTheWhiteForm() {
        for (int id : new int[]{R.id.editText_uname_name, R.id.editText_uname_pwd1, R.id.editText_uname_pwd2})
            assertEquals(0xFF212121, ((EditText) view.findViewById(id)).getCurrentTextColor());
    }

    @Test
    public void theCloseIconLeavesTheScreen() {
        view.findViewById(R.id.image_ureg_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
