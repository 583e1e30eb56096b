/*
 * Builds tile URLs for Google Maps from a template chosen by map type, leaving downloading and
 * caching to the Maps SDK's UrlTileProvider. The constructor passes the tile size to the
 * superclass and then sets the template, which getTileUrl formats with z, x and y in that order.
 * Requests at zoom 19 or above return null.
 */
package com.velbevex.arventosdk.map;

import android.content.res.Resources;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.velbevex.arventosdk.models.ArvMapType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class TileProvider extends UrlTileProvider {

    private int mMapType;
    /**
     * Stays null until setMapType matches a known type.
     */
    private String mMapUrl = null;

    public TileProvider(int width, int height, int mapType) {
        super(width, height);

        mMapType = mapType;
        setMapType(mapType);
    }

    public int getMapType() {
        return mMapType;
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        float MAX_ZOOM = 19;
        // Formatting happens before the zoom check, so a null template throws even for zooms that
        // would return null.
        String url = String.format(Locale.ENGLISH, mMapUrl, z, x, y);

        if (z < MAX_ZOOM) {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                // A malformed URL is turned into an AssertionError rather than returned as null.
                throw new AssertionError(e);
            }
        } else {
            // A null URL tells UrlTileProvider there is no tile at this position.
            return null;
        }
    }

    /**
     * Unknown map types leave mMapUrl null, so formatting any URL throws.
     */
    private String setMapType(int mapType) {
        switch (mapType){
            case ArvMapType.Velbevex:
                mMapUrl = "http://map.tiles.example/tiles?app=android&pkt=U618,maplarge1,%d,%d,%d,2";
                break;
            case ArvMapType.GoogleMap:
                mMapUrl = "http://mt0.google.com/vt/lyrs=m&z=%d&x=%d&y=%d&scale=" + getPhoneScale();
                break;
            case 1:
                mMapUrl = "http://mt0.google.com/vt/lyrs=s&z=%d&x=%d&y=%d&scale=" + getPhoneScale();
                break;
            case ArvMapType.GoogleHybrid:
                mMapUrl = "http://mt0.google.com/vt/lyrs=y&z=%d&x=%d&y=%d&scale=" + getPhoneScale();
                break;
            case 3:
                mMapUrl= "http://mt0.google.com/vt/lyrs=p&z=%d&x=%d&y=%d&scale=" + getPhoneScale();
                break;
            case 5:
                mMapUrl = "http://traffic.example/customer/fleet/tr/los/%d/%d/%d.png";
                break;
        }

        return  mMapUrl;
    }

    private String getPhoneScale(){
        // Density is truncated, so a 2.75 density screen requests scale=2.
        int scale = (int) Resources.getSystem().getDisplayMetrics().density;
        return String.valueOf(scale);
    }
}
