package com.alteza.barcodeclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
