/*
 * Robolectric tests of the account protocol. Each test sets the reply the test server gives to a
 * message type, sends that type through MessageManager.waitMessage by way of ask, and checks the
 * code and data the callback receives. It then reads the request body back from the server to
 * check the field order. Setup stops any leftover socket, starts the server and builds a Platform,
 * whose start connects and sends a type 3 request. Teardown stops the socket before closing the
 * server.
 */
package platform.network;

import static org.junit.Assert.*;

import android.app.Activity;

import com.npcfuture.client.DataParser;
import com.zenravio.sdk.utils.MD5Util;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.Platform;
import platform.common.Base64;
import platform.common.SharedPreferencesUtil;

/** The account protocol through MessageManager and GameSocket, against a server of the test's own where the settings point. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameSocketTest {
    AccountServer server;
    Activity activity;
    /**
     * The same socket instance serves every test, so it is stopped both before and after each one.
     */
    GameSocket socket = GameSocket.getInstance();

    /** The platform's start connects to the server its settings name. */
    @Before
    public void connect() throws Exception {
        socket.stop();   // a socket an earlier start left
        server = new AccountServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The action callback discards everything, because these tests look only at the socket.
        new Platform(activity, action -> {});
        // The type 3 request shows that the client has connected and sent its first message;
        // AccountServer answers it on its own.
        server.request(3);
        // Polls the flag up to 100 times at 50 ms, about 5 seconds in all.
        for (int i = 0; i < 100 && !socket.connected; i++) Thread.sleep(50);
        assertTrue(socket.connected);
    }

    @After
    public void disconnect() throws Exception {
        socket.stop();
        server.close();
    }

    /** waitMessage and the answer {code, data}. */
    static Object[] ask(int type, Object... args) throws InterruptedException {
        BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        // The callback may run on another thread, so its event, code and data pass through a
        // queue. poll returns null after 5 seconds, which fails the check below.
        MessageManager.getInstance().waitMessage(type, args, (event, code, data) -> answer.add(new Object[]{event, code, data}));
        Object[] a = answer.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer to " + type, a);
        assertEquals(type, a[0]);
        return new Object[]{a[1], a[2]};
    }

    /** Reads appid, agent, channel and checks them. */
    static DataParser head(DataParser p) {
        // The first three string arguments, 1, 100 and 7, arrive at the server as numbers.
        assertEquals(1, p.getNumber());
        assertEquals(100, p.getNumber());
        assertEquals(7, p.getNumber());
        return p;
    }

    @Test
    public void initAppliesTheServersConfigAndTheServerListFollows() throws Exception {
        String conf = "{\"android\":{\"enableNpcLogin\":true}}";
        server.reply(1100, 200, "success", "release", conf);
        assertEquals(200, ask(1100, "1", "100", "7", "KEY", "att", "lp", "tk")[0]);
        assertEquals("0.0.9", GlobalConfig.releaseVersion);
        assertTrue(GlobalConfig.enableNpcLogin);
        // The server's config is also stored Base64-encoded under appconf/sdkconfig, the place
        // PlatformTest writes to before its NPC start.
        assertEquals(conf, new String(Base64.decode(SharedPreferencesUtil.find(activity, "appconf", "sdkconfig"))));

        server.reply(2000, 200, "<root><ret>0</ret><msg><notice>hi</notice><areanotice>area</areanotice></msg></root>");
        assertEquals(200, ask(2000, "1", "100", "7", "0", "", "1.0.0", "p", "20", "e", "1", "f")[0]);
        DataParser req = head(server.request(2000));
        assertEquals(0, req.getNumber());
        req.getString();
        // After the three head numbers come a number 0, a string the test skips, and the release
        // version set by the init above.
        assertEquals("0.0.9", req.getString());
        // The notice goes first and the areanotice last, with null in the two slots the XML leaves
        // out.
        assertEquals("[hi, null, null, area]", Arrays.toString(socket.getServerList("notices")));
    }

    @Test
    public void initFailsWithoutSuccess() throws Exception {
        server.reply(1100, 200, "closed", "", "");
        // A code of 200 is not enough on its own: without the status success, the callback gets
        // -21.
        assertEquals(-21, ask(1100, "1", "100", "7", "KEY", "att", "lp", "tk")[0]);
    }

    @Test
    public void aServerListThatIsNoXmlIsAFailure() throws Exception {
        server.reply(2000, 200, "<root><ret>0</ret>");
        // The reply stops before its closing tags, and the callback gets -1.
        assertEquals(-1, ask(2000, "1", "100", "7", "0", "", "1.0.0", "p", "20", "e", "1", "f")[0]);
    }

    @Test
    public void registerSendsTheSignedAccount() throws Exception {
        server.reply(2013, 200, "{\"uid\":\"9\"}");
        assertEquals("[200, {\"uid\":\"9\"}]", Arrays.toString(ask(2013, "1", "100", "7", "player1", "secret1")));
        DataParser req = head(server.request(2013));
        assertEquals("player1", req.getString());
        assertEquals("secret1", req.getString());
        int time = req.getNumber();
        // The sign is the MD5 of the query string plus a key suffix. The test takes the timestamp
        // from the request itself to rebuild it.
        assertEquals(MD5Util.MD5("appid=1&agent=100&channel=7&username=player1&password=secret1&timestamp=" + time
                + "ACCOUNT_SIGN_KEY"), req.getString());
    }

    @Test
    public void accountLoginPassesTheServersRefusal() throws Exception {
        server.reply(2014, 401, "wrong password");
        assertEquals("[401, wrong password]", Arrays.toString(ask(2014, "1", "100", "7", "player1", "bad")));
    }

    @Test
    public void guestLoginSignsTheDeviceId() throws Exception {
        server.reply(2010, 200, "{}");
        assertEquals(200, ask(2010, "1", "100", "7", "dev42")[0]);
        DataParser req = head(server.request(2010));
        assertEquals("dev42", req.getString());
        // The guest sign is the MD5 of the device id alone.
        assertEquals(MD5Util.MD5("dev42"), req.getString());
    }

    @Test
    public void codeLogin() throws Exception {
        server.reply(2012, 200, "{}");
        assertEquals(200, ask(2012, "1", "100", "7", "13800000000", "1234", "x")[0]);
        DataParser req = head(server.request(2012));
        assertEquals("13800000000", req.getString());
        assertEquals("1234", req.getString());
    }

    @Test
    public void phoneAndEmailBinding() throws Exception {
        server.reply(2020, 200, "phone");
        server.reply(2023, 200, "email");
        assertEquals("phone", ask(2020, "1", "100", "7", "13800000000", "union", "1234")[1]);
        assertEquals("email", ask(2023, "1", "100", "7", "a@b.c", "union", "1234")[1]);
    }

    @Test
    public void realNameSendsNameThenCard() throws Exception {
        server.reply(2022, 200, "ok");
        assertEquals(200, ask(2022, "1", "100", "7", "player1", "pid", "Zhang San", "110101199001011234")[0]);
        DataParser req = head(server.request(2022));
        assertEquals("player1", req.getString());
        assertEquals("pid", req.getString());
        assertEquals("Zhang San", req.getString());
        assertEquals("110101199001011234", req.getString());
    }

    @Test
    public void preOrderInCentsThenVerify() throws Exception {
        server.reply(3000, 200, "order1");
        server.reply(3002, 200, "paid");
        assertEquals("order1", ask(3000, "1", "m", "100", "7", "uid", "2", "r9", "5", "6.5", "ext", "t", "c")[1]);
        DataParser req = server.request(3000);
        // This body has no head. It holds the number 1, the string m, the numbers 100 and 7, the
        // uid, the number 2, the string r9, the number 5, and the price 6.5 as 650 cents.
        assertEquals("1 m 100 7 uid 2 r9 5 650", req.getNumber() + " " + req.getString() + " " + req.getNumber() + " "
                + req.getNumber() + " " + req.getString() + " " + req.getNumber() + " " + req.getString() + " "
                + req.getNumber() + " " + req.getNumber());
        assertEquals("paid", ask(3002, "1", "m", "100", "7", "order1", "ext", "wx")[1]);
    }

    @Test
    public void requestAndVerifyACode() throws Exception {
        server.reply(4000, 200, "sent");
        server.reply(4001, 200, "valid");
        assertEquals("sent", ask(4000, "1", "100", "7", "m", "13800000000", 1)[1]);
        assertEquals("valid", ask(4001, "1", "100", "7", "m", "13800000000", "p", "86", "1234")[1]);
    }

    @Test
    public void aClosedSocketFailsTheWaitingCallback() throws Exception {
        server.dropOn(2014);
        // dropOn makes the server close the connection when it receives 2014, without replying.
        // The waiting callback then fails with -20, and the socket reports itself disconnected.
        assertEquals("[-20, socket closed]", Arrays.toString(ask(2014, "1", "100", "7", "player1", "secret1")));
        assertFalse(socket.connected);
    }
}
