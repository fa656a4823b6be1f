package com.zennolor.codecconverter;

public final class R {
    private R() {}
}
