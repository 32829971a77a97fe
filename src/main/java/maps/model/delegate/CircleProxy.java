/*
 * Implements CircleDelegate by marshalling each call into a Parcel and sending it through the
 * IBinder held by BinderProxy under the circle descriptor. Setters write one argument and use the
 * void transaction helper. Getters send an empty request, read one value from the reply and
 * recycle the reply before returning it. Each method is bound to a fixed transaction code that the
 * remote implementation must read the same way. The codes follow neither method order nor
 * setter-getter pairing, so a code cannot be inferred from a method's position.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public final class CircleProxy extends BinderProxy implements CircleDelegate {

    public CircleProxy(IBinder iBinder) {
        // This is the same descriptor string that CircleStub.asInterface queries, so local and
        // remote lookups agree.
        super(iBinder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    @Override
    public final void remove() throws RemoteException {
        // Sends an empty request under code 1 through the void helper, so no reply value is read.
        transactAndReadExceptionReturnVoid(1, obtainParcel());
    }

    @Override
    public final String getId() {
        Parcel reply = transactAndReadException(2, obtainParcel());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final void setCenter(LatLng center) throws RemoteException {
        Parcel data = obtainParcel();
        // The LatLng goes through ParcelUtil.writeParcelable, and getCenter reads it back with
        // ParcelUtil.readParcelable and LatLng.CREATOR, so the two helpers must agree on the
        // layout.
        ParcelUtil.writeParcelable(data, center);
        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final LatLng getCenter() {
        Parcel reply = transactAndReadException(4, obtainParcel());
        LatLng latLng = ParcelUtil.readParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final void setRadius(double d) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeDouble(d);
        transactAndReadExceptionReturnVoid(5, data);
    }

    @Override
    public final double getRadius() {
        Parcel reply = transactAndReadException(6, obtainParcel());
        double readDouble = reply.readDouble();
        reply.recycle();
        return readDouble;
    }

    @Override
    public final void setStrokeWidth(float f) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeFloat(f);
        transactAndReadExceptionReturnVoid(7, data);
    }

    @Override
    public final float getStrokeWidth() {
        Parcel reply = transactAndReadException(8, obtainParcel());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }

    @Override
    public final void setPriority(int i) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeInt(i);
        // Priority is written under code 9 but read under code 12.
        transactAndReadExceptionReturnVoid(9, data);
    }

    @Override
    public final int getPriority() {
        Parcel reply = transactAndReadException(12, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setStrokeColor(int i) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeInt(i);
        // Stroke color is set with code 11 and read with code 10, the reverse of the
        // setter-before-getter order used elsewhere.
        transactAndReadExceptionReturnVoid(11, data);
    }

    @Override
    public final int getStrokeColor() {
        Parcel reply = transactAndReadException(10, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getFillColor() {
        // Fill color is read under code 18, which sits between isSameDelegate (17) and
        // setClickable (19).
        Parcel reply = transactAndReadException(18, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setZIndex(float f) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeFloat(f);
        transactAndReadExceptionReturnVoid(13, data);
    }

    @Override
    public final float getZIndex() {
        Parcel reply = transactAndReadException(14, obtainParcel());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }

    @Override
    public final void setVisible(boolean z) throws RemoteException {
        Parcel data = obtainParcel();
        // Booleans go through ParcelUtil so that setVisible and isVisible share one encoding;
        // setClickable and isClickable use the same pair.
        ParcelUtil.writeBoolean(data, z);
        transactAndReadExceptionReturnVoid(15, data);
    }

    @Override
    public final boolean isVisible() {
        Parcel reply = transactAndReadException(16, obtainParcel());
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isSameDelegate(CircleDelegate other) {
        Parcel data = obtainParcel();
        // other is written as a strong interface binder, so the remote side receives the other
        // circle's object and returns the comparison as a boolean.
        ParcelUtil.writeStrongInterface(data, other);
        Parcel reply = transactAndReadException(17, data);
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeBoolean(data, z);
        transactAndReadExceptionReturnVoid(19, data);
    }

    @Override
    public final boolean isClickable() {
        Parcel reply = transactAndReadException(20, obtainParcel());
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setStrokePattern(List<PatternItem> pattern) throws RemoteException {
        Parcel data = obtainParcel();
        // writeTypedList writes a length and then each PatternItem. A null list is written as
        // length -1, which createTypedArrayList in getStrokePattern turns back into null rather
        // than an empty list.
        data.writeTypedList(pattern);
        transactAndReadExceptionReturnVoid(21, data);
    }

    @Override
    public final List<PatternItem> getStrokePattern() {
        Parcel reply = transactAndReadException(22, obtainParcel());
        // The raw List from createTypedArrayList, with its elements built by PatternItem.CREATOR,
        // is returned as List<PatternItem>.
        List createTypedArrayList = reply.createTypedArrayList(PatternItem.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void setTag(IObjectWrapper iObjectWrapper) throws RemoteException {
        Parcel data = obtainParcel();
        // The tag is sent as a binder under code 23 and read back under code 24 as an
        // IObjectWrapper.
        ParcelUtil.writeStrongInterface(data, iObjectWrapper);
        transactAndReadExceptionReturnVoid(23, data);
    }

    @Override
    public final IObjectWrapper getTag() {
        Parcel reply = transactAndReadException(24, obtainParcel());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
