/*
 * Checks that a tile asked for through TileProviderProxy travels over the binder to a
 * TileProviderStub in the same process, and that it comes back with its width, height and bytes
 * unchanged.
 */
package maps.model.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L1: a proxy and its stub answer each other through a binder in this process. */
@RunWith(RobolectricTestRunner.class)
public class TileProviderTest {

    @Test
    public void tileAskedThroughTheProxyComesBackFromTheStub() {
        TileProviderStub provider = new TileProviderStub() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                // Echoes the requested x, y and zoom as the tile's bytes, so the result shows that
                // the arguments crossed unchanged.
                return new Tile(256, 128, new byte[] {(byte) x, (byte) y, (byte) zoom});
            }
        };

        Tile tile = new TileProviderProxy(provider).getTile(3, 5, 7);

        assertEquals(256, tile.width);
        assertEquals(128, tile.height);
        assertArrayEquals(new byte[] {3, 5, 7}, tile.data);
    }
}
