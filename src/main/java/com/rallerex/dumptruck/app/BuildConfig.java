package com.rallerex.dumptruck.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
