/*
 * Holds a circle's settings and turns them into CircleOptions for a GoogleMap. Values live in
 * fields until addSelfToMap or setCircle supplies a live Circle; after that each setter updates
 * both the field and that Circle, so setters work the same before and after the circle is on the
 * map.
 */
package com.velbevex.arventosdk.models;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class ArvCircle {

    /**
     * Null until addSelfToMap or setCircle; every setter checks it before pushing a change.
     */
    private Circle mCircle;
    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private float zIndex;


    public ArvCircle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
        // Color.parseColor reads #AARRGGBB, so the fill alpha 0x33 (51 of 255) is mostly
        // transparent and the stroke alpha 0x99 is 153.
        this.fillColor = Color.parseColor("#332D0760");
        this.strokeColor = Color.parseColor("#99ffffff");
        // CircleOptions treats stroke width as screen pixels.
        this.strokeWidth = 5;
        this.zIndex = 100;
    }

    public CircleOptions getCircleOptions () {
        CircleOptions circleOptions = new CircleOptions();
        // Using the getter rather than the field turns a null center into (0, 0).
        circleOptions.center(this.getCenter());
        // The radius is in meters on the earth's surface.
        circleOptions.radius(this.getRadius());
        circleOptions.fillColor(this.getFillColor());
        circleOptions.strokeColor(this.getStrokeColor());
        circleOptions.strokeWidth(this.getStrokeWidth());
        circleOptions.zIndex(this.getzIndex());
        return circleOptions;
    }

    public void addSelfToMap(GoogleMap mapView){
        // Each call adds a new circle and replaces the stored reference, so only the latest one
        // receives setter updates.
        mCircle = mapView.addCircle(this.getCircleOptions());
    }

    public Circle getCircle() {
        return mCircle;
    }

    public void setCircle(Circle mCircle) {
        this.mCircle = mCircle;
    }

    public void setCenter(double lat, double lon) {
        this.center = new LatLng(lat, lon);
        if (mCircle != null) {
            mCircle.setCenter(this.center);
        }
    }

    public LatLng getCenter() {
        // A null center can only come from the constructor argument, since setCenter always builds
        // a new LatLng.
        if(center == null) {
            return new LatLng(0,0);
        } else {
            return this.center;
        }
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        if (mCircle != null) {
            mCircle.setRadius(this.radius);
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        if (mCircle != null) {
            mCircle.setFillColor(fillColor);
        }
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        if (mCircle != null) {
            mCircle.setStrokeColor(strokeColor);
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (mCircle != null) {
            mCircle.setStrokeWidth(strokeWidth);
        }
    }

    public float getzIndex() {
        return zIndex;
    }

    public void setzIndex(float zIndex) {
        this.zIndex = zIndex;
        if (mCircle != null) {
            mCircle.setZIndex(zIndex);
        }
    }
}
