/*
 * Implements BitmapDescriptorFactoryDelegate as a Binder client. Each method takes a parcel from
 * obtainParcel and writes its single argument, if it has one. It then sends the parcel with a
 * fixed transaction code through transactAndReadException and unwraps the strong binder in the
 * reply as an IObjectWrapper. The reply is read fully before recycle, because a recycled Parcel
 * goes back to the pool and must not be touched again. Codes are not assigned in method order:
 * fromColor uses 1 and defaultMarker uses 4. Each code has to match what the remote implementation
 * expects.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends BinderProxy implements BitmapDescriptorFactoryDelegate {

    public BitmapDescriptorFactoryProxy(IBinder iBinder) {
        // This is the same descriptor string that BitmapDescriptorFactoryStub.asInterface queries,
        // so local and remote lookups agree.
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromResource(String str) {
        Parcel data = obtainParcel();
        data.writeString(str);
        Parcel reply = transactAndReadException(2, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper fromAsset(String str) {
        Parcel data = obtainParcel();
        data.writeString(str);
        Parcel reply = transactAndReadException(3, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper defaultMarker() {
        // No argument is written, so the request carries only what obtainParcel already placed in
        // it.
        Parcel reply = transactAndReadException(4, obtainParcel());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper fromHue(float hue) {
        Parcel data = obtainParcel();
        data.writeFloat(hue);
        Parcel reply = transactAndReadException(5, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper fromBitmap(Bitmap bitmap) {
        Parcel data = obtainParcel();
        ParcelUtil.writeParcelable(data, bitmap);
        Parcel reply = transactAndReadException(6, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper fromFile(String str) {
        Parcel data = obtainParcel();
        data.writeString(str);
        Parcel reply = transactAndReadException(7, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final IObjectWrapper fromColor(int i) {
        Parcel data = obtainParcel();
        data.writeInt(i);
        Parcel reply = transactAndReadException(1, data);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
