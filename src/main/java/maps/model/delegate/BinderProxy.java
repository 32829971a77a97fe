/*
 * Keeps a remote binder and its interface descriptor. obtainParcel starts each request with the
 * descriptor token, and the two helpers send it, recycle it and check the reply's exception
 * header. transactAndReadException hands the reply to the caller, who must read and recycle it;
 * the void form recycles the reply itself.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the delegate proxies: each call carries the interface token, goes through the remote
 * binder and reads the exception header of the reply.
 */
public class BinderProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    public BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    // getters declare no RemoteException, so a failed call comes back unchecked
    public final Parcel transactAndReadException(int code, Parcel data) {
        // On failure the reply is recycled here and the cause wrapped, so the caller has no reply
        // to recycle.
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Throws if the remote side wrote an exception into the reply header.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw new IllegalStateException(e);
        } finally {
            // The request is recycled on every path, so callers must not use it afterwards.
            data.recycle();
        }
    }

    public final void transactAndReadExceptionReturnVoid(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
