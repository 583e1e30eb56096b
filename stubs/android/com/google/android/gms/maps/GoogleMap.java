/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added shapes in plain lists and runs listeners at once on the calling thread, whereas
 * Google Maps renders what is added and delivers its events from the main loop.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingBottom;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();

    GoogleMap(View view) {
        this.view = view;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    int width() {
        return Math.max(1, view.getWidth());
    }

    int height() {
        return Math.max(1, view.getHeight() - paddingBottom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(cameraPosition, width(), height());
        // Calls the idle listener before returning, while Google Maps calls it later, once the
        // camera has settled.
        cameraPosition = new CameraPosition(moved.target, Math.max(minZoom, Math.min(maxZoom, moved.zoom)));
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** Without a screen to animate on, the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Only the bottom padding is kept, and it only shrinks height(); Google Maps applies all four
     * sides to the camera and the controls.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** What is on the map now, in the order it was added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /**
     * Not in Google Maps' public GoogleMap; each shape's own remove() calls it, and it drops the
     * object from whichever list holds it.
     */
    public void remove(Object shape) {
        markers.remove(shape);
        polylines.remove(shape);
        polygons.remove(shape);
        circles.remove(shape);
        tileOverlays.remove(shape);
    }

    /** A person's tap on the map at that point. */
    public void tap(LatLng point) {
        // Not in Google Maps' GoogleMap; it calls the click listener directly so that a test can
        // imitate a touch.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A person's long press on the map at that point. */
    public void longPress(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** A person's tap on a marker; unless the listener consumes it, the marker's info window opens. */
    public void tap(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** The view that the info window adapter gives for the marker, or null. */
    public View infoWindowOf(Marker marker) {
        if (infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }
}
