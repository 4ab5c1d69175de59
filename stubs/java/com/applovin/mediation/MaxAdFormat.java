// Plain stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here.
// Only the format the app names (MREC) and its label.
package com.applovin.mediation;

public final class MaxAdFormat {

    public static final MaxAdFormat MREC = new MaxAdFormat("MREC");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
