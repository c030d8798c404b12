/*
 * Robolectric tests that post the scripts' SDK actions through GameRun and then check the state
 * and result the platform reports. mi() starts the game with only the channel adapter Agent_impl.
 * npc() first stores a Base64 config that turns NPC login on, so NPC_impl becomes the active sdk
 * and Agent_impl stays at sdks[1]. Both helpers stop the game's frames right after start, so any
 * action an adapter posts back, such as RestartGame, stays in game.actionQueue for the test to
 * take. Flags changed on the MiCommplatform and NPCSdkManager instances are put back in finally
 * blocks, so a failed assertion cannot leave a changed code for the tests that follow.
 */
package platform;

import static com.game.GameRun.action;
import static com.game.GameRun.result;
import static com.game.GameRun.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.game.GameActivity;
import com.game.GameRun;
import com.sdk.NPC_impl;
import com.sdk.agent.Agent_impl;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;

import engine7.adapter.AdaResource;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The scripts' SDK actions through the platform and both adapters. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Role fields in script order. The tests read index 1 as the role name, index 2 as the level
     * and the last one as the vip.
     */
    static final String[] ROLE = {"r9", "hero", "12", "s2", "Server 2", "club", "s80", "300", "acc", "v3"};
    /**
     * Pay fields in script order. Index 3 is the price, so "6.00" gives the Mi amount 6 and the
     * NPC total 600 cents. Indexes 0, 2, 4 and 6 joined by underscores give the Mi cpUserInfo
     * tok_p1_r9_s2.
     */
    static final String[] PAY = {"tok", "o1", "p1", "6.00", "r9", "hero", "s2", "Server 2", "m", "6", "1", "acc", "key"};
    GameActivity game;
    MiCommplatform mi = MiCommplatform.getInstance();
    NPCSdkManager npc = NPCSdkManager.getInstance();

    /** The game with the channel adapter alone; its frames stopped, so the posted actions stay queued. */
    Platform mi() {
        game = GameRun.start();
        // Stopping the frames keeps what the adapter posts back queued instead of run, and the
        // Logout checks depend on that.
        GameRun.stop(game);
        assertTrue(Platform._this.sdk instanceof Agent_impl);
        return Platform._this;
    }

    /** The game once the server's stored config turned NPC login on. */
    Platform npc() {
        String conf = "{\"android\":{\"enableNpcLogin\":true}}";
        // commit writes synchronously, so the config is stored before GameRun.start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("appconf", Context.MODE_PRIVATE).edit()
                .putString("sdkconfig", Base64.encodeToString(conf.getBytes(), Base64.NO_WRAP)).commit();
        // Emptying the listener lists lets the size check below count only what this start's
        // NPC_impl init added, not listeners an earlier test's game left behind.
        npc.loginListeners.clear();
        npc.logoutListeners.clear();
        npc.payListeners.clear();
        game = GameRun.start();
        GameRun.stop(game);
        Platform p = Platform._this;
        assertTrue(p.sdk instanceof NPC_impl);
        assertTrue(p.sdks[1] instanceof Agent_impl);
        assertEquals("NPC_impl's init added its listeners", 1, npc.payListeners.size());
        return p;
    }

    @After
    public void stopGame() {
        GameRun.stop(game);
    }

    @Test
    public void verbsGoToTheAdapterAndUnknownActionsToItsDoAction() {
        Platform p = mi();
        action(game, "Login");
        assertEquals(Platform.STATE_SUCCESS, state(game));
        assertEquals("[10001000,standin-session,,]", result(game));
        action(game, "NoSuchAction", "x");
        assertEquals("Agent_impl.doAction leaves the login's outcome", Platform.STATE_SUCCESS, state(game));
        assertEquals("[10001000,standin-session,,]", result(game));
        action(game, "Charge");
        assertEquals("no adapter answers Charge, so no poll waits on it", Platform.STATE_SUCCESS, state(game));
    }

    @Test
    public void miLoginFailsOnOtherCodesAndLogoutRestarts() {
        Platform p = mi();
        // Any login code other than 0 fails. The code goes back to 0 in finally, so later logins
        // succeed even if this action throws.
        mi.loginCode = -1;
        try {
            action(game, "Login");
        } finally {
            mi.loginCode = 0;
        }
        assertEquals(Platform.STATE_FAIL, state(game));
        assertEquals("[1,]", result(game));
        action(game, "Logout");
        // Logout queues a RestartGame action instead of running it, because the frames are
        // stopped. removeLast takes that action, and element 0 is its name.
        assertEquals("RestartGame", ((Object[]) game.actionQueue.removeLast())[0]);
    }

    @Test
    public void npcLoginCoversTheChannelsLogin() {
        Platform p = npc();
        action(game, "Login", "a", "b");
        assertEquals("[a, b]", Arrays.toString((String[]) npc.stackMap.get("args")));
        android.content.Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), screen.getComponent().getClassName());
        // The NPC login shows LoginActivity. Building it from the started intent and calling its
        // socket success callback with a uid JSON completes the pending Login, whose result
        // becomes [uid,20002000].
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, screen).setup().get();
        login.loginSuccessSocket(new Object[]{false, "acc", "pw", "normal"}, "{\"uid\":\"20002000\"}");
        assertEquals(Platform.STATE_SUCCESS, state(game));
        assertEquals("[uid,20002000]", result(game));
        npc.logoutListeners.get(0).logoutSuccess(0, "", "");
        assertEquals("RestartGame", ((Object[]) game.actionQueue.removeLast())[0]);
    }

    @Test
    public void miPayIsUnpaidUnlessTheBillingSaysPaid() {
        Platform p = mi();
        // With the default payCode, which the finally below restores, the Mi billing does not
        // report paid, so the action fails. The buy info is built all the same.
        action(game, "Pay", PAY);
        assertEquals(Platform.STATE_FAIL, state(game));
        assertEquals(6, mi.lastBuyInfo.amount);
        assertEquals("tok_p1_r9_s2", mi.lastBuyInfo.cpUserInfo);
        mi.payCode = 0;
        try {
            action(game, "Pay", PAY);
        } finally {
            mi.payCode = -18003;
        }
        assertEquals(Platform.STATE_SUCCESS, state(game));
    }

    @Test
    public void npcPayEndsOnlyWhenPaid() {
        Platform p = npc();
        action(game, "Pay", PAY);
        // The NPC pay waits: the state stays DOING until a later Pay finds the manager's paid flag
        // set.
        assertEquals(Platform.STATE_DOING, state(game));
        assertEquals(600, npc.lastPayInfo.getTotal());
        npc.paid = true;
        try {
            action(game, "Pay", PAY);
        } finally {
            npc.paid = false;
        }
        assertEquals(Platform.STATE_SUCCESS, state(game));
    }

    @Test
    public void npcPayRoundsThePriceToCents() {
        npc();
        String[] pay = PAY.clone();
        pay[3] = "4.99";
        action(game, "Pay", pay);
        assertEquals(499, npc.lastPayInfo.getTotal());
    }

    @Test
    public void roleArraysBecomeTheRoleInfo() {
        Platform p = mi();
        action(game, "Register", "acc1");
        assertEquals("acc1", p.roleInfo.getAccName());
        action(game, "CreateRole", ROLE);
        assertEquals("hero", p.roleInfo.getRoleName());
        // In game type 1, CreateRole sets the name but not the level, even though ROLE carries 12;
        // LoginSubmit sets the level afterwards.
        assertEquals(0, p.roleInfo.getRoleLevel());
        action(game, "LoginSubmit", ROLE);
        assertEquals(12, p.roleInfo.getRoleLevel());
        assertEquals("v3", p.roleInfo.getVip());
        action(game, "LevelUp", "12");
        // LevelUp stores its argument plus one, so 12 gives 13.
        assertEquals(13, p.roleInfo.getRoleLevel());
        action(game, "Pay", PAY);
        assertEquals("hero", mi.lastBuyInfo.extraInfo.getString("roleName"));
    }

    @Test
    public void gameTypeTwoTakesEachRoleArrayAsGiven() {
        Platform p = mi();
        // GAME_TYPE is static, so it goes back to 1 in finally. In type 2, CreateRole reads the
        // name from index 1 and the account from index 6, which replaces the acc1 that Register
        // set.
        Platform.GAME_TYPE = 2;
        try {
            action(game, "Register", "acc1");
            assertEquals("acc1", p.roleInfo.getAccName());
            action(game, "CreateRole", "", "hero", "1", "s2", "Server 2", "", "acc2");
            assertEquals("hero acc2", p.roleInfo.getRoleName() + " " + p.roleInfo.getAccName());
            action(game, "LevelUp", "12");
            assertEquals(13, p.roleInfo.getRoleLevel());
        } finally {
            Platform.GAME_TYPE = 1;
        }
    }

    @Test
    public void loginSubmitWithNoCreateRoleReachesTheMiPay() {
        mi();
        action(game, "LoginSubmit", ROLE);
        action(game, "Pay", PAY);
        // LoginSubmit alone fills the role info that the Mi pay copies into extraInfo, with the
        // level kept as the string 12.
        assertEquals("hero", mi.lastBuyInfo.extraInfo.getString("roleName"));
        assertEquals("12", mi.lastBuyInfo.extraInfo.getString("lv"));
        assertEquals("v3", mi.lastBuyInfo.extraInfo.getString("vip"));
    }

    @Test
    public void npcOwnActions() {
        Platform p = npc();
        action(game, "GetUpdateDir");
        assertEquals(Platform.STATE_SUCCESS, state(game));
        assertEquals("[" + new File(AdaResource.getBaseDirectory(), "update") + "]", result(game));
        action(game, "ShowUrlView", "http://127.0.0.1:1/pay", "40", "40", "false");
        // ShowUrlView posts the dialog to the main looper, so the WebDialog exists only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
        action(game, "UserCenter");
        assertEquals(Platform.STATE_DOING, state(game));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Platform.STATE_SUCCESS, state(game));
        action(game, "CreateRole", ROLE);
        assertEquals("hero", p.roleInfo.getRoleName());
        assertArrayEquals("NPC_impl still takes it", ROLE, ((NPC_impl) p.sdk).createRoleArgs);
    }

    @Test
    public void exitThroughEachAdapter() {
        mi();
        // This exit code makes the Mi path kill the process. In finally, the default code is
        // restored and the killed list cleared, so the NPC half below starts clean.
        mi.exitCode = 10001;
        try {
            action(game, "Exit");
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            mi.exitCode = 10002;
            ShadowProcess.clearKilledProcesses();
        }
        npc();
        // With the exit confirmed, the NPC path finishes the activity instead of killing the
        // process.
        npc.exitConfirmed = true;
        try {
            action(game, "Exit");
            assertTrue(game.isFinishing());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            npc.exitConfirmed = false;
        }
    }
}
