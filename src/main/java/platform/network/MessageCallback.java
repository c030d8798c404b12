package platform.network;

/**
 * The answer to a message sent through MessageManager.waitMessage: the message type, the result
 * code (200 success, -20 socket closed) and the reply's data.
 */
public interface MessageCallback {
    void operate(int event, int resultCode, Object data);
}
