package platform.network;

import android.content.Context;

import com.npcfuture.client.DataParser;
import com.zenravio.sdk.moudles.CAConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' own account server on 127.0.0.1 at the port of the setting socket_port, in the frames
 * of the socket client stand-in: it keeps each request's body, answers a type with the fields set by
 * reply (Integer → number, String → string), sends unasked ones by push, and closes the connection on
 * a type set by dropOn.
 */
public class AccountServer {
    final ServerSocket server;
    final Map<Integer, Object[]> replies = new ConcurrentHashMap<>();
    final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
    volatile int dropType;
    volatile DataOutputStream out;
    public volatile int connections;

    public AccountServer() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        server = new ServerSocket(Integer.parseInt(CAConstants.getString(app, "socket_port", "string")), 5, InetAddress.getLoopbackAddress());
        reply(3, "appkey", "uuid", "127.0.0.1", 1, 2, "none");
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    public void reply(int type, Object... fields) {
        replies.put(type, fields);
    }

    public void push(int type, Object... fields) throws IOException {
        send(out, type, fields);
    }

    public void dropOn(int type) {
        dropType = type;
    }

    /** The next request of that type (earlier ones of other types are skipped). */
    public DataParser request(int type) throws InterruptedException {
        for (Object[] r; (r = requests.poll(5, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) r[0] == type) return new DataParser((byte[]) r[1]);
        }
        throw new AssertionError("no request " + type);
    }

    public void close() throws IOException {
        server.close();
    }

    private static void send(DataOutputStream out, int type, Object[] fields) throws IOException {
        DataParser p = new DataParser();
        for (Object f : fields) {
            if (f instanceof Integer) p.putNumber((Integer) f); else p.putString((String) f);
        }
        byte[] b = p.toArray();
        synchronized (out) {
            out.writeInt(4 + b.length);
            out.writeInt(type);
            out.write(b);
            out.flush();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                connections++;
                DataInputStream in = new DataInputStream(client.getInputStream());
                out = new DataOutputStream(client.getOutputStream());
                while (true) {
                    byte[] body = new byte[in.readInt() - 4];
                    int type = in.readInt();
                    in.readFully(body);
                    requests.add(new Object[]{type, body});
                    if (type == dropType) break;
                    Object[] fields = replies.get(type);
                    if (fields != null) send(out, type, fields);
                }
            } catch (IOException e) {
                // client gone: wait for the next one
            }
        }
    }
}
