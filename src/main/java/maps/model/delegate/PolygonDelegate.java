/*
 * Declares the remote polygon operations. Each setter may throw RemoteException, while each getter
 * declares none, so a getter cannot surface a checked exception.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

/**
 * Contract for a remote polygon, as PolygonProxy calls it.
 */
public interface PolygonDelegate extends IInterface {

    void remove() throws RemoteException;

    String getId();

    void setPoints(List<LatLng> list) throws RemoteException;

    List<LatLng> getPoints();

    /**
     * Holes use a raw List, so element types are not checked at compile time.
     */
    void setHoles(List list) throws RemoteException;

    List getHoles();

    void setStrokeWidth(float f) throws RemoteException;

    float getStrokeWidth();

    void setPriority(int i) throws RemoteException;

    int getPriority();

    void setStrokeColor(int i) throws RemoteException;

    /**
     * Both getOutlineColor and getStrokeColor return an int colour, while only setStrokeColor sets
     * one.
     */
    int getOutlineColor();

    int getStrokeColor();

    void setFillColor(int i) throws RemoteException;

    int getFillColor();

    void setZIndex(float f) throws RemoteException;

    float getZIndex();

    void setVisible(boolean z) throws RemoteException;

    boolean isVisible();

    void setGeodesic(boolean z) throws RemoteException;

    boolean isGeodesic();

    boolean isSameDelegate(PolygonDelegate other);

    void setClickable(boolean z) throws RemoteException;

    boolean isClickable();

    void setStrokePattern(List<PatternItem> pattern) throws RemoteException;

    List<PatternItem> getStrokePattern();

    /**
     * The tag is an IObjectWrapper, so it can cross the binder.
     */
    void setTag(IObjectWrapper iObjectWrapper) throws RemoteException;

    IObjectWrapper getTag();
}
