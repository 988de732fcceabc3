/*
 * Reads a whole tile image from the app's assets into memory and hands it to the map as a square
 * tile of TILE_SIZE pixels.
 */
package com.alvitor;

import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the map's tiles from the assets, at tiles/{zoom}/{x}/{y}.png. A tile that isn't there is
 * NO_TILE.
 */
public class CustomMapTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private final AssetManager assets;

    public CustomMapTileProvider(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // try-with-resources closes the asset stream on every path; a path with no asset throws
        // IOException, which is caught below.
        try (InputStream in = assets.open("tiles/" + zoom + "/" + x + "/" + y + ".png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream. n can be
            // smaller than the buffer, so only n bytes are written each time.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
