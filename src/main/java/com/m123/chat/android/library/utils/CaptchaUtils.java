/*
 * Runs an hCaptcha challenge and reports the outcome to the caller's Handler as a Message whose
 * arg1 is the caller's tag and whose obj is a Boolean. resolveCaptcha reads the site key from
 * manifest metadata. When no key is set, it reports true at once. Otherwise it shows the
 * challenge, and on success captchaValidation checks the token through the Manager on a new thread
 * and posts the result. On failure only a log line is written and no message is sent.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hcaptcha.sdk.HCaptcha;
import com.hcaptcha.sdk.HCaptchaConfig;
import com.hcaptcha.sdk.HCaptchaException;
import com.hcaptcha.sdk.HCaptchaSize;
import com.hcaptcha.sdk.HCaptchaTheme;
import com.hcaptcha.sdk.HCaptchaTokenResponse;
import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import timber.log.Timber;

public class CaptchaUtils {

    /**
     * Manifest meta-data name the site key is read from; an empty or absent value disables the
     * challenge.
     */
    public static final String METADATA_HCAPTCHA_SITE_KEY_NAME = "com.hcaptcha.sdk.site-key";

    /**
     * Runs the Manager check on its own thread so the blocking call stays off the caller's thread;
     * the Handler then delivers the Boolean on its own looper.
     */
    private static void captchaValidation(String jwt, Handler handler, int handlerArg) {
        new Thread(() -> {
        Manager businessManager = ChatApplication.getInstance().getManager();
        boolean isValid ;
        isValid = businessManager.captchaValidation(jwt);
        Message message = new Message();
        message.arg1 = handlerArg;
        message.obj = isValid;
        handler.sendMessage(message);
        }).start();
    }

    public static void resolveCaptcha(Activity activity, Handler handler, int handlerArg) {
        String hCaptchaSiteKey = com.m123.chat.android.library.utils.AndroidUtils.getMetaDataValue(activity, METADATA_HCAPTCHA_SITE_KEY_NAME);

        // isEmpty treats both null and "" as no key, so either one sends true without showing a
        // challenge.
        if (TextUtils.isEmpty(hCaptchaSiteKey)) {
            // no site key configured: captcha is considered passed
            Message message = new Message();
            message.arg1 = handlerArg;
            message.obj = true;
            handler.sendMessage(message);
        } else {
            HCaptcha hCaptcha = HCaptcha.getClient(activity);
            hCaptcha.setup(
                            HCaptchaConfig.builder()
                                    .siteKey(hCaptchaSiteKey)
                                    .size(HCaptchaSize.COMPACT)
                                    .theme(HCaptchaTheme.LIGHT)
                                    .diagnosticLog(true)
                                    .build()
                    )
                    .verifyWithHCaptcha();

            hCaptcha.addOnSuccessListener(new OnSuccessListener<HCaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(HCaptchaTokenResponse response) {
                            // The token goes to the server-side check rather than being taken as
                            // proof, so obj carries the Manager's verdict, not just the
                            // challenge's success.
                            captchaValidation(response.getTokenResult(), handler, handlerArg);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(HCaptchaException e) {
                            // No message reaches the handler on this path, so a caller waiting on
                            // handlerArg gets nothing after a failed or closed challenge.
                            Timber.d("hCaptcha failed: " + e.getMessage() + "(" + e.getStatusCode() + ")");
                        }
                    })
                    .addOnOpenListener(new OnOpenListener() {
                        @Override
                        public void onOpen() {}
                    });

        }
    }

}
