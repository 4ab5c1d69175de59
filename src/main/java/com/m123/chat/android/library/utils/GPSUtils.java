package com.m123.chat.android.library.utils;

import android.location.Location;
import android.location.LocationManager;

public class GPSUtils {

	/** Recherche la meilleure localisation disponnible pas le GPS ou le WIFI.
     * Return la meilleure localisation disponible ou null si elle n'existe pas
     * (Les providers ne sont pas activés dans le smartphone).
     * 
     * @return la meilleure localisation ou null
     */
    public static Location getBestLocation(LocationManager locationManager) {

        Location bestLocation = null;
        if(locationManager != null){
	        try{
		        if ((bestLocation = getLocationFromProvider(LocationManager.GPS_PROVIDER, locationManager)) == null) {
	            	bestLocation = getLocationFromProvider(LocationManager.NETWORK_PROVIDER, locationManager);
	            }
	        } catch (Exception e) {
	        	bestLocation = null;
	        }     
        }
        return bestLocation; 
    }

    /**
     * Compute the distance between two latLong positions.
     *
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     *
     * @return distance between two latlong points in meters
     *
     * @throws NullPointerException
     * 
     */
    public static float getDistanceInMeters(String lat1, String lon1, String lat2, String lon2) {

    	Location locationA = new Location("Location A");
    	locationA.setLatitude(Double.parseDouble(lat1));
    	locationA.setLongitude(Double.parseDouble(lon1));
    	Location locationB = new Location("Location B");
    	locationB.setLatitude(Double.parseDouble(lat2));
    	locationB.setLongitude(Double.parseDouble(lon2));

    	return locationA.distanceTo(locationB);
    }

    private static Location getLocationFromProvider(String provider, LocationManager locationManager) {
        Location fromProviderResultLocation = null;
        if (locationManager.isProviderEnabled(provider)) {
            fromProviderResultLocation = locationManager.getLastKnownLocation(provider);
        }
        return fromProviderResultLocation;
    }

}
