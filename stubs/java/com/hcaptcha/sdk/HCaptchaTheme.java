// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
package com.hcaptcha.sdk;

public enum HCaptchaTheme {
    LIGHT
}
