package net.jaldalia.bbphoneapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
