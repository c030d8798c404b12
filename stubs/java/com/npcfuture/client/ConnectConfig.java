// Stand-in for the account-socket client of the maker's NPC SDK (com.npcfuture.client), outside code that is in
// no registry. A small working replacement with a wire format of its own: each frame is an int32 length, an int32
// message type and the body; DataParser bodies are int32 numbers and strings as an int32 byte count + UTF-8.
package com.npcfuture.client;

public class ConnectConfig {
    public final String host;
    public final int port;
    /** milliseconds: connect timeout, wait before reconnecting (the read timeout is not used: this stand-in has no heartbeat and reads without limit) */
    public final int connectTimeout, reconnectInterval;

    public ConnectConfig(String host, int port, int connectTimeout, int readTimeout, int reconnectInterval) {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.reconnectInterval = reconnectInterval;
    }
}
