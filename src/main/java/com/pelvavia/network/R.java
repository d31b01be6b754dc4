package com.pelvavia.network;

public final class R {
    private R() {
    }
}
