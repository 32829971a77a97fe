package com.google.android.gms.dynamic;

import android.os.IInterface;

/** Stand-in for Play services' wrapped-object binder interface. */
public interface IObjectWrapper extends IInterface {
}
