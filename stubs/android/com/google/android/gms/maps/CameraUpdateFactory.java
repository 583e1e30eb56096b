/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, null, 0);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, bounds, padding);
    }
}
