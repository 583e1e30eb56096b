/*
 * Stand-in for Google Play services maps (Play services can't run under Robolectric): it keeps what
 * the app adds so that a test can read it, and draws no map.
 */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches each tile's image from the URL that the subclass gives.
 */
public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        try (InputStream in = url.openStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new Tile(width, height, out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
