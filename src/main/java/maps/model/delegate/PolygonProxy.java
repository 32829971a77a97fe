/*
 * Implements PolygonDelegate as a Binder client under the polygon descriptor. Setters write one
 * argument and send it with the void transaction helper. Getters send an empty request, read one
 * value from the reply and recycle it. The outline and the holes are marshalled differently:
 * points go as a typed LatLng list and holes as a generic list. Transaction codes follow neither
 * method order nor setter-getter pairing, so each code is tied to what the remote implementation
 * expects.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

public final class PolygonProxy extends BinderProxy implements PolygonDelegate {

    public PolygonProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IPolygonDelegate");
    }

    @Override
    public final void remove() throws RemoteException {
        // Sends an empty request under code 1; no reply value is read.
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
    public final void setPoints(List<LatLng> list) throws RemoteException {
        Parcel data = obtainParcel();
        // writeTypedList stores a length and then each LatLng without class names. A null list
        // becomes length -1, which getPoints reads back as null.
        data.writeTypedList(list);
        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final List<LatLng> getPoints() {
        Parcel reply = transactAndReadException(4, obtainParcel());
        // createTypedArrayList rebuilds the points into a new ArrayList using LatLng.CREATOR.
        ArrayList createTypedArrayList = reply.createTypedArrayList(LatLng.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void setHoles(List list) throws RemoteException {
        Parcel data = obtainParcel();
        // Holes use writeList, which tags every element with its type, unlike the typed list used
        // for points. getHoles must therefore read them with a matching untyped reader.
        data.writeList(list);
        transactAndReadExceptionReturnVoid(5, data);
    }

    @Override
    public final List getHoles() {
        Parcel reply = transactAndReadException(6, obtainParcel());
        // ParcelUtil.readArrayList reads the untyped list written by setHoles, and the raw List
        // leaves element types unchecked by the compiler.
        ArrayList holes = ParcelUtil.readArrayList(reply);
        reply.recycle();
        return holes;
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
        // Priority uses codes 9 and 10 here, whereas in CircleProxy the getter is 12.
        transactAndReadExceptionReturnVoid(9, data);
    }

    @Override
    public final int getPriority() {
        Parcel reply = transactAndReadException(10, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setStrokeColor(int i) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeInt(i);
        // Stroke color is set under code 11 but read under 24 by getStrokeColor.
        transactAndReadExceptionReturnVoid(11, data);
    }

    @Override
    public final int getOutlineColor() {
        // Code 12 is read by getOutlineColor, which is a separate int getter from getStrokeColor.
        Parcel reply = transactAndReadException(12, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getStrokeColor() {
        Parcel reply = transactAndReadException(24, obtainParcel());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setFillColor(int i) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeInt(i);
        // Fill color is set under code 23 and read under code 20.
        transactAndReadExceptionReturnVoid(23, data);
    }

    @Override
    public final int getFillColor() {
        Parcel reply = transactAndReadException(20, obtainParcel());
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
        // The visibility, geodesic and clickable flags all go through ParcelUtil's boolean
        // helpers, so the write and read encodings match.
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
    public final void setGeodesic(boolean z) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeBoolean(data, z);
        transactAndReadExceptionReturnVoid(17, data);
    }

    @Override
    public final boolean isGeodesic() {
        Parcel reply = transactAndReadException(18, obtainParcel());
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isSameDelegate(PolygonDelegate other) {
        Parcel data = obtainParcel();
        // other is written as a strong interface binder, and the remote side answers with a
        // boolean.
        ParcelUtil.writeStrongInterface(data, other);
        Parcel reply = transactAndReadException(19, data);
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeBoolean(data, z);
        transactAndReadExceptionReturnVoid(21, data);
    }

    @Override
    public final boolean isClickable() {
        Parcel reply = transactAndReadException(22, obtainParcel());
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setStrokePattern(List<PatternItem> pattern) throws RemoteException {
        Parcel data = obtainParcel();
        // Uses the same typed-list encoding as the points, with PatternItem; a null pattern comes
        // back as null from getStrokePattern.
        data.writeTypedList(pattern);
        transactAndReadExceptionReturnVoid(25, data);
    }

    @Override
    public final List<PatternItem> getStrokePattern() {
        Parcel reply = transactAndReadException(26, obtainParcel());
        List createTypedArrayList = reply.createTypedArrayList(PatternItem.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void setTag(IObjectWrapper iObjectWrapper) throws RemoteException {
        Parcel data = obtainParcel();
        // The tag is sent as a binder under code 27 and comes back as an IObjectWrapper under code
        // 28.
        ParcelUtil.writeStrongInterface(data, iObjectWrapper);
        transactAndReadExceptionReturnVoid(27, data);
    }

    @Override
    public final IObjectWrapper getTag() {
        Parcel reply = transactAndReadException(28, obtainParcel());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
