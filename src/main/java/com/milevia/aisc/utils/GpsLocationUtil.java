/*
 * Delivers device location updates to a single GpsLocationCallback through a lazily built
 * singleton that holds the LocationManager. startGpsLocation registers one shared listener with
 * each available provider among GPS and network, so updates from both arrive through the same
 * path. stopLocation removes that listener from all providers at once. The callback field is read
 * on every update, so it can be set or swapped at any time, and updates that arrive while it is
 * null are dropped. dispose ends updates and clears the singleton, so the next getInstance builds
 * a new one.
 */
package com.milevia.aisc.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.milevia.aisc.App;
import com.milevia.aisc.interfaces.GpsLocationCallback;

/**
 * 轨迹定位：GPS和网络定位的每次结果都交给GpsLocationCallback。监听注册在主线程的Looper上。
 */
public class GpsLocationUtil {

    /**
     * Minimum interval between updates passed to requestLocationUpdates: 60 × 1000 = 60 000 ms.
     * MIN_DISTANCE is the minimum movement in metres.
     */
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 10;

    private static volatile GpsLocationUtil instance;

    private final LocationManager locationManager;
    private GpsLocationCallback locationCallback;

    /**
     * 实现全部方法，API 30以下的系统会调用这些方法
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationCallback != null) {
                // Only latitude, longitude and accuracy (in metres) are forwarded; all other
                // Location fields are dropped.
                locationCallback.onLocationChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private GpsLocationUtil() {
        locationManager = (LocationManager) App.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    public static GpsLocationUtil getInstance() {
        if (instance == null) {
            synchronized (GpsLocationUtil.class) {
                if (instance == null) {
                    instance = new GpsLocationUtil();
                }
            }
        }
        return instance;
    }

    public void setLocationCallback(GpsLocationCallback callback) {
        this.locationCallback = callback;
    }

    public void startGpsLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers the device lacks are skipped. A SecurityException is caught per
                // provider, so the loop still tries the next one.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                //没有定位权限
                e.printStackTrace();
            }
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(locationListener);
    }

    public void dispose() {
        stopLocation();
        locationCallback = null;
        instance = null;
    }
}
