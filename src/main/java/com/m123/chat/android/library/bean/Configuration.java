/*
 * Settings object for ad permissions, offline mode, versioning and a DNS blacklist, with lists of
 * formats and timers kept twice, once for authenticated users and once for guests. The getters
 * that take isAuthenticated pick one list of each pair, so callers never name the guest fields.
 * The instance initializer sets every flag false, the check time to -1 and both nullable
 * references to null, and starts all six lists empty.
 */
package com.m123.chat.android.library.bean;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    /**
     * Each guest list pairs with an authenticated list of the same kind; the getters taking a
     * boolean choose between them.
     */
    private ArrayList<Integer> ITAndRGuestTimerInNbActions;
    private ArrayList<Integer> ITAndRGuestTimerInSec;
    private ArrayList<Integer> ITAndRTimerInNbActions;
    private ArrayList<Integer> ITAndRTimerInSec;
    private ArrayList<String> ITOrRFormat;
    private ArrayList<String> ITOrRGuestFormat;
    private boolean adBannerAllowed;
    private boolean adITAllowed;
    private boolean adNativeAllowed;
    private boolean adRewardedAllowed;
    private boolean adTrackingNotifOnly;
    /**
     * Holds -1 until setCheckStateAfterConnectionTime stores something else.
     */
    private int checkStateAfterConnectionTime;
    /**
     * Unlike the lists, this starts null and stays null unless setDnsBlacklist is called, so
     * readers must handle null.
     */
    private List<String> dnsBlacklist;
    private boolean offlineAllowed;
    private Versioning versioning;

    {
        // Runs before any constructor body, so a new Configuration already has these defaults.
        this.versioning = null;
        this.dnsBlacklist = null;
        this.checkStateAfterConnectionTime = -1;
        this.offlineAllowed = false;

        this.adTrackingNotifOnly = false;
        this.adBannerAllowed = false;
        this.adITAllowed = false;
        this.adNativeAllowed = false;
        this.adRewardedAllowed = false;

        // Starting empty means the list getters return a non-null list unless a setter has stored
        // null.
        this.ITOrRFormat = new ArrayList<>();
        this.ITOrRGuestFormat = new ArrayList<>();
        this.ITAndRTimerInSec = new ArrayList<>();
        this.ITAndRGuestTimerInSec = new ArrayList<>();
        this.ITAndRTimerInNbActions = new ArrayList<>();
        this.ITAndRGuestTimerInNbActions = new ArrayList<>();
    }

    public int getCheckStateAfterConnectionTime() {
        return this.checkStateAfterConnectionTime;
    }

    public List<String> getDnsBlacklist() {
        return this.dnsBlacklist;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that changes it changes this
     * configuration; true returns the authenticated list, false the guest list.
     */
    public ArrayList<Integer> getITAndRTimerInNbActions(boolean isAuthenticated) {
        if (isAuthenticated) return this.ITAndRTimerInNbActions;
        else return this.ITAndRGuestTimerInNbActions;
    }

    /**
     * Same selection rule as getITAndRTimerInNbActions: true gives the authenticated seconds list,
     * false the guest one.
     */
    public ArrayList<Integer> getITAndRTimerInSec(boolean isAuthenticated) {
        if (isAuthenticated) return this.ITAndRTimerInSec;
        else return this.ITAndRGuestTimerInSec;
    }

    public ArrayList<String> getITOrRFormat(boolean isAuthenticated) {
        if (isAuthenticated) return this.ITOrRFormat;
        else return this.ITOrRGuestFormat;
    }

    public Versioning getVersioning() {
        return this.versioning;
    }

    public boolean isAdBannerAllowed() {
        return this.adBannerAllowed;
    }

    public boolean isAdITAllowed() {
        return this.adITAllowed;
    }

    public boolean isAdNativeAllowed() {
        return this.adNativeAllowed;
    }

    public boolean isAdRewardedAllowed() {
        return this.adRewardedAllowed;
    }

    public boolean isAdTrackingNotifOnly() {
        return this.adTrackingNotifOnly;
    }

    public boolean isOfflineAllowed() {
        return this.offlineAllowed;
    }

    public void setAdBannerAllowed(boolean adBannerAllowed) {
        this.adBannerAllowed = adBannerAllowed;
    }

    public void setAdITAllowed(boolean adITAllowed) {
        this.adITAllowed = adITAllowed;
    }

    public void setAdNativeAllowed(boolean adNativeAllowed) {
        this.adNativeAllowed = adNativeAllowed;
    }

    public void setAdRewardedAllowed(boolean adRewardedAllowed) {
        this.adRewardedAllowed = adRewardedAllowed;
    }

    public void setAdTrackingNotifOnly(boolean adTrackingNotifOnly) {
        this.adTrackingNotifOnly = adTrackingNotifOnly;
    }

    public void setCheckStateAfterConnectionTime(int checkStateAfterConnectionTime) {
        this.checkStateAfterConnectionTime = checkStateAfterConnectionTime;
    }

    public void setDnsBlacklist(List<String> dnsBlacklist) {this.dnsBlacklist = dnsBlacklist;}

    /**
     * Keeps the reference it is given, null included, and the matching getter then returns that
     * reference.
     */
    public void setITAndRGuestTimerInNbActions(ArrayList<Integer> guestTimerInNbActions) {
        this.ITAndRGuestTimerInNbActions = guestTimerInNbActions;
    }

    public void setITAndRGuestTimerInSec(ArrayList<Integer> guestTimerInSec) {
        this.ITAndRGuestTimerInSec = guestTimerInSec;
    }

    public void setITAndRTimerInNbActions(ArrayList<Integer> timerInNbActions) {
        this.ITAndRTimerInNbActions = timerInNbActions;
    }

    public void setITAndRTimerInSec(ArrayList<Integer> timerInSec) {
        this.ITAndRTimerInSec = timerInSec;
    }

    public void setITOrRFormat(ArrayList<String> format) {
        this.ITOrRFormat = format;
    }

    public void setITOrRGuestFormat(ArrayList<String> guestFormat) {
        this.ITOrRGuestFormat = guestFormat;
    }

    public void setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
    }

    public void setVersioning(Versioning versionning) {
        this.versioning = versionning;
    }

    /**
     * Lists print through ArrayList.toString and null references print as "null"; the versioning
     * field is labelled "versionning" in the output.
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "ITOrRFormat=" + this.ITOrRFormat +
                ", ITOrRGuestFormat=" + this.ITOrRGuestFormat +
                ", ITAndRTimerInSec=" + this.ITAndRTimerInSec +
                ", ITAndRGuestTimerInSec=" + this.ITAndRGuestTimerInSec +
                ", ITAndRTimerInNbActions=" + this.ITAndRTimerInNbActions +
                ", ITAndRGuestTimerInNbActions=" + this.ITAndRGuestTimerInNbActions +
                ", versionning=" + this.versioning +
                ", dnsBlacklist=" + this.dnsBlacklist +
                ", checkStateAfterConnectionTime=" + this.checkStateAfterConnectionTime +
                ", offlineAllowed=" + this.offlineAllowed +
                ", adTrackingNotifOnly=" + this.adTrackingNotifOnly +
                ", adBannerAllowed=" + this.adBannerAllowed +
                ", adITAllowed=" + this.adITAllowed +
                ", adNativeAllowed=" + this.adNativeAllowed +
                ", adRewardedAllowed=" + this.adRewardedAllowed +
                '}';
    }
}
