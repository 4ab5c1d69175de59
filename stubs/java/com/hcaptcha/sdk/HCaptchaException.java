// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
// The stand-in client never fails, so nothing in it creates one of these.
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {

    private final int statusCode;

    public HCaptchaException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
