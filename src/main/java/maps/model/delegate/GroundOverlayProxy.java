/*
 * Implements GroundOverlayDelegate over a binder. Setters write their arguments after the
 * interface token and make a void transaction. Getters send no arguments, read one value from the
 * reply and recycle it, since BinderProxy leaves that to them. Codes 1 to 25 must match the remote
 * interface, because a shifted code calls a different remote method. Setters pass RemoteException
 * on, while getters turn a failure into an IllegalStateException.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Client for IGroundOverlayDelegate; transaction codes follow the order of GroundOverlayDelegate.
 */
public final class GroundOverlayProxy extends BinderProxy implements GroundOverlayDelegate {

    public GroundOverlayProxy(IBinder iBinder) {
        // Written as the token of every request; the remote side must expect the same descriptor.
        super(iBinder, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
    }

    @Override
    public final void remove() throws RemoteException {
        transactAndReadExceptionReturnVoid(1, obtainParcel());
    }

    @Override
    public final String getId() {
        // The reply carries one string, which is read before the reply is recycled.
        Parcel reply = transactAndReadException(2, obtainParcel());
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void setPosition(LatLng position) throws RemoteException {
        Parcel data = obtainParcel();
        // Written as 1 followed by the LatLng, or as 0 alone when position is null.
        ParcelUtil.writeParcelable(data, position);
        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final LatLng getPosition() {
        Parcel reply = transactAndReadException(4, obtainParcel());
        // A leading 0 in the reply gives null.
        LatLng result = ParcelUtil.readParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void setDimensions(float width, float height) throws RemoteException {
        Parcel data = obtainParcel();
        // Width goes before height, the order in which the remote side reads them.
        data.writeFloat(width);
        data.writeFloat(height);
        transactAndReadExceptionReturnVoid(5, data);
    }

    @Override
    public final void setDimensions(float width) throws RemoteException {
        // Sends the width only, under its own code 6.
        Parcel data = obtainParcel();
        data.writeFloat(width);
        transactAndReadExceptionReturnVoid(6, data);
    }

    @Override
    public final float getWidth() {
        Parcel reply = transactAndReadException(7, obtainParcel());
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final float getHeight() {
        Parcel reply = transactAndReadException(8, obtainParcel());
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final void setPositionFromBounds(LatLngBounds bounds) throws RemoteException {
        Parcel data = obtainParcel();
        // Uses the same presence-int form as setPosition, with code 9 instead of 3.
        ParcelUtil.writeParcelable(data, bounds);
        transactAndReadExceptionReturnVoid(9, data);
    }

    @Override
    public final LatLngBounds getBounds() {
        Parcel reply = transactAndReadException(10, obtainParcel());
        // Null when the reply starts with 0, as in getPosition.
        LatLngBounds result = ParcelUtil.readParcelable(reply, LatLngBounds.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void setBearing(float bearing) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeFloat(bearing);
        transactAndReadExceptionReturnVoid(11, data);
    }

    @Override
    public final float getBearing() {
        Parcel reply = transactAndReadException(12, obtainParcel());
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final void setZIndex(float zI) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeFloat(zI);
        transactAndReadExceptionReturnVoid(13, data);
    }

    @Override
    public final float getZIndex() {
        Parcel reply = transactAndReadException(14, obtainParcel());
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final void setVisible(boolean visible) throws RemoteException {
        Parcel data = obtainParcel();
        // Sent as the int 1 or 0.
        ParcelUtil.writeBoolean(data, visible);
        transactAndReadExceptionReturnVoid(15, data);
    }

    @Override
    public final boolean isVisible() {
        Parcel reply = transactAndReadException(16, obtainParcel());
        // Any non-zero int reads as true.
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isSameDelegate(GroundOverlayDelegate other) {
        Parcel data = obtainParcel();
        // other travels as its binder, or as a null binder when other is null; the answer comes
        // back as a boolean int.
        ParcelUtil.writeStrongInterface(data, other);
        // The only getter that sends an argument, so it builds the request parcel itself.
        Parcel reply = transactAndReadException(17, data);
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setTransparency(float transparency) throws RemoteException {
        Parcel data = obtainParcel();
        // The float is sent as given, with no range check here.
        data.writeFloat(transparency);
        transactAndReadExceptionReturnVoid(18, data);
    }

    @Override
    public final float getTransparency() {
        Parcel reply = transactAndReadException(19, obtainParcel());
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeBoolean(data, z);
        transactAndReadExceptionReturnVoid(20, data);
    }

    @Override
    public final boolean isClickable() {
        Parcel reply = transactAndReadException(21, obtainParcel());
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setTag(IObjectWrapper tag) throws RemoteException {
        Parcel data = obtainParcel();
        // The wrapper crosses as its binder, or null when tag is null.
        ParcelUtil.writeStrongInterface(data, tag);
        transactAndReadExceptionReturnVoid(22, data);
    }

    @Override
    public final IObjectWrapper getTag() {
        Parcel reply = transactAndReadException(23, obtainParcel());
        // The returned binder is wrapped by asInterface; a null binder gives null.
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void setOwnerTag(IObjectWrapper ownerTag) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeStrongInterface(data, ownerTag);
        // Uses the same binder form as setTag, under code 24; this class has no matching getter.
        transactAndReadExceptionReturnVoid(24, data);
    }

    @Override
    public final int getPriority() {
        // Read-only here, since this class has no setter for priority.
        Parcel reply = transactAndReadException(25, obtainParcel());
        int result = reply.readInt();
        reply.recycle();
        return result;
    }
}
