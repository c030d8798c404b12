package com.zenravio.kb.res;

public final class R {
    private R() {}
}
