/*
 * Declares calls that each return an IObjectWrapper holding a bitmap descriptor: the default
 * marker, or one built from a resource name, asset, file, Bitmap, color or hue.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {

    IObjectWrapper defaultMarker();

    IObjectWrapper fromResource(String str);

    IObjectWrapper fromAsset(String str);

    IObjectWrapper fromFile(String str);

    IObjectWrapper fromBitmap(Bitmap bitmap);

    IObjectWrapper fromColor(int i);

    IObjectWrapper fromHue(float hue);
}
