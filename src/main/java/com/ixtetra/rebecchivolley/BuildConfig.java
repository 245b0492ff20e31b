package com.ixtetra.rebecchivolley;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
