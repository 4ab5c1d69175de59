package com.m123.chat.android.library.application;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes the application preferences. Every instance works on the same
 * SharedPreferences file, so short-lived instances see each other's changes.
 */
public class AppPreferences {
    private static final String PREFERENCES_FILE_NAME = "ChatPreferences";

    private static final String PREFS_FREE_ACCESS_LOGIN = "PREFS_FREE_ACCESS_LOGIN";
    private static final String PREFS_FREE_ACCESS_GENDER = "PREFS_FREE_ACCESS_GENDER";
    private static final String PREFS_FREE_ACCESS_BIRTHDATE = "PREFS_FREE_ACCESS_BIRTHDATE";
    private static final String PREFS_FREE_ACCESS_COUNTRY = "PREFS_FREE_ACCESS_COUNTRY";
    private static final String PREFS_FREE_ACCESS_DPT = "PREFS_FREE_ACCESS_DPT";
    private static final String PREFS_FREE_ACCESS_LASTLOGIN = "PREFS_FREE_ACCESS_LASTLOGIN";

    private final SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes the key.
     */
    public void clearPrefs(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * Removes every key written by setFreeAccessPrefs, so the last login no longer counts as a
     * free access.
     */
    public void clearFreeAccessPrefs() {
        sharedPreferences.edit()
                .remove(PREFS_FREE_ACCESS_LOGIN)
                .remove(PREFS_FREE_ACCESS_GENDER)
                .remove(PREFS_FREE_ACCESS_BIRTHDATE)
                .remove(PREFS_FREE_ACCESS_COUNTRY)
                .remove(PREFS_FREE_ACCESS_DPT)
                .remove(PREFS_FREE_ACCESS_LASTLOGIN)
                .apply();
    }

    /**
     * false when the key is absent.
     */
    public boolean getBooleanPrefs(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * 0 when the key is absent.
     */
    public int getIntPrefs(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * 0 when the key is absent.
     */
    public long getLongPrefs(String key) {
        return sharedPreferences.getLong(key, 0);
    }

    /**
     * null when the key is absent.
     */
    public String getStringPrefs(String key) {
        return sharedPreferences.getString(key, null);
    }

    public void setBooleanPrefs(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores what Manager.visitorConnectToLive reads to reconnect a free access visitor, with
     * auto-login on, as a member's login saves it. The birth date is written as yyyyMMdd.
     */
    public void setFreeAccessPrefs(String nickname, int gender, Date birthDate, String countryIso3, String departmentCode) {
        sharedPreferences.edit()
                .putString(PREFS_FREE_ACCESS_LOGIN, nickname)
                .putInt(PREFS_FREE_ACCESS_GENDER, gender)
                .putString(PREFS_FREE_ACCESS_BIRTHDATE, new SimpleDateFormat("yyyyMMdd").format(birthDate))
                .putString(PREFS_FREE_ACCESS_COUNTRY, countryIso3)
                .putString(PREFS_FREE_ACCESS_DPT, departmentCode)
                .putBoolean(PREFS_FREE_ACCESS_LASTLOGIN, true)
                .putBoolean("PREFERENCES_AUTO_LOGIN", true)
                .apply();
    }

    public void setIntPrefs(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setLongPrefs(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public void setStringPrefs(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
