package com.m123.chat.android.library.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads values declared as {@code <meta-data>} of the application in the manifest.
 */
public class AndroidUtils {

    /**
     * Returns the value of the application meta-data entry, or null when the entry is absent or
     * cannot be read. A value given as a literal number is returned as its text.
     */
    public static String getMetaDataValue(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                Object object = metaData.get(key);
                if (object != null) {
                    value = String.valueOf(object);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            value = null;
        }
        return value;
    }

}
