/*
 * Lists the operations on one map circle: removal, id, center, radius, stroke width, stroke color
 * and pattern, fill color, z-index, visibility, clickability, tag and priority. Setters declare
 * RemoteException and getters do not, so callers of getters are not forced to catch it.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public interface CircleDelegate extends IInterface {

    void remove() throws RemoteException;

    String getId();

    void setCenter(LatLng center) throws RemoteException;

    LatLng getCenter();

    void setRadius(double radius) throws RemoteException;

    double getRadius();

    void setStrokeWidth(float f) throws RemoteException;

    float getStrokeWidth();

    void setStrokeColor(int i) throws RemoteException;

    int getStrokeColor();

    int getFillColor();

    void setZIndex(float f) throws RemoteException;

    float getZIndex();

    void setVisible(boolean z) throws RemoteException;

    boolean isVisible();

    /**
     * CircleProxy sends other as a binder, so the remote side makes the comparison rather than
     * Java equality.
     */
    boolean isSameDelegate(CircleDelegate other);

    void setClickable(boolean z) throws RemoteException;

    boolean isClickable();

    void setStrokePattern(List<PatternItem> pattern) throws RemoteException;

    List<PatternItem> getStrokePattern();

    void setTag(IObjectWrapper tag) throws RemoteException;

    IObjectWrapper getTag();

    void setPriority(int priority) throws RemoteException;

    int getPriority();
}
