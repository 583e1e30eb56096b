/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition position, int width, int height) {
        if (bounds != null) {
            // The largest zoom at which the bounds fit the view less the padding.
            double spanX = Math.max(1e-9, GoogleMap.worldX(bounds.northeast.longitude) - GoogleMap.worldX(bounds.southwest.longitude));
            double spanY = Math.max(1e-9, GoogleMap.worldY(bounds.southwest.latitude) - GoogleMap.worldY(bounds.northeast.latitude));
            double fit = Math.min(Math.max(1, width - 2 * padding) / spanX, Math.max(1, height - 2 * padding) / spanY);
            float z = (float) Math.max(2, Math.min(21, Math.log(fit / 256) / Math.log(2)));
            return new CameraPosition(bounds.getCenter(), z);
        }
        return new CameraPosition(target != null ? target : position.target, zoom != null ? zoom : position.zoom);
    }
}
