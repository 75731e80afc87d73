package com.example.oldmanphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
