// Plain stand-in for Meta's Audience Network SDK (com.facebook.ads), which can't be had here.
// Only the member the app calls; it stores the data processing options it is given.
package com.facebook.ads;

public final class AdSettings {

    private static String[] dataProcessingOptions;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? null : options.clone();
    }
}
