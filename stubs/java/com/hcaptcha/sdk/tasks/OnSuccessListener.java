// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
package com.hcaptcha.sdk.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
