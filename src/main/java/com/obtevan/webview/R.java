package com.obtevan.webview;

public final class R {
    private R() {}
}
