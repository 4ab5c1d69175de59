// Plain stand-in for the SafeDK SDK (com.safedk), which can't be had here.
// Only the member the app calls; it records nothing.
package com.safedk.android.utils;

public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
    }
}
