package com.dalvavo.andjuist2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
