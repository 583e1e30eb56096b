/*
 * Lets callers receive the objects grouped into one cluster and return the bitmap drawn for it.
 */
package com.velbevex.arventosdk.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface ArvClusterIconConstructor {
    void setClusteredObjects(ArrayList<ArvMapObject> clusteredObjects);
    Bitmap getBitmap();
}
