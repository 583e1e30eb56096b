/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator at the camera's zoom, with the camera's target at the centre of the map's view.
 */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom);
        LatLng target = map.getCameraPosition().target;
        double x = (GoogleMap.worldX(location.longitude) - GoogleMap.worldX(target.longitude)) * scale;
        double y = (GoogleMap.worldY(location.latitude) - GoogleMap.worldY(target.latitude)) * scale;
        return new Point((int) Math.round(map.width() / 2.0 + x), (int) Math.round(map.height() / 2.0 + y));
    }
}
