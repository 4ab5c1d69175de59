/*
 * Reads device details from the application context and platform statics: system version,
 * language, device id, model, network type, screen density and size, and ringer mode. The class
 * keeps no state, and each method stands alone. Methods that need a system service fetch it from
 * ChatApplication.getContext() and give a fallback value when the service is null. Screen values
 * all come from getDisplayMetrics.
 */
package com.m123.chat.android.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.Locale;

/**
 * Information about the device, read from the application context.
 */
public class MobileUtils {

    /**
     * Gives, for example, "13 (API 33)".
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The lowercase language code of the default locale, for example "fr", without the country.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The ANDROID_ID of the device, or an empty string when it cannot be read.
     */
    @SuppressLint("HardwareIds")
    public static String getMobileIdentifier() {
        // Settings.Secure.getString can return null, and the next line turns that into an empty
        // string.
        String mobileIdentifier = Settings.Secure.getString(ChatApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return mobileIdentifier != null ? mobileIdentifier : "";
    }

    public static String getModelInformations() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "MOBILE" for another mobile type, "OTHER" for any other
     * network, or "NONE" when there is no active network.
     */
    public static String getNetworkClass() {
        // A null ConnectivityManager gives a null NetworkInfo, which is reported as "NONE".
        ConnectivityManager connectivityManager = (ConnectivityManager) ChatApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A network that exists but is not connected, such as one still connecting, also counts as
        // "NONE".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Mobile subtypes are grouped by generation; anything not listed, NETWORK_TYPE_UNKNOWN
        // included, falls to "MOBILE".
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, which is calls over Wi-Fi, is counted with LTE as "4G".
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "MOBILE";
            }
        }
        // Reached for connected types other than Wi-Fi and mobile, for example TYPE_ETHERNET.
        return "OTHER";
    }

    /**
     * The scale factor from dp to px, 1.0 at 160 dpi; for example 2.75 at 440 dpi.
     */
    public static float getScreenDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * The density bucket of the screen: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi.
     */
    public static String getScreenDensityName() {
        int densityDpi = getDisplayMetrics().densityDpi;
        // Each bound is inclusive. For example, 420 dpi is above XHIGH (320) and not above XXHIGH
        // (480), so it gives "xxhdpi". DENSITY_TV (213) gives "hdpi".
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        } else {
            // Covers every density above 480 dpi, for example 560 or 640.
            return "xxxhdpi";
        }
    }

    /**
     * "width x height" in pixels, for example "1080x2340".
     */
    public static String getScreenSizeInPx() {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        // The metrics follow the current orientation, so width and height swap when the device is
        // rotated.
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    public static boolean isRingerModeSilent() {
        AudioManager audioManager = (AudioManager) ChatApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // A null AudioManager counts as not silent, and so does vibrate mode.
        return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    private static DisplayMetrics getDisplayMetrics() {
        return ChatApplication.getInstance().getResources().getDisplayMetrics();
    }

}
