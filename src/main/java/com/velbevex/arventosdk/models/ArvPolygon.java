/*
 * Holds a polygon's colours and corner points, builds PolygonOptions from them, and keeps the
 * Polygon returned when it is added to a map. Colour setters change only stored values, so they
 * affect the next addSelfToMap and not a polygon already drawn.
 */
package com.velbevex.arventosdk.models;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public class ArvPolygon {
    private Polygon mPolygon;
    private int fillColor = Color.parseColor("#50065A20");
    private int strokeColor =Color.parseColor("#065A20");
    private Iterable<LatLng> points;

    public ArvPolygon(ArrayList<Double> coordinates) {
        this();
         // Expects a flat list of alternating longitude and latitude values.
         points = convertListToIterable(coordinates);
    }

    public ArvPolygon() {
    }

    public PolygonOptions getPolygonOptions(){
        PolygonOptions polygonOptions=new PolygonOptions();
        // The points must be set first, either through the list constructor or setPoints. Edges
        // are drawn geodesic.
        polygonOptions.fillColor(fillColor);
        polygonOptions.strokeColor(strokeColor);
        polygonOptions.geodesic(true);
        polygonOptions.addAll(points);
        polygonOptions.zIndex(5000);
        return polygonOptions;
    }
    public void addSelfToMap(GoogleMap map) {
        // Each call adds another polygon and overwrites the stored reference.
        mPolygon = map.addPolygon(getPolygonOptions());
    }
    public Polygon getPolygon() {
        return mPolygon;
    }

    public void setPolygon(Polygon mPolygon) {
        this.mPolygon = mPolygon;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Iterable<LatLng> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<Double> points) {
        this.points = convertListToIterable(points);
    }
    public Iterable<LatLng> convertListToIterable(ArrayList<Double> coordinates){
        ArrayList<LatLng> points = new ArrayList<>();
        // Pairs are read as (longitude, latitude). For example, [29.0, 41.0, 29.1, 41.1] gives
        // LatLng(41.0, 29.0) and LatLng(41.1, 29.1). An odd-length list throws
        // IndexOutOfBoundsException on the final get(i+1).
        for (int i = 0; i < coordinates.size(); i += 2) {
            points.add(new LatLng(coordinates.get(i+1), coordinates.get(i)));
        }
        return points;
    }
}
