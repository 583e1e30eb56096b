/*
 * Holds a map coordinate and a course, with the coordinate never null because both constructors
 * set it.
 */
package com.velbevex.arventosdk.models;

import com.google.android.gms.maps.model.LatLng;

public class ArvLocation {
    private LatLng mCoordinate;
    /**
     * Defaults to 0.0 until setCourse is called.
     */
    private double mCourse;

    public ArvLocation() {
        setCoordinate(0, 0);
    }

    public ArvLocation(double lat, double lng) {
        this.setCoordinate(lat, lng);
    }

    public double getLatitude() {
        return mCoordinate.latitude;
    }

    public double getLongitude() {
        return mCoordinate.longitude;
    }

    public LatLng getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(double lat, double lng) {
        // LatLng is immutable, so changing the position replaces the whole object.
        mCoordinate = new LatLng(lat, lng);
    }

    public double getCourse() {
        return mCourse;
    }

    public void setCourse(double course) {
        mCourse = course;
    }
}
