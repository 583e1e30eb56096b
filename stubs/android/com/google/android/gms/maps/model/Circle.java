/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    private float zIndex;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
