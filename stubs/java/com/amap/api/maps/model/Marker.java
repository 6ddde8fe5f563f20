// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps.model;

/** A marker on the map, carrying any object the app attaches. Created by AMap.addMarker. */
public final class Marker {
    /** Called by remove(); set by the AMap that made the marker. */
    public interface Owner { void removeMarker(Marker marker); }

    private final Owner mOwner;
    private final MarkerOptions mOptions;
    private Object mObject;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mOptions = options;
    }

    public MarkerOptions getOptions() { return mOptions; }

    public LatLng getPosition() { return mOptions.getPosition(); }

    /**
     * Unlike the real SDK, this does not redraw the map.
     */
    public void setPosition(LatLng position) { mOptions.position(position); }

    public Object getObject() { return mObject; }

    public void setObject(Object object) { mObject = object; }

    public void remove() { mOwner.removeMarker(this); }
}
