/*
 * Checks the packet codec and GameManager's socket connection against a loopback ServerSocket. It
 * first does a PacketWriter/PacketReader round trip with raw bytes. It then opens a live
 * connection that sends, receives and drops a repeated receive code, and falls back to status -1
 * once the peer closes.
 */
package engine7.game;

import static org.junit.Assert.*;

import engine7.common.ObjVector;
import engine7.engine.GsConfig;
import engine7.engine.detail.ScriptObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Script objects sent and received through GsManager's packet connection, against a local server (issue 6, job 6). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SocketTest {

    /**
     * Polls every 10 ms and fails after 600 tries, bounding each wait at about six seconds.
     */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 600);
            Thread.sleep(10);
        }
    }

    /** cmd, seq, len 0 (not gzipped), then an array body [n, "s"] */
    static byte[] packet(int cmd, int seq, int n, String s) throws Exception {
        // Tag 5 opens an array with a short count, 2 precedes an int and 3 a UTF string, the same
        // layout the sent packet shows.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeByte(5);
        b.writeShort(2);
        b.writeByte(2);
        b.writeInt(n);
        b.writeByte(3);
        b.writeUTF(s);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeInt(cmd);
        a.writeInt(seq);
        // For [9, "ok"] the body is 1+2+1+4+1+2+2 = 13 bytes, so this writes 17.
        a.writeInt(4 + body.size());
        a.writeInt(0);
        a.write(body.toByteArray());
        return all.toByteArray();
    }

    /** Raw bytes (tag 4) that the writer sends are read back, and so is the field after them. */
    @Test
    public void rawBytesReadBackAsWritten() {
        ObjVector items = new ObjVector();
        items.append(new ScriptObj());
        ((ScriptObj) items.get(0)).setObj(new byte[] {1, 2, 3});
        items.append(new ScriptObj(7));
        engine7.network.PacketWriter w = new engine7.network.PacketWriter(64);
        w.writeObject(new ScriptObj(items));
        byte[] bytes = new byte[w.size()];
        w.copyTo(bytes, 0);
        engine7.network.PacketReader r = new engine7.network.PacketReader(64);
        r.load(bytes, 0, bytes.length);
        ScriptObj got = new ScriptObj();
        r.readObject(got);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) ((ScriptObj) got.getAry().get(0)).getObj());
        // Reading 7 after the bytes shows the raw field consumed exactly its own length.
        assertEquals(7, ((ScriptObj) got.getAry().get(1)).getNum());
    }

    @Test
    public void sendReceiveKeepAliveAndClose() throws Exception {
        GameManager gm = Booted.boot();
        // Port 0 takes a free loopback port, and a backlog of 1 suffices for the single client.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // -1 is the status before a connection and again after it drops, while 1 means connected.
        assertEquals(-1, gm.getStatus());
        server.setSoTimeout(5000);
        gm.connect("127.0.0.1", server.getLocalPort(), 8000, 1000);
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        until(() -> gm.getStatus() == 1);
        DataInputStream in = new DataInputStream(peer.getInputStream());

        ObjVector items = new ObjVector();
        items.append(new ScriptObj(12));
        items.append(new ScriptObj("hi"));
        assertTrue(gm.sendPacket(7, 3, 1, new ScriptObj(items)));
        assertEquals(7, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(13, in.readInt());   // 5, short 2, 2 + int, 3 + UTF "hi"
        assertEquals(5, in.readByte());
        // Skipping the rest of the 13-byte body leaves the stream at whatever the client writes
        // next, which is read at the end.
        in.readFully(new byte[12]);

        ScriptObj got = new ScriptObj();
        gm.receivePacket(got);
        assertEquals("", got.getStr());   // nothing queued yet
        // Resetting lastReceCode lets the first packet with receive code 4 through, and a repeat
        // of it is dropped.
        GsConfig.setNumber("lastReceCode", 0);
        peer.getOutputStream().write(new byte[12]);   // a keep-alive header from the server
        peer.getOutputStream().write(packet(4, 3, 9, "ok"));
        // A delivered packet turns got into an array of type 5, whose elements 2 and 3 hold the
        // body's number and string.
        until(() -> { gm.receivePacket(got); return got.type() == 5; });
        ObjVector ary = got.getAry();
        assertEquals(3, ((ScriptObj) ary.get(0)).getNum());   // message id
        assertEquals(9, ((ScriptObj) ary.get(2)).getNum());
        assertEquals("ok", ((ScriptObj) ary.get(3)).getStr());
        peer.getOutputStream().write(packet(4, 5, 1, "dup"));   // receive code 4 again: dropped
        // Command 0 escapes the repeat check, so next gets id 6, since the packet with id 5 never
        // arrives.
        peer.getOutputStream().write(packet(0, 6, 2, "unchecked"));
        ScriptObj next = new ScriptObj();
        until(() -> { gm.receivePacket(next); return next.type() == 5; });
        assertEquals(6, ((ScriptObj) next.getAry().get(0)).getNum());

        assertEquals(0, in.readInt() | in.readInt() | in.readInt() | in.readInt());   // client keep-alive
        peer.close();
        server.close();
        // Once the peer is gone, sendPacket returns false and receivePacket leaves type 0.
        until(() -> gm.getStatus() == -1);
        assertFalse(gm.sendPacket(1, 1, 0, new ScriptObj()));
        gm.receivePacket(got);
        assertEquals(0, got.type());
    }
}
