/*
 * Lists the operations on one polyline: removal, id, points, width, color, z-index, visibility,
 * geodesic flag, start and end caps, pattern, joint type, clickability, priority and tag. Setters
 * declare RemoteException and getters do not.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public interface PolylineDelegate extends IInterface {

    void remove() throws RemoteException;

    String getId();

    void setPoints(List<LatLng> list) throws RemoteException;

    List<LatLng> getPoints();

    void setWidth(float f) throws RemoteException;

    float getWidth();

    void setColor(int i) throws RemoteException;

    int getColor();

    void setZIndex(float f) throws RemoteException;

    float getZIndex();

    void setVisible(boolean z) throws RemoteException;

    boolean isVisible();

    void setGeodesic(boolean z) throws RemoteException;

    boolean isGeodesic();

    /**
     * The end and start caps are separate Cap objects, each with its own setter and getter.
     */
    void setEndCap(Cap cap) throws RemoteException;

    Cap getEndCap();

    void setStartCap(Cap cap) throws RemoteException;

    Cap getStartCap();

    boolean isSameDelegate(PolylineDelegate other);

    void setClickable(boolean z) throws RemoteException;

    boolean isClickable();

    void setPattern(List<PatternItem> pattern) throws RemoteException;

    List<PatternItem> getPattern();

    /**
     * Joint type is a plain int here, and this interface gives its values no meaning.
     */
    void setJointType(int jointType) throws RemoteException;

    int getJointType();

    int getPriority();

    void setTag(IObjectWrapper tag) throws RemoteException;

    IObjectWrapper getTag();
}
