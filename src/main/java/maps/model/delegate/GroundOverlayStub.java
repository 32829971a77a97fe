/*
 * Turns an IBinder into a GroundOverlayDelegate. Null gives null, and a same-process object
 * attached under the ground overlay descriptor is returned directly. Any other binder is wrapped
 * in GroundOverlayProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GroundOverlayStub extends RemoteStub implements GroundOverlayDelegate {

    public static GroundOverlayDelegate asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface queryLocalInterface = obj.queryLocalInterface("com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
        if (queryLocalInterface instanceof GroundOverlayDelegate) {
            return (GroundOverlayDelegate) queryLocalInterface;
        }
        return new GroundOverlayProxy(obj);
    }

    protected GroundOverlayStub() {
        super(null);
    }
}
