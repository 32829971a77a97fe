/*
 * Turns an IBinder into a CircleDelegate. Null stays null, and a same-process object registered
 * under the circle descriptor is returned as is. Anything else is wrapped in CircleProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CircleStub extends RemoteStub implements CircleDelegate {

    public static CircleDelegate asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");
        if (queryLocalInterface instanceof CircleDelegate) {
            return (CircleDelegate) queryLocalInterface;
        }
        return new CircleProxy(iBinder);
    }

    protected CircleStub() {
        super(null);
    }
}
