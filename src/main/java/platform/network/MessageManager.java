package platform.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages of the account socket: waitMessage sends through the GameSocket command of the type and
 * keeps the callback until the reply of that type arrives (receiveMessage). One callback waits per
 * type; a new wait replaces it.
 */
public class MessageManager {
    private static MessageManager instance;
    private final Map<Integer, MessageCallback> callbacks = new HashMap<Integer, MessageCallback>();

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            MessageManager manager = new MessageManager();
            GameSocket.getInstance().setMessageManager(manager);
            instance = manager;
        }
        return instance;
    }

    /**
     * Types without a command (2 sdk config, 3 init, 10 CA stop) arrive unasked: the callback only
     * waits for them.
     */
    public void waitMessage(int type, Object[] args, MessageCallback callback) {
        synchronized (callbacks) {
            callbacks.put(type, callback);
        }
        GameSocket socket = GameSocket.getInstance();
        switch (type) {
            case 1100: socket.sendInitCmd(args); break;
            case 2000: socket.sendSeverList(args); break;
            case 2001: socket.sendSeverPageList(args); break;
            case 2010: socket.sendGuestLoginCmd(args); break;
            case 2011: socket.sendThirdLoginCmd(args); break;
            case 2012: socket.sendCodeLoginCmd(args); break;
            case 2013:
            case 2014: socket.sendLoginRegCmd(args, type); break;
            case 2015: socket.sendLoginPassportCmd(args); break;
            case 2016: socket.sendLoginEmailCmd(args); break;
            case 2020: socket.sendPhoneBindCmd(args); break;
            case 2021: socket.sendPhoneModPwd(args); break;
            case 2022: socket.sendRealNameAuth(args); break;
            case 2023: socket.sendEmailBind(args); break;
            case 2024: socket.sendEmailModPwd(args); break;
            case 3000: socket.sendPreOrderCmd(args); break;
            case 3001: socket.sendThirdOrderCmd(args); break;
            case 3002: socket.sendVerifyOrderCmd(args); break;
            case 4000: socket.sendReqCodeCmd(args); break;
            case 4001: socket.sendVerifyCodeCmd(args); break;
            case 5000: socket.sendReqEmailCode(args); break;
            case 5001: socket.sendVerifyEmailCodeCmd(args); break;
        }
    }

    /**
     * data is the reply's text, or for type 3 the init fields.
     */
    public void receiveMessage(int type, int code, Object data) {
        MessageCallback callback;
        synchronized (callbacks) {
            callback = callbacks.remove(type);
        }
        if (callback != null) {
            callback.operate(type, code, data);
        }
    }

    /**
     * Every waiting callback gets -20.
     */
    public void socketClosed() {
        Map<Integer, MessageCallback> waiting;
        synchronized (callbacks) {
            waiting = new HashMap<Integer, MessageCallback>(callbacks);
            callbacks.clear();
        }
        for (Map.Entry<Integer, MessageCallback> e : waiting.entrySet()) {
            e.getValue().operate(e.getKey(), -20, "socket closed");
        }
    }

    public void restatSocket() {
        GameSocket.getInstance().restartSocket();
    }
}
