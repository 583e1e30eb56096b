package com.velbevex.arventosdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, where the app may read it; it asks for no permission itself.
 */
public class ArvLocationManager {
    private final Context mContext;
    private final LocationManager mLocationManager;

    public ArvLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean isAllowed() {
        return mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean canGetLocation() {
        return mLocationManager != null && isAllowed()
                && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The newest of the providers' last known locations, or null.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLocation() {
        if (mLocationManager == null || !isAllowed()) {
            return null;
        }
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
