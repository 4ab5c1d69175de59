// Plain stand-in for the SafeDK SDK (com.safedk), which can't be had here.
// Only the member the app calls; it does nothing.
package com.safedk.android.internal;

import android.content.Context;

public final class DexBridge {

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
    }
}
