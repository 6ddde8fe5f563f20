// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** A marker image. */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) { mBitmap = bitmap; }

    public Bitmap getBitmap() { return mBitmap; }

    public int getWidth() { return mBitmap.getWidth(); }

    public int getHeight() { return mBitmap.getHeight(); }
}
