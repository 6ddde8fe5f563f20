// Stand-in for the AMap 3D map SDK 6.9.2 (com.amap.api:3dmap; its jar needs native libraries that cannot render on a JVM): only the members this app calls, written from its callers.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import java.util.List;

/**
 * No map tiles: a plain background with each marker's bitmap drawn at its Web Mercator position
 * (256 dp per world width at zoom 0), the camera target at the view's centre. Tapping a marker
 * calls the AMap's OnMarkerClickListener.
 */
public class MapView extends FrameLayout {
    private final AMap mMap = new AMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownX, mDownY;

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(242, 239, 233));
    }

    public AMap getMap() { return mMap; }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("amap.zoom")) {
            LatLng target = new LatLng(savedInstanceState.getDouble("amap.lat"), savedInstanceState.getDouble("amap.lng"));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, savedInstanceState.getFloat("amap.zoom")));
        }
    }

    /**
     * Empty in this stub, and onPause below is empty too; in the AMap SDK, onResume and onPause
     * resume and pause the map's rendering, which is why callers forward the host's lifecycle to
     * them.
     */
    public void onResume() {}

    public void onPause() {}

    public void onDestroy() { mMap.clear(); }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDouble("amap.lat", camera.target.latitude);
        outState.putDouble("amap.lng", camera.target.longitude);
        outState.putFloat("amap.zoom", camera.zoom);
    }

    /** Where a coordinate is drawn, in this view's pixels. */
    public PointF toScreenLocation(LatLng p) {
        CameraPosition camera = mMap.getCameraPosition();
        double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new PointF(
                (float) ((mercatorX(p) - mercatorX(camera.target)) * world + getWidth() / 2.0),
                (float) ((mercatorY(p) - mercatorY(camera.target)) * world + getHeight() / 2.0));
    }

    private static double mercatorX(LatLng p) { return (p.longitude + 180.0) / 360.0; }

    private static double mercatorY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pin = 6 * getResources().getDisplayMetrics().density;
        for (Marker m : mMap.getMapScreenMarkers()) {
            if (m.getPosition() == null) continue;
            PointF pt = toScreenLocation(m.getPosition());
            if (m.getOptions().getIcon() != null) {
                Bitmap b = m.getOptions().getIcon().getBitmap();
                canvas.drawBitmap(b, pt.x - b.getWidth() / 2f, pt.y - b.getHeight(), mPaint);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(pt.x, pt.y - pin, pin, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: dragging or pinching never pans or zooms the camera, unlike the
        // AMap SDK, whose map supports these gestures by default.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            Marker hit = markerAt(event.getX(), event.getY());
            if (hit != null && mMap.getOnMarkerClickListener() != null) mMap.getOnMarkerClickListener().onMarkerClick(hit);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    /** The topmost marker whose image (or default pin) covers the point. */
    private Marker markerAt(float x, float y) {
        List<Marker> markers = mMap.getMapScreenMarkers();
        float pin = 12 * getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.getPosition() == null) continue;
            PointF pt = toScreenLocation(m.getPosition());
            float w = m.getOptions().getIcon() != null ? m.getOptions().getIcon().getWidth() : pin;
            float h = m.getOptions().getIcon() != null ? m.getOptions().getIcon().getHeight() : pin;
            if (x >= pt.x - w / 2 && x <= pt.x + w / 2 && y >= pt.y - h && y <= pt.y) return m;
        }
        return null;
    }
}
