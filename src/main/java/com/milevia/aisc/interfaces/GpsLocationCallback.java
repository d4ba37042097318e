/*
 * Receives a location as latitude, longitude and an accuracy value.
 */
package com.milevia.aisc.interfaces;

public interface GpsLocationCallback {
    void onLocationChanged(double latitude, double longitude, float accuracy);
}
