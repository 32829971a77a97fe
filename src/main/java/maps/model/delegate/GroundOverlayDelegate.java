/*
 * Lists the operations on one ground overlay: removal, id, position or bounds, size, bearing,
 * z-index, visibility, transparency, clickability, tags and priority. Setters declare
 * RemoteException and getters do not. GroundOverlayStub.asInterface produces this interface,
 * wrapping remote binders in GroundOverlayProxy.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GroundOverlayDelegate extends IInterface {

    void remove() throws RemoteException;

    String getId();

    void setPosition(LatLng position) throws RemoteException;

    LatLng getPosition();

    /**
     * There are two overloads: this one sets width and height together, and the one below takes
     * only a width.
     */
    void setDimensions(float width, float height) throws RemoteException;

    void setDimensions(float width) throws RemoteException;

    float getWidth();

    float getHeight();

    /**
     * Places the overlay by a LatLngBounds instead of a single position; getBounds reads it back.
     */
    void setPositionFromBounds(LatLngBounds bounds) throws RemoteException;

    LatLngBounds getBounds();

    void setBearing(float bearing) throws RemoteException;

    float getBearing();

    void setZIndex(float zI) throws RemoteException;

    float getZIndex();

    void setVisible(boolean visible) throws RemoteException;

    boolean isVisible();

    boolean isSameDelegate(GroundOverlayDelegate other);

    void setTransparency(float transparency) throws RemoteException;

    float getTransparency();

    void setClickable(boolean z) throws RemoteException;

    boolean isClickable();

    void setTag(IObjectWrapper tag) throws RemoteException;

    IObjectWrapper getTag();

    void setOwnerTag(IObjectWrapper ownerTag) throws RemoteException;

    int getPriority();
}
