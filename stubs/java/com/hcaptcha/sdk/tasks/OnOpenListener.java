// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
package com.hcaptcha.sdk.tasks;

public interface OnOpenListener {
    void onOpen();
}
