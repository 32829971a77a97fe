/*
 * Declares one call that returns the Tile for tile coordinates x and y at a zoom level.
 */
package maps.model.delegate;

import android.os.IInterface;

import com.google.android.gms.maps.model.Tile;

/**
 * Contract for a tile provider: the tile at x, y and zoom.
 */
public interface TileProviderDelegate extends IInterface {

    Tile getTile(int x, int y, int zoom);
}
