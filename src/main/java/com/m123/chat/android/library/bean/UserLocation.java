package com.m123.chat.android.library.bean;

import android.location.Location;
import android.location.LocationManager;

import com.m123.chat.android.library.utils.GPSUtils;

/**
 * The position of the device, from the best available provider.
 */
public class UserLocation {
    private final Double latitude;
    private final Double longitude;

    private UserLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null when no provider gives a location.
     */
    public static UserLocation getLocation(LocationManager locationManager) {
        Location location = GPSUtils.getBestLocation(locationManager);
        if (location == null) return null;
        return new UserLocation(location.getLatitude(), location.getLongitude());
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }
}
