package com.velbevex.arventosdk.models;

/**
 * A single object on the map, or a cluster of objects.
 */
public enum ArvMapObjectType {
    otFeature,
    otClusterFeature
}
