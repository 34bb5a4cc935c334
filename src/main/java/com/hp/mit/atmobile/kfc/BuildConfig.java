package com.hp.mit.atmobile.kfc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
