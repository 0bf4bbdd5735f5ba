package com.brimedex.medisplay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
