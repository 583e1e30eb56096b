package com.velbevex.arventosdk.utils;

import com.velbevex.arventosdk.models.ArvLocation;
import com.velbevex.arventosdk.models.ArvMapObject;

import java.util.List;

public class MapHelper {
    /**
     * The mean position of the objects; the list must not be empty.
     */
    public static ArvLocation middleLocationOfMapobjects(List<ArvMapObject> mapObjects) {
        double latitude = 0;
        double longitude = 0;
        for (ArvMapObject mapObject : mapObjects) {
            latitude += mapObject.getLatitude();
            longitude += mapObject.getLongitude();
        }
        return new ArvLocation(latitude / mapObjects.size(), longitude / mapObjects.size());
    }
}
