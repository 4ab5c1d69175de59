/*
 * Mutable set of user-search criteria with defaults set in the instance initializer: max 40, ages
 * 18 to 99, online only, distance 0 to 0, and -1 for gender, serviceType and datingType. The
 * setters store values without checks, so for example ageMin 50 with ageMax 30 is kept as given.
 * toString lists every field on one line.
 */
package com.m123.chat.android.library.bean;

public class CriteriaUser {
    private int ageMax;
    private int ageMin;
    private String countryISO3;
    /**
     * Boxed, as is serviceType, so a setter can store null even though the default is -1; callers
     * that unbox must allow for null.
     */
    private Integer datingType;
    private int distanceMax;
    private int distanceMin;
    private int gender;
    private boolean hasProfilePicture;
    private boolean hasPublicAlbum;
    private String keywords;
    /**
     * Defaults to 40 and is otherwise only what setMax stores.
     */
    private int max;
    private String nickname;
    private boolean onlyOnline;
    private boolean onlyVip;
    private Integer serviceType;
    private String subdivisions;

    {
        // These defaults apply to every new instance before any constructor body runs.
        this.max = 40;
        this.gender = -1;
        this.serviceType = -1;
        this.datingType = -1;
        this.ageMin = 18;
        this.ageMax = 99;
        this.hasProfilePicture = false;
        this.hasPublicAlbum = false;
        this.nickname = null;
        this.keywords = null;
        this.countryISO3 = null;
        this.subdivisions = null;
        // Starts true, so a default instance asks for online users only until
        // setOnlyOnline(false).
        this.onlyOnline = true;
        this.onlyVip = false;
        // Both distance bounds start at 0.
        this.distanceMin = 0;
        this.distanceMax = 0;
    }

    public int getAgeMax() {
        return this.ageMax;
    }

    public int getAgeMin() {
        return this.ageMin;
    }

    public String getCountryISO3() {
        return this.countryISO3;
    }

    public Integer getDatingType() {
        return this.datingType;
    }

    public int getDistanceMax() {
        return this.distanceMax;
    }

    public int getDistanceMin() {
        return this.distanceMin;
    }

    public int getGender() {
        return this.gender;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public int getMax() {
        return this.max;
    }

    public String getNickname() {
        return this.nickname;
    }

    public Integer getServiceType() {
        return this.serviceType;
    }

    public String getSubdivisions() {
        return this.subdivisions;
    }

    public boolean isHasProfilePicture() {
        return this.hasProfilePicture;
    }

    public boolean isHasPublicAlbum() {
        return this.hasPublicAlbum;
    }

    public boolean isOnlyOnline() {
        return this.onlyOnline;
    }

    public boolean isOnlyVip() {
        return this.onlyVip;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public void setCountryISO3(String countryISO3) {
        this.countryISO3 = countryISO3;
    }

    public void setDatingType(Integer datingType) {
        this.datingType = datingType;
    }

    public void setDistanceMax(int distanceMax) {
        this.distanceMax = distanceMax;
    }

    public void setDistanceMin(int distanceMin) {
        this.distanceMin = distanceMin;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHasProfilePicture(boolean hasProfilePicture) {
        this.hasProfilePicture = hasProfilePicture;
    }

    public void setHasPublicAlbum(boolean hasPublicAlbum) {
        this.hasPublicAlbum = hasPublicAlbum;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOnlyOnline(boolean onlyOnline) {
        this.onlyOnline = onlyOnline;
    }

    public void setOnlyVip(boolean onlyVip) {
        this.onlyVip = onlyVip;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public void setSubdivisions(String subdivisions) {
        this.subdivisions = subdivisions;
    }

    /**
     * Overrides Object.toString without the annotation. On a default instance the output begins
     * "max=40, gender=-1,serviceType=-1,datingType=-1, ageMin=18, ageMax=99": some separators have
     * no space after the comma.
     */
    public String toString() {
        return "max=" + this.max + ", gender=" + this.gender + "," +
                "serviceType=" + this.serviceType + "," +
                "datingType=" + this.datingType + ", ageMin=" + this.ageMin + ", " +
                "ageMax=" + this.ageMax + ", hasProfilePicture=" + this.hasProfilePicture + ", hasPublicAlbum=" + this.hasPublicAlbum + ", " +
                "nickname=" + this.nickname + ", keywords=" + this.keywords + ", countryISO3=" + this.countryISO3 + ", subdivisions=" + this.subdivisions +
                ", onlyOnline=" + this.onlyOnline + ", onlyVip=" + this.onlyVip + ", distanceMin=" + this.distanceMin + ", distanceMax=" + this
                .distanceMax;
    }
}
