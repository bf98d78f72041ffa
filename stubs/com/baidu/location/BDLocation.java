package com.baidu.location;

/**
 * Stand-in for the location SDK's fix (a device service that is not served): only the members the
 * app calls. BaseActivity fills it from Android's LocationManager.
 */
public class BDLocation {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
