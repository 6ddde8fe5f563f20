// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map of a MapView: its camera (zoom kept within 3..20) and markers; changes redraw the view. */
public final class AMap implements Marker.Owner {
    public interface OnMarkerClickListener {
        /** True when the click was handled. */
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mView;
    /**
     * Holds every added marker. getMapScreenMarkers returns all of them, including ones outside
     * the view, unlike the real SDK, which returns only on-screen markers.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /** Starts at Tiananmen, zoom 10, like the real SDK. */
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(39.90923, 116.397428), 10f);
    private OnMarkerClickListener mMarkerClickListener;

    AMap(MapView view) { mView = view; }

    public CameraPosition getCameraPosition() { return mCamera; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.mPosition;
        mCamera = new CameraPosition(p.target, Math.max(3f, Math.min(20f, p.zoom)), p.tilt, p.bearing);
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /** The markers in the order they were added. */
    public List<Marker> getMapScreenMarkers() { return Collections.unmodifiableList(new ArrayList<>(mMarkers)); }

    /** Removes every marker (there is no location overlay to keep). */
    public void clear(boolean isKeepMyLocationOverlay) { clear(); }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    @Override
    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        mView.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { mMarkerClickListener = listener; }

    OnMarkerClickListener getOnMarkerClickListener() { return mMarkerClickListener; }
}
