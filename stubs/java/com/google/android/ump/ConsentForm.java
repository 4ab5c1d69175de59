// Plain stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump),
// which can't be had here. Only the dismissed-listener type the app uses; no form exists.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
