/*
 * Base Binder for delegates served from this process. The constructor attaches the object under a
 * descriptor, and onTransact checks the caller's interface token before passing the call to
 * dispatchTransaction, which subclasses override.
 */
package maps.model.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

  public RemoteStub(String descriptor) {
    // Attaching the object lets queryLocalInterface with the same descriptor return it, so the
    // asInterface methods can skip creating a proxy.
    attachInterface(this, descriptor);
  }
  
  
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean enforceInterface = false;
		boolean dispatchTransaction;
		// codes above the user range are offered to Binder first
		if (code > 16777215) {
			// 16777215 is Binder.LAST_CALL_TRANSACTION. Above it, Binder answers codes itself, and
			// a true result ends handling.
			enforceInterface = super.onTransact(code, data, reply, flags);
		} else {
			// enforceInterface throws SecurityException when the request's token differs from this
			// descriptor.
			data.enforceInterface(getInterfaceDescriptor());
		}
		if (enforceInterface) {
			dispatchTransaction = true;
		} else {
			dispatchTransaction = dispatchTransaction(code, data, reply, flags);
		}
		return dispatchTransaction;
	}

  @Override
  public IBinder asBinder() {
    return this;
  }
  
  // subclasses handle their own transaction codes
  public boolean dispatchTransaction(int question, Parcel data, Parcel reply, int number) { throw null; }


  private static DelegateMarker cache;
}
