package com.ixtefen.untiy.vodka;

public final class R {
    private R() {}
}
