/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private float zIndex;
    private boolean visible;
    private Object tag;
    private View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        infoWindow = map.infoWindowOf(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** The view that the map's info window adapter gave when the window was shown. */
    public View getInfoWindowView() {
        return infoWindow;
    }
}
