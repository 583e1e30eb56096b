/*
 * Describes a geodesic polyline through a list of ArvLocation points with a colour, width, z-index
 * and clickability, turns them into PolylineOptions, and adds the line to a map in setPolyLine.
 * Only setColor and setVisible act on a line already drawn. The other setters only take effect the
 * next time setPolyLine builds options.
 */
package com.velbevex.arventosdk.models;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class ArvPolyline {
    private int mColor;
    private float mWidth;
    private boolean isClickable=false;
    private float mZIndex=50;
    private ArrayList<ArvLocation> mPoints;
    private ArrayList<LatLng> mLatLngPoints;
    private Polyline mPolyLine;


    public PolylineOptions getPolylineOptions() {
        // setPoints must be called first because getLatLngPoints iterates the list directly.
        // Colour and width stay 0 unless set.
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.geodesic(true);
        polylineOptions.color(getColor());
        polylineOptions.width(getWidth());
        polylineOptions.zIndex(getZIndex());
        polylineOptions.clickable(isClickable());
        polylineOptions.addAll(getLatLngPoints());
        return polylineOptions;
    }

    public Polyline getPolyLine() {
        return mPolyLine;
    }

    public void setPolyLine(GoogleMap map) {
        // Despite its name, this adds a new polyline to the map on each call and keeps only the
        // latest reference.
        mPolyLine = map.addPolyline(getPolylineOptions());
    }

    public void setPoints(ArrayList<ArvLocation> points) {
        mPoints = points;
    }

    public ArrayList<ArvLocation> getPoints() {
        return mPoints;
    }

    public void setColor(int color) {
        this.mColor = color;
        // Also recolours a polyline that is already drawn.
        if(getPolyLine()!=null) {
            getPolyLine().setColor(color);
        }
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        // Applies only when the next polyline is built.
        this.mWidth = width;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public ArrayList<LatLng> getLatLngPoints() {
        // The cached LatLng list is rebuilt from mPoints on every call, so it always reflects the
        // current ArvLocation coordinates.
        mLatLngPoints= new ArrayList<LatLng>();
        for (ArvLocation arvLocation : getPoints()) {
            mLatLngPoints.add(arvLocation.getCoordinate());
        }
        return mLatLngPoints;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex() {
    }
    public void setVisible(boolean visible) {
        // Does nothing before setPolyLine has drawn the line.
        if(mPolyLine!=null) {
            mPolyLine.setVisible(visible);
        }
    }
}
