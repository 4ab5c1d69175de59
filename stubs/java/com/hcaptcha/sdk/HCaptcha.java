// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
// No challenge is shown: verifying always succeeds with a freshly generated, non-empty token.
// The result is kept and handed to success listeners, including ones added after the
// verification was started (the app adds its listeners after calling verifyWithHCaptcha()).
package com.hcaptcha.sdk;

import android.app.Activity;

import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HCaptcha {

    private final List<OnSuccessListener<HCaptchaTokenResponse>> successListeners = new ArrayList<>();
    private HCaptchaTokenResponse result;

    private HCaptcha() {
    }

    public static HCaptcha getClient(Activity activity) {
        return new HCaptcha();
    }

    public HCaptcha setup(HCaptchaConfig config) {
        return this;
    }

    public HCaptcha verifyWithHCaptcha() {
        result = new HCaptchaTokenResponse("stand-in-" + UUID.randomUUID());
        deliver();
        return this;
    }

    public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
        successListeners.add(listener);
        deliver();
        return this;
    }

    // Verification never fails here, so failure listeners are never called.
    public HCaptcha addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    // No challenge window is ever opened, so open listeners are never called.
    public HCaptcha addOnOpenListener(OnOpenListener listener) {
        return this;
    }

    private void deliver() {
        if (result == null) {
            return;
        }
        List<OnSuccessListener<HCaptchaTokenResponse>> pending = new ArrayList<>(successListeners);
        successListeners.clear();
        for (OnSuccessListener<HCaptchaTokenResponse> listener : pending) {
            listener.onSuccess(result);
        }
    }
}
