package com.velbevex.arventosdk.models;

/**
 *
 * using this list to just to have all map sources referenced to integer values.
 *
 */

public class ArvMapType {

    /**
     * Integer codes for map sources. The values are not consecutive.
     */
    public static final int Velbevex = 0;
    public static final int GoogleMap = 4;
    public static final int GoogleHybrid = 2;
    public static final int Traffic = 3;

    /**
     * Lists all four codes, in an order that differs from numeric order.
     */
    public static final int[] mapTypes = new int[]{Velbevex, GoogleMap, GoogleHybrid, Traffic};
}
