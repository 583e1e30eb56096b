package com.velbevex.arventosdk;

import android.location.Location;

import com.velbevex.arventosdk.models.ArvLocation;
import com.velbevex.arventosdk.models.ArvMapObject;

/**
 * What a VelbevexMap tells the screen that shows it.
 */
public interface VelbevexMapDelegate {
    void velbevexMapOnMapObjectSelected(ArvMapObject mapObject);

    /**
     * mapObject is the object selected before, or null.
     */
    void velbevexMapOnMapObjectDeselected(ArvMapObject mapObject);

    void velbevexMapOnMapSingleTapped(ArvLocation location);

    void velbevexMapOnMapLongPressed(ArvLocation location);

    /**
     * isLocationSuccess is false when the current location is hidden again; location is then null.
     */
    void velbevexMapShowCurrenLocationPressed(boolean isLocationSuccess, boolean isGpsEnable, Location location);
}
