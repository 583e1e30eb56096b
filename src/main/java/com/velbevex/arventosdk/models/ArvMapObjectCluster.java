/*
 * Represents a group of map objects as one marker, placed at the middle location MapHelper
 * computes for them, labelled with the member count, and drawn with the bitmap from the supplied
 * icon constructor.
 */
package com.velbevex.arventosdk.models;

import android.graphics.Bitmap;

import com.velbevex.arventosdk.utils.LabelMaker;
import com.velbevex.arventosdk.utils.MapHelper;

import java.util.ArrayList;

public class ArvMapObjectCluster extends ArvMapObject{

    private ArrayList<ArvMapObject> mMapObjects;

    public ArvMapObjectType getObjectType() {
        return ArvMapObjectType.otClusterFeature;
    }

    public ArvMapObjectCluster(ArrayList<ArvMapObject> mapObjects,ArvClusterIconConstructor clusterIconConstructor) {
        super(ANCHOR_CENTER);
        // Alarms and the cluster flag are set before setTitle, so no label marker is created or
        // updated for the cluster.
        isAlarmMarkersVisible=false;
        isObjectCluster(true);
        ArvLocation middleLocation = MapHelper.middleLocationOfMapobjects(mapObjects);
        setCoordinate(middleLocation.getLatitude(), middleLocation.getLongitude());
        // Before addSelfToMap, setCoordinate and setTitle only store their values because no
        // markers exist yet.
        setTitle(String.valueOf(mapObjects.size()));
        clusterIconConstructor.setClusteredObjects(mapObjects);
        setIconBitmap(clusterIconConstructor.getBitmap());
        mMapObjects = mapObjects;
    }

    public ArrayList<ArvMapObject> getMapObjects() {
        return mMapObjects;
    }

    @Override
    protected Bitmap getLabelMarkerIcon() {
        // Uses the cluster style of LabelMaker, passing true instead of false.
        return LabelMaker.instance().make(true,getTitle());
    }
}
