// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
package com.hcaptcha.sdk;

public final class HCaptchaTokenResponse {

    private final String tokenResult;

    HCaptchaTokenResponse(String tokenResult) {
        this.tokenResult = tokenResult;
    }

    public String getTokenResult() {
        return tokenResult;
    }
}
