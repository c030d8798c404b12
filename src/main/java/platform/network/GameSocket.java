/*
 * Keeps one shared client connection to a game account, order and server-list service.
 * InitializeSocket records the host, port and Activity, then connect builds a BusinesstManager
 * that holds one handler per reply type, and starts it. When the socket reports a connected state,
 * send3Cmd sends the device model, and the type 3 reply marks the link as connected. Each send
 * method turns a caller's Object[] of mostly string arguments into a DataParser payload, usually
 * signed with an MD5 token over the same fields and a timestamp. Most handlers read a status
 * number and a string and forward them to the MessageManager, which must be set before connect.
 * Server-list replies are also parsed from XML into maps that getServerList and getServerPageLsit
 * read.
 */
package platform.network;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.receiver.NetBroadcastReceiver;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;
import com.npcfuture.client.BusinesstManager;
import com.npcfuture.client.ConnectConfig;
import com.npcfuture.client.DataParser;
import com.npcfuture.client.IMessageHandler;
import com.npcfuture.client.ISocketEventListener;
import com.npcfuture.client.Message;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import platform.common.SharedPreferencesUtil;

public class GameSocket {
    public static final String TAG = "SdkInvoker";
    /**
     * Default endpoint. InitializeSocket overwrites ip and port before it calls connect, and
     * connect reads them only when it builds a new ConnectConfig.
     */
    private String ip = "192.168.1.119";
    private int port = 80;
    /**
     * Set to true by the type 3 and type 10 replies. Set back to false by connect, by the
     * CONNECT_CLOSED event and by stop.
     */
    public boolean connected = false;

    /**
     * Receives every forwarded reply and the socket-closed notice. Handlers call it without a null
     * check, so setMessageManager has to run before connect.
     */
    private MessageManager messageManager;
    /**
     * Non-null from connect until stop. While it is set, connect returns at once, which is why
     * restartSocket calls stop first.
     */
    private BusinesstManager manager;
    /**
     * Built from the XML in the last 2000 reply that had status 200. It is null when that parse
     * failed or before any such reply.
     */
    private Map<String, List<String>> serverListData;
    /**
     * Rebuilt from every 2001 reply, whatever its status. It is null when the last parse failed.
     */
    private Map<String, List<String>> serverPageListData;
    public Activity activity;
    /**
     * Sent in the 1100 init request and included in its signature. Formatted with %s there, so it
     * appears as 1.
     */
    private int SDK_Version = 1;
    /**
     * Both are set only by a 1100 reply whose mode is debug, release or review. While they are
     * null, getModel and getReleaseVersion fall back to the caller's values.
     */
    private String model = null;
    private String releaseVersion = null;
    /**
     * Holds the parsed config JSON from the last 1100 reply, or from the stored copy. It is reset
     * to null whenever the JSON lacks an android object.
     */
    public JSONObject appConfig = null;
    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have a Looper.
     */
    Handler handler = new Handler();

    private GameSocket() {}

    private static GameSocket gameSocket = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards. All fields
     * below are therefore shared by every caller in the process.
     */
    public static GameSocket getInstance() {
        if (gameSocket == null) {
            gameSocket = new GameSocket();
        }
        return gameSocket;
    }

    /**
     * Must be called before connect, because handlers and the close listener use this reference
     * directly.
     */
    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    /**
     * Handles type 2 replies. It reads a number and then a string, in the order the server wrote
     * them, and forwards both under the same id.
     */
    public class sdkConfigMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "sdkConfigMessageHandler msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2};
        }
    }

    /**
     * Handles the type 3 reply to send3Cmd, which is the handshake that follows every connected
     * event.
     */
    public class InitMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            // Receiving this reply is what marks the link as connected for the rest of the class.
            connected = true;
            LogUtil.info(TAG, "InitMessageHandler msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            // Six fields are read in sequence, so their order here must match the server's write
            // order or every later field shifts.
            String appKey = par.getString();
            String uuid = par.getString();
            String clientIp = par.getString();
            int port = par.getNumber();
            int time = par.getNumber();
            String encrypt = par.getString();

            LogUtil.info(TAG, String.format("appKey:%s uuid:%s clientIp:%s port:%d time:%d encrypt:%s", appKey, uuid, clientIp, port, time, encrypt));
            //处理
            messageManager.receiveMessage(3, 200, new Object[]{appKey, uuid, clientIp, port, time, encrypt});
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3};
        }
    }

    /**
     * Handles type 10 replies. Besides forwarding the number and string, it also sets connected to
     * true.
     */
    public class CAStopMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            connected = true;
            LogUtil.info(TAG, "InitMessageHandler msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{10};
        }
    }

    /**
     * Handles the 2000 reply to sendSeverList, which carries a status and the server list as an
     * XML string.
     */
    public class ServerMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            // Only a 200 status triggers parsing. On any other status, serverListData keeps
            // whatever an earlier reply left.
            if (p1 == 200) {
                serverListData = parseServerXml(p2);
                // A parse failure leaves serverListData null and reports -1 in place of the
                // server's 200, so getServerList returns null until the next good reply. p2 still
                // carries the raw XML.
                if (serverListData == null) {
                    p1 = -1;
                }
            }
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2000};
        }
    }

    /**
     * Handles 2001 replies to sendSeverPageList. Unlike the 2000 handler, it parses p2 whatever
     * the status and forwards only the parse outcome: 200 if a map was built, -1 otherwise. The
     * server's own p1 is only logged.
     */
    public class ServerPageMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            serverPageListData = parseServerXml(p2);
            if (serverPageListData != null) {
                messageManager.receiveMessage(getType()[0], 200, p2);
            } else {
                messageManager.receiveMessage(getType()[0], -1, p2);
            }

            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2001};
        }
    }

    /**
     * Handles the 2010 reply to sendGuestLoginCmd.
     */
    public class GuestLoginMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2010};
        }
    }

    /**
     * Keeps its id in a field so one class can serve two ids. connect registers it for 2013 and
     * 2014, which match the type argument that sendLoginRegCmd sends.
     */
    public class LoginRegMessageHandler implements IMessageHandler {
        private int type;

        public LoginRegMessageHandler(int type) {
            this.type = type;
        }

        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{type};
        }
    }

    /**
     * Handles the 2011 reply to sendThirdLoginCmd.
     */
    public class ThirdLoginMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2011};
        }
    }

    /**
     * Handles the 3001 reply to sendThirdOrderCmd.
     */
    public class OrderMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3001};
        }
    }

    /**
     * Handles the 3000 reply to sendPreOrderCmd.
     */
    public class PreOrderMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("PreOrderMessageHandler p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3000};
        }
    }

    /**
     * Handles the 4000 reply to sendReqCodeCmd.
     */
    public class ReqCodeMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg replay " + getType()[0]);
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{4000};
        }
    }

    /**
     * Handles the 4001 reply to sendVerifyCodeCmd.
     */
    public class VerifyCodeMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg replay " + getType()[0]);
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{4001};
        }
    }

    /**
     * Handles the 2012 reply to sendCodeLoginCmd.
     */
    public class CodeLoginMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2012};
        }
    }

    /**
     * Handles the 3002 reply to sendVerifyOrderCmd.
     */
    public class VerifyOrderMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3002};
        }
    }

    /**
     * Handles the 1100 reply to sendInitCmd. It reads a status number, a result word, a mode name
     * and a config JSON string, in that order, and applies the mode and config before forwarding.
     */
    public class InitCmdMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            String p3 = par.getString();
            String p4 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s  p3:%s  p4:%s", p1, p2, p3, p4));

            // Any result word other than success, ignoring case, is forwarded as status -21 with
            // the word itself. Mode and config are then left untouched.
            if (!"success".equalsIgnoreCase(p2)) {
                messageManager.receiveMessage(getType()[0], -21, p2);
                return true;
            }
            //设置当前的环境模式
            switch (p3) {
                // A known mode sets model and releaseVersion here and in GlobalConfig together.
                // For example, debug yields the pair debug and 1.0.9, which getModel and
                // getReleaseVersion then return instead of caller defaults.
                case "debug":
                    model = p3;
                    releaseVersion = "1.0.9";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;
                case "release":
                    model = p3;
                    releaseVersion = "0.0.9";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;
                case "review":
                    model = p3;
                    releaseVersion = "1.0.0";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;
                // An unknown mode changes nothing, so the values from an earlier reply stay, or
                // the fields stay null.
                default:
                    break;
            }

            // the stored local config is used whenever no valid server config was applied
            boolean useServerConfig = false;
            // A non-empty p4 is tried first. It counts as server config only if it parses as JSON
            // and contains an android object.
            if (p4 != null && !"".equalsIgnoreCase(p4)) {
                try {
                    // If parsing throws, appConfig keeps its previous value and useServerConfig
                    // stays false, so the stored copy below is tried.
                    appConfig = new JSONObject(p4);

                    if (appConfig.has("android")) {
                        LogUtil.info(TAG, "使用serverconfig");
                        // Only the android sub-object is handed to GlobalConfig, but the whole p4
                        // text is saved.
                        GlobalConfig.resetAppConfig(appConfig.getJSONObject("android"));
                        // The text is Base64-encoded with platform.common.Base64 before saving,
                        // and the fallback below decodes it with the same class, so the two steps
                        // must change together.
                        p4 = platform.common.Base64.encode(p4.getBytes());
                        LogUtil.info(TAG, "appconf encode:" + p4);
                        SharedPreferencesUtil.save(activity, "appconf", "sdkconfig", p4);
                        useServerConfig = true;
                    } else {
                        // Without an android key, the parsed object is dropped and the stored copy
                        // decides appConfig.
                        appConfig = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!useServerConfig) {
                // When nothing was stored, find gives null and appConfig stays as the steps above
                // left it.
                String configgjson = SharedPreferencesUtil.find(activity, "appconf", "sdkconfig");

                if (configgjson != null) {
                    try {
                        LogUtil.info(TAG, "读取本地appconf");
                        String configjsonstr = new String(platform.common.Base64.decode(configgjson));
                        LogUtil.info(TAG, "appconf decode:" + configgjson);
                        appConfig = new JSONObject(configjsonstr);

                        // A stored copy without an android object is discarded the same way as a
                        // server copy.
                        if (!appConfig.has("android")) {
                            appConfig = null;
                        } else {
                            LogUtil.info(TAG, "没有serverConfig 使用本地存档");
                            GlobalConfig.resetAppConfig(appConfig.getJSONObject("android"));
                        }
                    } catch (Exception e) {
                        // Any decode or parse error is only printed. The reply is still forwarded
                        // afterwards with the server's own status and result word.
                        e.printStackTrace();
                    }
                }
            }

            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{1100};
        }
    }

    /**
     * Handles the 5000 reply to sendReqEmailCode.
     */
    public class ReqEmailCodeHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{5000};
        }
    }

    /**
     * Handles the 2020 reply to sendPhoneBindCmd.
     */
    public class PhoneCodeBindHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2020};
        }
    }

    /**
     * Handles the 5001 reply to sendVerifyEmailCodeCmd.
     */
    public class VerifyEmailCodeHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{5001};
        }
    }

    /**
     * Handles the 2023 reply to sendEmailBind.
     */
    public class EmailBindHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2023};
        }
    }

    /**
     * Handles the 2024 reply to sendEmailModPwd.
     */
    public class EmailModPwdHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2024};
        }
    }

    /**
     * Handles the 2021 reply to sendPhoneModPwd.
     */
    public class PhoneModPwdHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2021};
        }
    }

    /**
     * Handles the 2022 reply to sendRealNameAuth.
     */
    public class RealNameAuthHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", p1, p2));
            //处理
            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2022};
        }
    }

    public class TotalMessageHandler implements IMessageHandler {
        @Override
        public int[] getType() {
            return new int[]{2000, 2001, 2010, 2011, 2012, 2013, 2014, 3001, 3000, 4000, 4001};
        }

        @Override
        public boolean process(Message msg) {
            return false;
        }
    }


    /**
     * Handles the 2016 reply to sendLoginEmailCmd.
     */
    public class LoginEmailMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2016};
        }
    }

    /**
     * Handles the 2015 reply to sendLoginPassportCmd.
     */
    public class LoginPassportMessageHandler implements IMessageHandler {
        @Override
        public boolean process(Message message) {
            DataParser par = new DataParser(message.getContent());
            int p1 = par.getNumber();
            String p2 = par.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", p1, p2));

            messageManager.receiveMessage(getType()[0], p1, p2);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2015};
        }
    }

    /**
     * Builds the handler list and the connection manager, then starts it. The reply handlers and
     * the state listener are the only paths by which server data reaches messageManager.
     */
    public void connect() {
        // Repeat calls are no-ops while a manager exists. To reconnect with a new ip or port, call
        // stop first, as restartSocket does.
        if (manager != null)
            return;

        // Reset before the new socket starts, so only the handshake reply can mark this connection
        // live.
        connected = false;
        // Passes the host and port with three timing values, 5*1000, 20*1000 and 10*1000, whose
        // roles ConnectConfig defines.
        ConnectConfig config = new ConnectConfig(ip, port, 5 * 1000, 20 * 1000, 10 * 1000);
        // 构造数据处理对象链
        List<IMessageHandler> handlers = new ArrayList<IMessageHandler>();

        // Each handler declares its reply id through getType. A request type whose reply has no
        // handler in this list is never forwarded to messageManager by this class.
        handlers.add(new sdkConfigMessageHandler());
        handlers.add(new InitMessageHandler());
        //cas停止
        handlers.add(new CAStopMessageHandler());
        //初始化获取服务器列表
        handlers.add(new ServerMessageHandler());
        handlers.add(new ServerPageMessageHandler());
        //游客登录
        handlers.add(new GuestLoginMessageHandler());
        //注册
        handlers.add(new LoginRegMessageHandler(2013));
        //账号登录
        handlers.add(new LoginRegMessageHandler(2014));
        //第三方登录
        handlers.add(new ThirdLoginMessageHandler());
        //3001 的订单处理
        handlers.add(new OrderMessageHandler());
        //3000 的预定单处理
        handlers.add(new PreOrderMessageHandler());
        //获取验证码
        handlers.add(new ReqCodeMessageHandler());
        //登录验证码
        handlers.add(new VerifyCodeMessageHandler());
        handlers.add(new CodeLoginMessageHandler());
        //订单校验
        handlers.add(new VerifyOrderMessageHandler());

        handlers.add(new InitCmdMessageHandler());

        //邮箱验证码
        handlers.add(new ReqEmailCodeHandler());
        handlers.add(new PhoneCodeBindHandler());
        handlers.add(new VerifyEmailCodeHandler());
        handlers.add(new EmailBindHandler());
        handlers.add(new EmailModPwdHandler());
        handlers.add(new PhoneModPwdHandler());
        handlers.add(new RealNameAuthHandler());
        handlers.add(new LoginEmailMessageHandler());

        handlers.add(new LoginPassportMessageHandler());
        // 构造处理管理器
        manager = new BusinesstManager(config, handlers, new ISocketEventListener() {
            @Override
            public void onEvents(ISocketEventListener.a stateStatus) {
                LogUtil.info(TAG, "socket state:" + stateStatus);

                // States are matched by their toString text. CONNECT_CLOSED is tested first
                // because it does not contain CONNECTED.
                if (stateStatus.toString().equals("CONNECT_CLOSED")) {
                    connected = false;
                    messageManager.socketClosed();
                } else if (stateStatus.toString().contains("CONNECTED")
                        || stateStatus.toString().equalsIgnoreCase("CONNECT_RECONNECTED")) {
                    // Any state whose text contains CONNECTED, including CONNECT_RECONNECTED,
                    // sends the type 3 handshake again, so each reconnect is followed by a fresh
                    // type 3 reply.
                    send3Cmd(null);
                }
            }
        }
        );

        // 启动
        manager.start();
    }

    /**
     * objs is only logged. The payload is the device model string alone, sent on the live manager,
     * so this works only between connect and stop.
     */
    public void send3Cmd(Object[] objs) {
        LogUtil.info(TAG, "send3Cmd:" + Arrays.toString(objs));

        String sys = DeviceInfo.getDeviceModel();
        DataParser par = new DataParser();
        par.putString(sys);

        Message message = new Message(3, par.toArray());
        manager.sendMessage(message);
        LogUtil.info(TAG, "send 3");
    }

    /**
     * Expects objs as numeric strings for app, agent and channel at indexes 0 to 2, then mobile,
     * code and an extra param. A non-numeric or null id makes Integer.parseInt throw before
     * anything is sent.
     */
    public void sendCodeLoginCmd(Object[] objs) {
        LogUtil.info(TAG, "sendCodeLoginCmd:" + Arrays.toString(objs));

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String mobile = (String) objs[3];
        String verifyCode = (String) objs[4];
        String param = (String) objs[5];
        // Seconds since the epoch, cast to int. The same value goes into both the signature and
        // the payload, so the server can recompute the token.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        // The token is MD5 of key=value pairs joined by ampersands, with s appended right after
        // the timestamp digits. For example, app 5, agent 1, channel 2, mobile m1, code 1234 and
        // time T hash appid=5&agent=1&channel=2&mobile=m1&veritycode=1234&timestamp=T followed by
        // s. param is sent but not signed.
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&mobile=%s&veritycode=%s&timestamp=%d%s", app_id, agent_id, channel_id, mobile, verifyCode, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(mobile);
        par.putString(verifyCode);
        par.putString(param);
        par.putNumber(timestamp);
        par.putString(token);
        Message message = new Message(2012, par.toArray());
        manager.sendMessage(message);
        LogUtil.info(TAG, "send 2012");
    }

    /**
     * Expects ids at indexes 0 to 2, a default mode at 3, the account at 4 and an Integer type at
     * 5. A String at index 5 fails the Integer cast.
     */
    public void sendReqCodeCmd(Object[] objs) {
        LogUtil.info(TAG, "sendReqCodeCmd:" + Arrays.toString(objs));
        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        // real_name is fixed empty, so the signed string starts with the agent digits. For
        // example, agent 1, channel 2, account a and time T give 12aT followed by s.
        String real_name = "";
        String account = (String) objs[4];
        int type = (Integer) objs[5];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "CODE_SIGN_KEY";
        String token = MD5Util.MD5(String.format("%s%d%d%s%d%s", real_name, agent_id, channel_id, account, timestamp, s));
        String param1 = "codeLogin";

        DataParser par = new DataParser();
        par.putNumber(app_id);
        // getModel prefers the mode from the last 1100 reply over the caller's objs[3].
        par.putString(getModel((String) objs[3]));
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(real_name);
        par.putString(account);
        par.putString(param1);
        par.putNumber(type);
        par.putNumber(timestamp);

        par.putString(token);

        Message message = new Message(4000, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Expects ids at indexes 0 to 2, then a default mode, account, param, prefix and a real-name
     * string at indexes 3 to 7.
     */
    public void sendVerifyCodeCmd(Object[] objs) {
        LogUtil.info(TAG, "sendVerifyCodeCmd:" + Arrays.toString(objs));
        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String model = getModel((String) objs[3]);
        String account = (String) objs[4];
        String param = (String) objs[5];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String prefix = (String) objs[6];
        String real_namea = (String) objs[7];
        String s = "CODE_SIGN_KEY";
        // Uses the same unpunctuated signature shape as sendReqCodeCmd with prefix in first place.
        // model, real_namea and param are sent but not signed.
        String token = MD5Util.MD5(String.format("%s%d%d%s%d%s", prefix, agent_id, channel_id, account, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putString(model);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(prefix);
        par.putString(account);
        par.putString(real_namea);
        par.putString(param);
        par.putNumber(timestamp);

        par.putString(token);

        Message message = new Message(4001, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Sends the 1100 init request, whose reply sets the mode and config. Here the signing suffix
     * is the caller's key at objs[3] instead of a constant, and the key itself is not sent.
     */
    public void sendInitCmd(Object[] objs) {
        LogUtil.info(TAG, "sendInitCmd:" + Arrays.toString(objs));

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String attach = (String) objs[4];
        String loginParam = (String) objs[5];
        String ticket = (String) objs[6];
        String key = (String) objs[3];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        int version = SDK_Version;
        // For example, app 5, agent 1, channel 2, version 1, attach x and time T hash
        // appid=5&agent=1&channel=2&version=1&attach=x&timestamp=T followed by the key. loginParam
        // and ticket are sent unsigned.
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&version=%s&attach=%s&timestamp=%d%s", app_id, agent_id, channel_id, version, attach, timestamp, key));

        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putNumber(version);
        par.putString(attach);
        par.putNumber(timestamp);
        par.putString(token);
        par.putString(loginParam);
        par.putString(ticket);

        Message message = new Message(1100, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Returns the mode set by the last 1100 reply, or defaultModel while none has been set.
     */
    public String getModel(String defaultModel) {
        if (model != null) {
            return model;
        }

        return defaultModel;
    }

    /**
     * Like getModel, it falls back to the caller's value until a known mode arrives. stop does not
     * clear these values, so they survive restartSocket.
     */
    public String getReleaseVersion(String defaultVersion) {
        if (releaseVersion != null) {
            return releaseVersion;
        }

        return defaultVersion;
    }

    /**
     * The signed string labels objs[3] as username, objs[4] as pid, objs[5] as idcard and objs[6]
     * as realname. The payload sends them in that same index order.
     */
    public void sendRealNameAuth(Object[] objs) {
        LogUtil.info(TAG, "sendRealNameAuth:" + Arrays.toString(objs));

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String param = (String) objs[3];
        String loginParam = (String) objs[4];
        String realname = (String) objs[5];
        String realcard = (String) objs[6];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&username=%s&pid=%s&idcard=%s&realname=%s&timestamp=%d%s", app_id, agent_id, channel_id, param, loginParam, realname, realcard, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(param);
        par.putString(loginParam);
        par.putString(realname);
        par.putString(realcard);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2022, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Only objs[3] and objs[4] enter the signature. objs[5] and objs[6] are sent after them
     * unsigned.
     */
    public void sendPhoneModPwd(Object[] objs) {
        LogUtil.info(TAG, "sendPhoneModPwd");

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String param = (String) objs[3];
        String loginParam = (String) objs[4];
        String code = (String) objs[5];
        String param3 = (String) objs[6];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s", app_id, agent_id, channel_id, param, loginParam, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(param);
        par.putString(loginParam);
        par.putString(code);
        par.putString(param3);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2021, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Uses the same argument layout and signature shape as sendPhoneModPwd and differs only in
     * sending message type 2024.
     */
    public void sendEmailModPwd(Object[] objs) {
        LogUtil.info(TAG, "sendEmailModPwd");

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String param = (String) objs[3];
        String loginParam = (String) objs[4];
        String code = (String) objs[5];
        String param3 = (String) objs[6];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s", app_id, agent_id, channel_id, param, loginParam, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(param);
        par.putString(loginParam);
        par.putString(code);
        par.putString(param3);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2024, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Unlike the password-change requests, the code at objs[5] is part of the signature here,
     * labelled code after email and unionid.
     */
    public void sendEmailBind(Object[] objs) {
        LogUtil.info(TAG, "sendEmailBind:" + Arrays.toString(objs));

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String param = (String) objs[3];
        String loginParam = (String) objs[4];
        String code = (String) objs[5];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&email=%s&unionid=%s&code=%s&timestamp=%d%s", app_id, agent_id, channel_id, param, loginParam, code, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(param);
        par.putString(loginParam);
        par.putString(code);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2023, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * The layout differs from the other senders: the default mode is at index 1, agent and channel
     * are at 2 and 3, and prefix, account and code are at 4 to 6.
     */
    public void sendVerifyEmailCodeCmd(Object[] objs) {
        LogUtil.info(TAG, "sendVerifyEmailCodeCmd:" + Arrays.toString(objs));
        int app_id = Integer.parseInt((String) objs[0]);
        String real_name = getModel((String) objs[1]);
        int agent_id = Integer.parseInt((String) objs[2]);
        int channel_id = Integer.parseInt((String) objs[3]);
        String account = (String) objs[5];
        String prefix = (String) objs[4];

        // Sent as the fixed text true between account and code. It is not part of the signature.
        String param = "true";
        String code = (String) objs[6];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "CODE_SIGN_KEY";
        String token = MD5Util.MD5(String.format("%s%d%d%s%d%s", prefix, agent_id, channel_id, account, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putString(real_name);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(prefix);

        par.putString(account);
        par.putString(param);
        par.putString(code);

        par.putNumber(timestamp);

        par.putString(token);

        Message message = new Message(5001, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Signed like sendEmailBind, but objs[3] is labelled mobile instead of email.
     */
    public void sendPhoneBindCmd(Object[] objs) {
        LogUtil.info(TAG, "sendPhoneBindCmd:" + Arrays.toString(objs));

        int app_id = Integer.parseInt((String) objs[0]);
        int agent_id = Integer.parseInt((String) objs[1]);
        int channel_id = Integer.parseInt((String) objs[2]);
        String param = (String) objs[3];
        String loginParam = (String) objs[4];
        String code = (String) objs[5];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&mobile=%s&unionid=%s&code=%s&timestamp=%d%s", app_id, agent_id, channel_id, param, loginParam, code, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(app_id);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(param);
        par.putString(loginParam);
        par.putString(code);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2020, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Expects an Integer type at objs[6]; a String there fails the cast.
     */
    public void sendReqEmailCode(Object[] objs) {
        LogUtil.info(TAG, "sendReqEmailCode:" + Arrays.toString(objs));
        int appId = Integer.parseInt((String) objs[0]);
        String model = getModel((String) objs[1]);
        // This local shadows the field. It comes straight from objs[2] and not through
        // getReleaseVersion, and it leads the signed string.
        String releaseVersion = (String) objs[2];

        int agent_id = Integer.parseInt((String) objs[3]);
        int channel_id = Integer.parseInt((String) objs[4]);
        String account = (String) objs[5];
        int type = (Integer) objs[6];
        String ext = (String) objs[7];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "CODE_SIGN_KEY";
        String token = MD5Util.MD5(String.format("%s%d%d%s%d%s", releaseVersion, agent_id, channel_id, account, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appId);
        par.putString(model);
        par.putNumber(agent_id);
        par.putNumber(channel_id);
        par.putString(releaseVersion);

        par.putString(account);
        par.putString(ext);
        par.putNumber(type);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(5000, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * 预定单结构 3000
     */
    public void sendPreOrderCmd(Object[] objs) {
        // Builds the 3000 pre-order request from twelve arguments: ids and mode, uid, numeric
        // server id, role key, numeric product id, an amount string, extension, title and content.
        LogUtil.info(TAG, "sendPreOrderCmd:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        String model = getModel((String) objs[1]);

        int agentid = Integer.parseInt((String) objs[2]);
        int channelid = Integer.parseInt((String) objs[3]);
        String uid = (String) objs[4];
        int serverid = Integer.parseInt((String) objs[5]);

        String rolepk = (String) objs[6];

        int productid = Integer.parseInt((String) objs[7]);
        // Scales the amount string by 100 and truncates toward zero: 6.00 gives 600 and 1.999
        // gives 199. Parsing goes through float, so long amounts lose digits.
        int money = (int) (Float.parseFloat((String) objs[8]) * 100);
        String extension = (String) objs[9];

        String title = (String) objs[10];
        String content = (String) objs[11];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "PAY_SIGN_KEY";
        // Every payload field except the token is signed, in payload order, with s after the
        // timestamp. The signed model is the value from getModel, not the raw objs[1].
        String token = MD5Util.MD5(String.format("appid=%d&model=%s&agent=%d&channel=%d&uid=%s&serverid=%d&rolepk=%s&productid=%d&money=%d&extension=%s&title=%s&content=%s&timestamp=%d%s", appid, model, agentid, channelid, uid, serverid, rolepk, productid, money, extension, title, content, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putString(model);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(uid);

        par.putNumber(serverid);
        par.putString(rolepk);
        par.putNumber(productid);
        par.putNumber(money);
        par.putString(extension);
        par.putString(title);
        par.putString(content);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(3000, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * objs[4] is sent in the third string slot and labelled orderid in the signature, followed by
     * extra and paytype.
     */
    public void sendVerifyOrderCmd(Object[] objs) {
        LogUtil.info(TAG, "sendPreOrderCmd:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        String model = getModel((String) objs[1]);

        int agentid = Integer.parseInt((String) objs[2]);
        int channelid = Integer.parseInt((String) objs[3]);
        String uid = (String) objs[4];
        String exten = (String) objs[5];
        String paytype = (String) objs[6];

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "PAY_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&model=%s&agent=%d&channel=%d&orderid=%s&extra=%s&paytype=%s&timestamp=%d%s", appid, model, agentid, channelid, uid, exten, paytype, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putString(model);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(uid);

        par.putString(exten);
        par.putString(paytype);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(3002, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Signs objs[3] as unionid and objs[4] as password, and sends them in that order before the
     * timestamp.
     */
    public void sendLoginPassportCmd(Object[] objs) {
        LogUtil.info(TAG, "sendLoginPassportCmd");
        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);

        String id = (String) objs[3];
        String pass = (String) objs[4];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&unionid=%s&password=%s&timestamp=%d%s", appid, agentid, channelid, id, pass, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(id);
        par.putString(pass);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2015, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * objs[4] is signed under the label veritycode, and objs[5] is sent unsigned between it and
     * the timestamp.
     */
    public void sendLoginEmailCmd(Object[] objs) {
        LogUtil.info(TAG, "sendLoginEmailCmd:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);

        String email = (String) objs[3];
        String pass = (String) objs[4];
        String param = (String) objs[5];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "PAY_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&email=%s&veritycode=%s&timestamp=%d%s", appid, agentid, channelid, email, pass, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(email);
        par.putString(pass);
        par.putString(param);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2016, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * 3001
     */
    public void sendThirdOrderCmd(Object[] objs) {
        // Expects ids and mode at indexes 0 to 3, then order id, an amount string, extension and a
        // numeric paytype at 4 to 7. The amount is scaled by 100 and truncated as in
        // sendPreOrderCmd.
        LogUtil.info(TAG, "sendThirdOrderCmd:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        String model = getModel((String) objs[1]);

        int agentid = Integer.parseInt((String) objs[2]);
        int channelid = Integer.parseInt((String) objs[3]);
        String orderid = (String) objs[4];
        int money = (int) (Float.parseFloat((String) objs[5]) * 100);

        String extension = (String) objs[6];

        // For app 14 with agent 111 only, extension is replaced by Base64 of a JSON object built
        // from session fields held by the SDK manager singleton. If building the JSON throws, the
        // caller's extension is kept.
        if (appid == 14 && agentid == 111) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("openid", NPCSdkManager.getInstance().openid);
                jsonObject.put("openkey", NPCSdkManager.getInstance().openkey);
                jsonObject.put("pf", NPCSdkManager.getInstance().pf);
                jsonObject.put("pfkey", NPCSdkManager.getInstance().pfkey);
                jsonObject.put("zoneId", "1");
                jsonObject.put("session_type", NPCSdkManager.getInstance().session_type);
                jsonObject.put("session_id", NPCSdkManager.getInstance().session_id);
                jsonObject.put("appid", "YOUR_APP_ID");
                jsonObject.put("pay_token", NPCSdkManager.getInstance().pay_token);

                // Base64.DEFAULT inserts line breaks and ends with a newline. The token below is
                // computed from this replaced text, so the signature covers what is sent.
                extension = new String(android.util.Base64.encode(jsonObject.toString().getBytes(), Base64.DEFAULT));
            } catch (JSONException e) {
            }
        }

        // Parsed after the extension step, so a bad paytype string throws only after that work is
        // done.
        int paytype = Integer.parseInt((String) objs[7]);

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "PAY_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&model=%s&agent=%d&channel=%d&orderid=%s&money=%d&extra=%s&paytype=%d&timestamp=%d%s", appid, model, agentid, channelid, orderid, money, extension, paytype, timestamp, s));
        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putString(model);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(orderid);

        par.putNumber(money);
        par.putString(extension);
        par.putNumber(paytype);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(3001, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Requests the 2000 server list. The isoid slot is filled from the SDK manager's device id,
     * and version comes from getReleaseVersion with objs[5] as fallback.
     */
    public void sendSeverList(Object[] objs) {
        LogUtil.info(TAG, "sendSeverList:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);
        int updatetype = Integer.parseInt((String) objs[3]);
        String isoid = NPCSdkManager.getInstance().getDeviceid(activity);

        String version = getReleaseVersion((String) objs[5]);
        String principlec = (String) objs[6];
        int pagsize = Integer.parseInt((String) objs[7]);
        String param7 = (String) objs[8];
        int pagenumber = Integer.parseInt((String) objs[9]);
        String param8 = (String) objs[10];

        // The token is the bare concatenation, with no timestamp and no separators. For example,
        // ids 5, 1, 2, updatetype 0, isoid D, version V, principlec P, param7 Q, page 3, size 20
        // and param8 K hash 5120DVPQ320K. param8 enters only the hash, not the payload.
        String token = MD5Util.MD5(String.format("%d%d%d%d%s%s%s%s%d%s%s", appid, agentid, channelid, updatetype, isoid, version, principlec, param7, pagenumber, pagsize, param8));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putNumber(updatetype);
        par.putString(isoid);

        par.putString(version);
        par.putString(principlec);
        par.putString(param7);
        par.putNumber(pagenumber);
        par.putNumber(pagsize);
        par.putString(token);

        Message message = new Message(2000, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Page fields are read from objs[7] as total pages, objs[8] as page size, objs[9] as page
     * number and objs[10] as page, with param8 at objs[11].
     */
    public void sendSeverPageList(Object[] objs) {
        LogUtil.info(TAG, "sendSeverPageList");
        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);
        int updatetype = Integer.parseInt((String) objs[3]);
        String isoid = NPCSdkManager.getInstance().getDeviceid(activity);

        String version = getReleaseVersion((String) objs[5]);
        String principlec = (String) objs[6];
        int pagsize = Integer.parseInt((String) objs[8]);

        int pagnumber = Integer.parseInt((String) objs[9]);
        int page = Integer.parseInt((String) objs[10]);

        int totalpage = Integer.parseInt((String) objs[7]);
        String param8 = (String) objs[11];
        // Signed in payload order: size, number, page, total, then param8. param8 is hashed but
        // not sent, as in sendSeverList.
        String token = MD5Util.MD5(String.format("%d%d%d%d%s%s%s%d%d%d%s%s", appid, agentid, channelid, updatetype, isoid, version, principlec, pagsize, pagnumber, page, totalpage, param8));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putNumber(updatetype);
        par.putString(isoid);

        par.putString(version);
        par.putString(principlec);
        par.putNumber(pagsize);
        par.putNumber(pagnumber);
        par.putNumber(page);
        par.putNumber(totalpage);
        par.putString(token);

        Message message = new Message(2001, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * The guest id at objs[3] is sent with its own MD5 as idsign, and both values are part of the
     * outer signature.
     */
    public void sendGuestLoginCmd(Object[] objs) {
        LogUtil.info(TAG, "sendGuestLoginCmd:" + Arrays.toString(objs));
        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);

        String tourist = (String) objs[3];
        String touristSign = MD5Util.MD5(tourist);

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&id=%s&idsign=%s&timestamp=%d%s", appid, agentid, channelid, tourist, touristSign, timestamp, s));
        // Logs the signed string without the s suffix, so it can be compared with the server's
        // record.
        LogUtil.info(TAG, String.format("appid=%d&agent=%d&channel=%d&id=%s&idsign=%s&timestamp=%d", appid, agentid, channelid, tourist, touristSign, timestamp));
        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(tourist);
        par.putString(touristSign);
        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(2010, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * type selects the message id, 2013 or 2014 in connect's handler list, and the reply comes
     * back on that same id. The signature labels objs[3] as username and objs[4] as password.
     */
    public void sendLoginRegCmd(Object[] objs, int type) {
        LogUtil.info(TAG, "sendLoginRegCmd: " + type);

        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);
        String account = (String) objs[3];
        String password = (String) objs[4];
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s", appid, agentid, channelid, account, password, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(account);
        par.putString(password);

        par.putNumber(timestamp);
        par.putString(token);

        Message message = new Message(type, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * stop clears manager so that connect's guard passes. ip, port, activity, mode and the parsed
     * server lists are kept across the restart.
     */
    public void restartSocket() {
        stop();
        connect();
    }

    /**
     * objs[3] to objs[6] are id, idsign, extra and type, and the device id is inserted before
     * type. The signature lists extra, deviceid and type in the same order the payload sends them.
     */
    public void sendThirdLoginCmd(Object[] objs) {
        LogUtil.info(TAG, "sendThirdLoginCmd:" + Arrays.toString(objs));

        int appid = Integer.parseInt((String) objs[0]);
        int agentid = Integer.parseInt((String) objs[1]);
        int channelid = Integer.parseInt((String) objs[2]);

        String tourist = (String) objs[3];
        String touristSign = (String) objs[4];
        String param3 = (String) objs[5];
        String param4 = (String) objs[6];
        String param5 = NPCSdkManager.getInstance().getDeviceid(activity);

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String s = "ACCOUNT_SIGN_KEY";
        String token = MD5Util.MD5(String.format("appid=%d&agent=%d&channel=%d&id=%s&idsign=%s&extra=%s&deviceid=%s&type=%s&timestamp=%d%s", appid, agentid, channelid, tourist, touristSign, param3, param5, param4, timestamp, s));

        DataParser par = new DataParser();
        par.putNumber(appid);
        par.putNumber(agentid);
        par.putNumber(channelid);
        par.putString(tourist);
        par.putString(touristSign);

        par.putString(param3);
        par.putString(param5);
        par.putString(param4);
        par.putNumber(timestamp);

        par.putString(token);

        Message message = new Message(2011, par.toArray());
        manager.sendMessage(message);
    }

    /**
     * Reads from the map built by the last good 2000 reply. It returns null when there is no map,
     * when key is null or when the tag is absent.
     */
    public Object[] getServerList(String key) {
        LogUtil.info(TAG, "getServerList: " + key);
        LogUtil.info(TAG, "getServerList:  1:" + serverListData);
        if (serverListData == null) {
            return null;
        }

        if (key == null) {
            return null;
        }

        // The key notices, in any case, returns four slots in fixed order: notice, platformnotice,
        // othernotice, areanotice. Each slot holds only the first value of its tag and stays null
        // when that tag is absent.
        if (key.equalsIgnoreCase("notices")) {
            Object[] values = new Object[4];

            if (serverListData.get("notice") != null)
                values[0] = serverListData.get("notice").get(0);
            if (serverListData.get("platformnotice") != null)
                values[1] = serverListData.get("platformnotice").get(0);
            if (serverListData.get("othernotice") != null)
                values[2] = serverListData.get("othernotice").get(0);
            if (serverListData.get("areanotice") != null)
                values[3] = serverListData.get("areanotice").get(0);

            return values;
        } else {
            // Any other key returns that tag's whole list as an array, which holds either repeated
            // leaf texts or a parent's collected child texts.
            List<String> list = serverListData.get(key);

            if (list == null) {
                return null;
            }

            LogUtil.info(TAG, "getServerList value: " + Arrays.toString(list.toArray()));
            return list.toArray();
        }
    }

    /**
     * Same lookup as getServerList on the 2001 map, without the notices case.
     */
    public Object[] getServerPageLsit(String key) {
        if (serverPageListData == null) {
            return null;
        }

        if (key == null) {
            return null;
        }

        List<String> list = serverPageListData.get(key);
        if (list == null) {
            return null;
        }

        return list.toArray();
    }

    /**
     * Expects the host at objs[0] and the port as a numeric string at objs[1]. Any exception is
     * logged instead of thrown; if parsing the port fails, ip has already been replaced and
     * connect is skipped.
     */
    public void InitializeSocket(Activity ac, Object[] objs) {
        try {
            // Stored for later use by SharedPreferencesUtil and device-id lookups, so it must be
            // set before the 1100 reply or any server-list request.
            activity = ac;

            ip = (String) objs[0];
            port = Integer.parseInt((String) objs[1]);

            //准备好后开始连接socket
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e.getMessage());
        }
    }

    /**
     * Stops the current manager, if any. A second call just resets the fields again.
     */
    public void stop() {
        LogUtil.info(TAG, "gamesocket stop");
        if (manager != null)
            manager.stop();

        connected = false;
        // After this, send methods have no manager to post to until connect runs again.
        manager = null;
    }

    /**
     * Returns a map from tag name to texts for the ret and msg subtrees, or null on null input or
     * any parse error.
     */
    public Map<String, List<String>> parseServerXml(String xmstr) {
        SAXReader saxReader = new SAXReader();
        Map<String, List<String>> retmap = new HashMap<String, List<String>>();
        int layer = 0;

        if (xmstr == null) {
            return null;
        }

        // external entities in the server response are resolved to empty content
        saxReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        try {
            //解析获取的xml字符串
            Element rootnode = saxReader.read(new ByteArrayInputStream(xmstr.getBytes("utf-8"))).getRootElement();
            // ret and msg are each parsed from layer 0 into the same map. If either is missing,
            // parseXmlNode receives null and throws, and the catch returns null.
            parseXmlNode(rootnode.element("ret"), retmap, layer);
            parseXmlNode(rootnode.element("msg"), retmap, layer);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return retmap;
    }

    /**
     * Walks the tree recursively. With layer 0 at ret or msg, a text leaf at layer 0 or 1 is
     * stored under its tag, and a parent below the top collects its children's texts. For example,
     * msg holding notice hi and servers with two s leaves a and b gives notice=[hi], servers=[a,b]
     * and msg=[].
     */
    private String parseXmlNode(Element node, Map<String, List<String>> retmap, int layer) {
        String retstr = "";
        String nodeName = node.getName();
        List<Element> aElements = node.elements();
        if (aElements.size() == 0) {
            // An empty leaf adds nothing and returns an empty string, which a collecting parent
            // still appends.
            if (!node.hasContent()) {
                return retstr;
            } else {
                //规定3层table
                if (layer >= 2)
                    return node.getText();

                // Leaves at layer 0 or 1 are appended under their tag, so two sibling notice
                // leaves give notice=[first, second]. Leaves at layer 2 or deeper return their
                // text to the parent.
                List<String> list = null;
                if (retmap.get(nodeName) != null) {
                    list = retmap.get(nodeName);
                } else {
                    list = new ArrayList<String>();
                }
                list.add(node.getText());
                if (!retmap.containsKey(nodeName))
                    retmap.put(nodeName, list);
            }
        } else {
            Element child = null;
            String next = "";
            List<String> template = new ArrayList<String>();
            // Children are parsed one layer deeper than this node. Incrementing before the loop is
            // what moves the grandchildren of ret or msg to layer 2.
            layer++;
            for (int i = 0; i < aElements.size(); i++) {
                child = aElements.get(i);
                String childName = child.getName();
                next = parseXmlNode(child, retmap, layer);
                // Child results are collected only when this node sits at layer 1 or deeper, so
                // the top nodes ret and msg map to empty lists.
                if (layer > 1) {
                    template.add(next);
                }
            }
            // put replaces any earlier list under the same tag, so a second parent with the same
            // name keeps only its own children.
            retmap.put(nodeName, template);
        }

        return retstr;
    }

    /**
     * Reports the static flag kept by NetBroadcastReceiver. It is independent of connected, which
     * tracks this socket only.
     */
    public boolean netEnable() {
        return NetBroadcastReceiver.netEnable;
    }
}
