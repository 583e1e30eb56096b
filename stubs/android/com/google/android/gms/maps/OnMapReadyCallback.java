/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
