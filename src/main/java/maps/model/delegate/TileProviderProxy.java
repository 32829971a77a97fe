/*
 * Client side of the tile provider delegate: getTile sends three ints under code 1 and reads a
 * Tile back with Tile.CREATOR.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public final class TileProviderProxy extends BinderProxy implements TileProviderDelegate {

    public TileProviderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final Tile getTile(int i, int i2, int i3) {
        // The three ints are written in parameter order, and TileProviderStub reads them back in
        // that same order.
        Parcel data = obtainParcel();
        data.writeInt(i);
        data.writeInt(i2);
        data.writeInt(i3);
        Parcel reply = transactAndReadException(1, data);
        Tile tile = ParcelUtil.readParcelable(reply, Tile.CREATOR);
        reply.recycle();
        return tile;
    }
}
