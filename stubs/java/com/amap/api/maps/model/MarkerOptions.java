// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps.model;

/** What AMap.addMarker draws: an icon whose bottom centre sits at the position. */
public final class MarkerOptions {
    private BitmapDescriptor mIcon;
    private LatLng mPosition;

    public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }

    public MarkerOptions position(LatLng position) { mPosition = position; return this; }

    public BitmapDescriptor getIcon() { return mIcon; }

    public LatLng getPosition() { return mPosition; }
}
