// Stand-in for the account-socket client of the maker's NPC SDK (com.npcfuture.client), outside code that is in
// no registry. A small working replacement with a wire format of its own: each frame is an int32 length, an int32
// message type and the body; DataParser bodies are int32 numbers and strings as an int32 byte count + UTF-8.
package com.npcfuture.client;

public interface IMessageHandler {
    /** true when the message is handled and goes to no further handler */
    boolean process(Message message);

    /** the message types this handler takes */
    int[] getType();
}
