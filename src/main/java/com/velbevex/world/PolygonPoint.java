package com.velbevex.world;

/**
 * One corner of a building's polygon.
 */
public class PolygonPoint {
    private double mLatitude;
    private double mLongitude;

    public PolygonPoint() {
    }

    public PolygonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
}
