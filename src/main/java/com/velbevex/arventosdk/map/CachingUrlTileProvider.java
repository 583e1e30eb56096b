/*
 * Supplies Google Maps tiles by fetching each tile image synchronously through the Universal Image
 * Loader singleton and re-encoding it as PNG bytes. The constructor configures that singleton
 * once, builds two option sets that differ only in disk caching, and then picks a URL template
 * from the map type. getTile asks getTileImage for bytes, which formats the URL with getTileUrl,
 * loads the bitmap and compresses it. A failed or empty load becomes NO_TILE, and disk caching
 * applies only to the Velbevex type below zoom 16.
 */
package com.velbevex.arventosdk.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velbevex.arventosdk.models.ArvMapType;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class CachingUrlTileProvider implements com.google.android.gms.maps.model.TileProvider {

    private int mTileWidth;
    private int mTileHeight;

    private int mMapType;
    private String mMapUrl;

    /**
     * Both option sets are built once in the constructor and shared by every tile request; memory
     * caching is off in both.
     */
    private final DisplayImageOptions mCachedOption;
    private final DisplayImageOptions mNotCachedOption;

    private DisplayImageOptions getDisplayImageOption(boolean isCache) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(isCache)
                .build();
    }

    public CachingUrlTileProvider(Context context, int tileWidth, int tileHeight, int mapType) {
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;

        // The singleton is configured only by the first provider created, so later providers
        // inherit its disk cache size whatever they would pass.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .diskCacheSize(200 * 1024 * 1024)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        mCachedOption = getDisplayImageOption(true);
        mNotCachedOption = getDisplayImageOption(false);

        mMapType = mapType;
        // mMapUrl must be set before any tile is requested, because getTileUrl formats it.
        setMapType(mapType);
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        byte[] tileImage = getTileImage(x, y, z);
        if (tileImage != null) {
            // The reported size is half the constructor values, e.g. 512 by 512 gives a 256 by 256
            // tile, while the image bytes themselves are not resized.
            return new Tile(mTileWidth / 2, mTileHeight / 2, tileImage);
        } else {
            return NO_TILE;
        }
    }

    private byte[] getTileImage(int x, int y, int z) {
        // loadImageSync blocks the calling thread until the image loads or the load fails.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                getTileUrl(x, y, z),
                z < 16 && mMapType == ArvMapType.Velbevex ? mCachedOption : mNotCachedOption);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    public int getMapType() {
        return mMapType;
    }

    private String getTileUrl(int x, int y, int z) {
        float MAX_ZOOM = 19;
        // Arguments go in the order z, x, y, so each template must place its three %d fields to
        // match that order.
        String url = String.format(Locale.ENGLISH, mMapUrl, z, x, y);

        // Zoom 19 and above yields a null URL instead of a request.
        if (z < MAX_ZOOM) {
            return url;
        } else {
            return null;
        }
    }

    /**
     * Any map type other than 0 to 5 leaves mMapUrl null, and String.format then throws
     * NullPointerException for every tile.
     */
    private String setMapType(int mapType) {
        switch (mapType) {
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
                mMapUrl = "http://mt0.google.com/vt/lyrs=p&z=%d&x=%d&y=%d&scale=" + getPhoneScale();
                break;
            case 5:
                mMapUrl = "http://traffic.example/customer/fleet/tr/los/%d/%d/%d.png";
                break;
        }

        return mMapUrl;
    }

    private String getPhoneScale() {
        // Density is truncated to an int from system resources, e.g. 2.75 gives "2" and 1.5 gives
        // "1".
        int scale = (int) Resources.getSystem().getDisplayMetrics().density;
        return String.valueOf(scale);
    }

}
