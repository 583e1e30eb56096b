/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private final float zIndex;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** No tile is kept here, so there is nothing to clear. */
    public void clearTileCache() {
    }

    public void remove() {
        map.remove(this);
    }
}
