package com.zenravio.sdk.protocol;

/**
 * Told when the user agrees to the user agreement and privacy policy.
 */
public interface IProtocolListener {
    void onAgreed();
}
