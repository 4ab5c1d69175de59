/*
 * Mutable bean whose two fields are filled through its setters after the no-argument constructor.
 * toString prints both fields inside brackets.
 */
package com.m123.chat.android.library.bean;

/**
 * The last application version announced by the configuration.
 */
public class Versioning {
    private boolean optionalUpdate;
    private String versionName;

    public Versioning() {
    }

    public String getVersionName() {
        return this.versionName;
    }

    public boolean isOptionalUpdate() {
        return this.optionalUpdate;
    }

    public void setOptionalUpdate(boolean optionalUpdate) {
        this.optionalUpdate = optionalUpdate;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * A null versionName prints as the word null, because string concatenation converts it.
     */
    public String toString() {
        return "Versioning[optionalUpdate =" + this.optionalUpdate + ", versionName =" + this.versionName + "]";
    }
}
