/*
 * Sends cached ad-tracking records to the server and clears the cache. pushFile locates
 * TrackAd.txt in the app's external cache directory when external storage is mounted, otherwise in
 * the internal cache directory. It moves the content into a temp file and deletes the original, so
 * records written afterwards start a fresh file. Each line of the temp file is then handed to
 * setAdsTracking, which calls the manager's setAdTracking on its own background thread, before the
 * temp file is emptied and deleted.
 */
package com.m123.chat.android.library.utils;

import android.os.Environment;

import com.m123.chat.android.library.application.ChatApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;

import timber.log.Timber;

public class AdsTrackingUtils
{
    private static final String TRACKING_ADS_FILE_SEPARATOR = "|";
    private static final String TRACKING_AD_FILE_SEPARATOR = ";";
    private static final String TRACKING_AD_TEMP_FILE_NAME = "TrackAd_temp.txt";
    private static final String TRACKING_AD_FILE_NAME = "TrackAd.txt";

    private static final String TRACKING_AD_FILE_FORMAT = "f=";

    private static final String TRACKING_AD_FILE_DEEPLINK_NAME = "n=";
    private static final String TRACKING_AD_FILE_VALUE = "v=";
    private static final String TRACKING_AD_FILE_CURRENCY = "c=";
    private static final String TRACKING_AD_FILE_PRECISION_TYPE = "p=";
    private static final String TRACKING_AD_FILE_DATE = "d=";

    private static final String TRACKING_AD_FILE_USER_ID = "u=";
    private static final String TRACKING_AD_FILE_SESSION_ID = "s=";
    private static final String TRACKING_AD_FILE_ORIGIN = "o=";

    /**
     * The default origin has the same value as AD_ORIGIN_OPEN.
     */
    public static final String AD_ORIGIN_DEFAULT = "open";
    public static final String AD_ORIGIN_OPEN = "open";
    public static final String AD_ORIGIN_NOTIF = "notif";

    private static final SimpleDateFormat FORMATER = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    /**
     * Resolves a name inside the app-specific external cache directory; pushFile uses it only when
     * external storage is mounted.
     */
    public static File getAppSpecificExternalFile(String filename) {
        return new File(ChatApplication.getContext().getExternalCacheDir(), filename);
    }

    /**
     * Fallback location inside the internal cache directory, used when external storage is not
     * mounted.
     */
    public static File getAppSpecificInternalFile(String filename) {
        return new File(ChatApplication.getContext().getCacheDir(), filename);
    }

    /**
     * If there are cached data in the file, copy it to a temp one, then send each line of the temp file
     * for tracking and finally delete the temp file.
     * I/O errors are not raised, a Timber error is logged instead.
     */
    public static void pushFile() {
        File file;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = getAppSpecificExternalFile(TRACKING_AD_FILE_NAME);
        } else {
            file = getAppSpecificInternalFile(TRACKING_AD_FILE_NAME);
        }

        // Check if file exist and is not empty
        if(! file.exists())  {
            // A missing file means nothing is cached; an existing but empty file is also skipped
            // by the length check below.
            return;
        }

        if(file.length() > 0) {
            /* Copy the content of the original file to the temp file */
            File tempFile;
            // The same storage check picks the temp file's directory, so it normally sits next to
            // the original.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                tempFile = getAppSpecificExternalFile(TRACKING_AD_TEMP_FILE_NAME);
            } else {
                tempFile = getAppSpecificInternalFile(TRACKING_AD_TEMP_FILE_NAME);
            }

            try {
                // createNewFile does not truncate an existing temp file; the FileOutputStream
                // opened below does.
                tempFile.createNewFile();
            } catch (IOException e) {
                Timber.e("pushFile(): error while creation of the original file " + e);
            }

            // If the temp file could not be created, nothing is sent and the original file is kept
            // for a later call.
            if(tempFile.exists()) {
                FileInputStream in = null;
                FileOutputStream out = null;

                try {
                    in = new FileInputStream(file);
                    out = new FileOutputStream(tempFile);

                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks; a 2500-byte file is read as 1024, 1024 and 452
                    // bytes, and the loop stops when read returns -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // The original is deleted only after the whole copy finishes without an
                    // IOException, so a failed copy leaves its records in place.
                    file.delete();
                } catch (IOException e) {
                    Timber.e("pushFile(): error while copying the original file to the temp file " + e);
                } finally {
                    // close streams
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Timber.e("pushFile(): error while closing the streams " + e);
                    }
                }

                /* Read the temp file line by line and send each line for tracking */
                try {
                    BufferedReader br = new BufferedReader(new FileReader(tempFile));
                    String line;
                    // Each line is passed on unchanged as one tracking record.
                    while ((line = br.readLine()) != null) {
                        setAdsTracking(line);
                    }
                    br.close();

                    // Clean up the temp file
                    new FileOutputStream(tempFile).close();
                } catch (IOException e) {
                    Timber.e("pushFile(): error reading the temp file: " + e);
                }

                // delete tempFile
                tempFile.delete();
            }
        }
    }

    private static void setAdsTracking(String line) {
        // Each record gets its own thread, so pushFile can return before the sends finish and
        // records may reach the server in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatApplication.getInstance().getManager().setAdTracking(line);
                } catch (Exception e) {
                    // Failures are only logged; the record is not written back to the cache file.
                    Timber.e("error on setAdsTracking(): " + e.getMessage());
                }
            }
        }).start();
    }
}
