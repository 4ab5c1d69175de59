// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
package com.hcaptcha.sdk.tasks;

import com.hcaptcha.sdk.HCaptchaException;

public interface OnFailureListener {
    void onFailure(HCaptchaException exception);
}
