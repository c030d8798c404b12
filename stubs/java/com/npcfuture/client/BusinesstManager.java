// Stand-in for the account-socket client of the maker's NPC SDK (com.npcfuture.client), outside code that is in
// no registry. A small working replacement with a wire format of its own: each frame is an int32 length, an int32
// message type and the body; DataParser bodies are int32 numbers and strings as an int32 byte count + UTF-8.
package com.npcfuture.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Keeps one TCP connection to the configured host (reconnecting after reconnectInterval until
 * stop), sends framed messages and hands each received one to the handlers of its type, in list
 * order, until one returns true. Events: CONNECTED, then CONNECT_RECONNECTED on every later
 * connection, CONNECT_CLOSED when a connection ends without stop, and for a message sent while unconnected, which is not sent.
 */
public class BusinesstManager {
    private final ConnectConfig config;
    private final List<IMessageHandler> handlers;
    private final ISocketEventListener listener;
    private volatile boolean stopped;
    private volatile Socket socket;
    private DataOutputStream out;

    public BusinesstManager(ConnectConfig config, List<IMessageHandler> handlers, ISocketEventListener listener) {
        this.config = config;
        this.handlers = handlers;
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(this::run, "BusinesstManager");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        closeSocket();
    }

    public void sendMessage(Message message) {
        synchronized (this) {
            if (out == null) {
                listener.onEvents(ISocketEventListener.a.CONNECT_CLOSED);
                return;
            }
            try {
                out.writeInt(4 + message.getContent().length);
                out.writeInt(message.getType());
                out.write(message.getContent());
                out.flush();
            } catch (IOException e) {
                closeSocket();
            }
        }
    }

    private void run() {
        boolean first = true;
        while (!stopped) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(config.host, config.port), config.connectTimeout);
                DataInputStream in = new DataInputStream(s.getInputStream());
                synchronized (this) {
                    socket = s;
                    out = new DataOutputStream(s.getOutputStream());
                }
                if (stopped) {
                    closeSocket();
                    return;
                }
                listener.onEvents(first ? ISocketEventListener.a.CONNECTED : ISocketEventListener.a.CONNECT_RECONNECTED);
                first = false;
                try {
                    while (true) {
                        byte[] body = new byte[in.readInt() - 4];
                        int type = in.readInt();
                        in.readFully(body);
                        dispatch(new Message(type, body));
                    }
                } catch (IOException e) {
                    closeSocket();
                    if (!stopped) {
                        listener.onEvents(ISocketEventListener.a.CONNECT_CLOSED);
                    }
                }
            } catch (IOException e) {
                // no connection: try again after the interval
            }
            if (!stopped) {
                try {
                    Thread.sleep(config.reconnectInterval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void dispatch(Message message) {
        for (IMessageHandler handler : handlers) {
            for (int type : handler.getType()) {
                if (type == message.getType() && handler.process(message)) {
                    return;
                }
            }
        }
    }

    private synchronized void closeSocket() {
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
