/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;
    int fillColor;
    float strokeWidth;
    float zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
