/*
 * Serves the tile provider delegate. asInterface returns a local object or wraps a binder in
 * TileProviderProxy, and dispatchTransaction answers code 1 by calling getTile.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public abstract class TileProviderStub extends RemoteStub implements TileProviderDelegate {

    public static TileProviderDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if (queryLocalInterface instanceof TileProviderDelegate) {
            return (TileProviderDelegate) queryLocalInterface;
        }
        return new TileProviderProxy(iBinder);
    }

    public TileProviderStub() {
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int flags) {
        // Any other code returns false, so RemoteStub.onTransact reports the transaction as
        // unhandled.
        if (i != 1) {
            return false;
        }
        // Java evaluates arguments left to right, so the three readInt calls map to the proxy's i,
        // i2 and i3 in order.
        Tile tile = getTile(parcel.readInt(), parcel.readInt(), parcel.readInt());
        // The no-exception marker must come before the tile, because the proxy reads the exception
        // status before the Tile.
        parcel2.writeNoException();
        ParcelUtil.writeReplyParcelable(parcel2, tile);
        return true;
    }
}
