// Stand-in for the account-socket client of the maker's NPC SDK (com.npcfuture.client), outside code that is in
// no registry. A small working replacement with a wire format of its own: each frame is an int32 length, an int32
// message type and the body; DataParser bodies are int32 numbers and strings as an int32 byte count + UTF-8.
package com.npcfuture.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A body writer (DataParser()) or a sequential body reader (DataParser(byte[])). */
public class DataParser {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public DataParser() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public DataParser(byte[] content) {
        in = new DataInputStream(new ByteArrayInputStream(content));
    }

    public void putNumber(int n) {
        try {
            out.writeInt(n);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void putString(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        putNumber(b.length);
        bytes.write(b, 0, b.length);
    }

    public byte[] toArray() {
        return bytes.toByteArray();
    }

    public int getNumber() {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString() {
        try {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
