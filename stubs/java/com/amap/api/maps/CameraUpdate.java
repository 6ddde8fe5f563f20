// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** A camera move for AMap.moveCamera, made by CameraUpdateFactory. */
public final class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) { mPosition = position; }
}
