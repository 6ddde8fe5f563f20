// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /** Null for a null bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }
}
