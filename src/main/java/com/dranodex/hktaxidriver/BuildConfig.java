package com.dranodex.hktaxidriver;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
