package com.velbevex.arventosdk.models;

/**
 * Told by a map object when its circle changed and has to be drawn again.
 */
public interface ArvMapObjectDelegate {
    void arvMapObjectDidUpdateCircle(ArvMapObject mapObject);
}
