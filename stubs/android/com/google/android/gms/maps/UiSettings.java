/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
