/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final List<LatLng> points;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
