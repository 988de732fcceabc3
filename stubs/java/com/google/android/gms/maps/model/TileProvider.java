// Stand-in for Google Maps' TileProvider: supplies the tile image for x, y at a zoom level.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile for the place asked. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
