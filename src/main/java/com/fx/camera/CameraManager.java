package com.fx.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the (old API) {@link Camera} of the scan screen: opens it on a surface, runs the preview,
 * hands single preview frames and auto-focus results to handlers, and turns a frame into a zxing
 * luminance source cropped to the framing rect.
 *
 * <p>The framing rect is reported by {@link com.fx.fish.widget.ScanningView} in its own
 * coordinates through {@link #setFramingRect(Rect, int, int)}; the view covers the same area as the
 * preview SurfaceView. Without a reported rect, {@link #getFramingRectInPreview()} is the whole
 * frame. Frames are never rotated (see {@link CameraConfigurationManager}).
 *
 * <p>Everything except the framing-rect methods and {@link #buildLuminanceSource} runs on the main
 * thread; those two are also called from the decode thread and are synchronized.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    /**
     * The one instance; init replaces it only when the application context changes.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private final CameraConfigurationManager configManager;
    private final PreviewCallback previewCallback;
    private final AutoFocusCallback autoFocusCallback;

    private Camera camera;
    private boolean previewing;
    private boolean flashOn;

    /** Framing rect in the coordinates of a view of size viewWidth x viewHeight. */
    private Rect framingRect;
    private int viewWidth;
    private int viewHeight;

    /**
     * Makes the instance. On a device the application context never changes, so this happens once;
     * a new Application (e.g. the next Robolectric test) gets a fresh instance, the old camera
     * released.
     */
    public static void init(Context context) {
        // The application context is kept so the instance doesn't hold an activity; the given
        // context is the fallback when there is none.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // Identity comparison: a new Application object means a new instance.
        if (cameraManager == null || cameraManager.context != app) {
            if (cameraManager != null) {
                // The old instance's camera is released first, so it isn't left open with no
                // owner.
                cameraManager.release();
            }
            cameraManager = new CameraManager(app);
        }
    }

    /** The instance made by {@link #init}, or null before it. */
    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
        configManager = new CameraConfigurationManager(context);
        previewCallback = new PreviewCallback(configManager);
        autoFocusCallback = new AutoFocusCallback();
    }

    /**
     * Opens the back camera (once), shows its preview on the holder's surface and configures it.
     *
     * @throws IOException when there is no camera or the surface can't take the preview
     *                     (a missing CAMERA permission shows as a RuntimeException from Camera.open)
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Opens the first back-facing camera; null when the device has none.
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("no back-facing camera");
            }
            // On any failure the camera is released and the field stays null, so a later
            // openDriver starts over.
            try {
                opened.setPreviewDisplay(holder);
                configManager.initFromCameraParameters(opened);
                configManager.setDesiredCameraParameters(opened);
            } catch (IOException | RuntimeException e) {
                opened.release();
                throw e;
            }
            camera = opened;
            flashOn = false;
        } else {
            // Already open: only the surface changes; parameters and flash state are kept.
            camera.setPreviewDisplay(holder);
        }
    }

    /** Stops the preview and releases the camera; safe to call when it is not open. */
    public void closeDriver() {
        if (camera != null) {
            // stopPreview also clears the frame and focus handlers.
            stopPreview();
            try {
                camera.setPreviewCallback(null);
            } catch (RuntimeException ignored) {
                // already released by the system
            }
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    /** End of the scan screen: releases the camera and forgets the screen-specific framing rect. */
    public void release() {
        closeDriver();
        synchronized (this) {
            framingRect = null;
            viewWidth = 0;
            viewHeight = 0;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Late frames or focus results after a stop reach no handler.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Asks for one preview frame; it arrives at the handler as message {@code what} with
     * {@code obj} = the NV21 bytes, {@code arg1} = width, {@code arg2} = height.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            // One-shot: exactly one frame per request. The decode loop asks again after each
            // failed decode.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** Starts one auto-focus run (only in focus modes auto/macro); the result arrives as {@code what}. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera == null || !previewing) {
            return;
        }
        // Only auto and macro take a single focus pass. In other modes nothing is requested and no
        // result comes back.
        String mode = camera.getParameters().getFocusMode();
        if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
                && !Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
            return;
        }
        autoFocusCallback.setHandler(handler, what);
        try {
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "autoFocus failed", e);
        }
    }

    public void turnOnFlash() {
        setFlash(true);
    }

    public void turnOffFlash() {
        setFlash(false);
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    private void setFlash(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // Without torch support, "on" is tried. If that isn't listed either, nothing changes.
        if (on && (modes == null || !modes.contains(mode))) {
            mode = Camera.Parameters.FLASH_MODE_ON;
        }
        // A null list means no flash control, so even "off" is not set.
        if (modes == null || !modes.contains(mode)) {
            return;
        }
        try {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            // Recorded only after the camera accepted the parameters.
            flashOn = on;
        } catch (RuntimeException e) {
            Log.w(TAG, "flash mode " + mode + " rejected", e);
        }
    }

    /** The open camera, or null (for tests: {@code shadowOf(getCamera()).invokePreviewCallback}). */
    public Camera getCamera() {
        return camera;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /** Preview frame size read from the camera parameters, or null while the camera is not open. */
    public Point getPreviewSize() {
        Point size = configManager.getPreviewSize();
        // A copy, so callers can't change the configured size.
        return camera != null && size != null ? new Point(size) : null;
    }

    /**
     * Set by the viewfinder view once laid out: the framing rect in the coordinates of that view,
     * whose size is viewWidth x viewHeight and which covers the preview surface. Null clears it.
     */
    public synchronized void setFramingRect(Rect rect, int viewWidth, int viewHeight) {
        if (rect == null || viewWidth <= 0 || viewHeight <= 0) {
            this.framingRect = null;
            this.viewWidth = 0;
            this.viewHeight = 0;
        } else {
            // Copied so a later change to the caller's rect doesn't move the crop.
            this.framingRect = new Rect(rect);
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
    }

    /** The framing rect in view coordinates, or null when no view has reported one. */
    public synchronized Rect getFramingRect() {
        return framingRect == null ? null : new Rect(framingRect);
    }

    /**
     * The framing rect in preview-frame coordinates: the view rect scaled to the frame size, after
     * undoing the display rotation. The whole frame when no rect or no frame size is known.
     */
    public synchronized Rect getFramingRectInPreview() {
        Point size = configManager.getPreviewSize();
        if (size == null) {
            // No frame size until the camera has been configured.
            return null;
        }
        return mapToFrame(framingRect, viewWidth, viewHeight, size.x, size.y,
                configManager.getDisplayOrientation());
    }

    /**
     * A luminance source over the Y plane of an NV21 (or YV12) frame, cropped to the framing rect
     * (whole frame when none is known).
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect;
        // The rect and the view size are read together under the lock, so a concurrent
        // setFramingRect can't mix old and new values.
        synchronized (this) {
            rect = mapToFrame(framingRect, viewWidth, viewHeight, width, height,
                    configManager.getDisplayOrientation());
        }
        return new PlanarYUVLuminanceSource(data, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false);
    }

    /** Maps a view rect to a frame of frameW x frameH shown rotated clockwise by {@code rotation}. */
    static Rect mapToFrame(Rect view, int viewW, int viewH, int frameW, int frameH, int rotation) {
        // Example, rotation 90, frame 640x480, view rect (0,0)-(240,320) in a 480x640 view. Then
        // u=0..0.5 and v=0..0.5 map to x=0..0.5 and y=0.5..1, giving frame rect (0,240)-(320,480).
        Rect full = new Rect(0, 0, frameW, frameH);
        if (view == null || viewW <= 0 || viewH <= 0) {
            return full;
        }
        // normalized view coordinates
        float u0 = (float) view.left / viewW, u1 = (float) view.right / viewW;
        float v0 = (float) view.top / viewH, v1 = (float) view.bottom / viewH;
        float x0, x1, y0, y1;
        switch (rotation) {
            case 90:  x0 = v0;     x1 = v1;     y0 = 1 - u1; y1 = 1 - u0; break;
            case 180: x0 = 1 - u1; x1 = 1 - u0; y0 = 1 - v1; y1 = 1 - v0; break;
            case 270: x0 = 1 - v1; x1 = 1 - v0; y0 = u0;     y1 = u1;     break;
            // 0 and any value other than 90, 180 or 270 count as no rotation.
            default:  x0 = u0;     x1 = u1;     y0 = v0;     y1 = v1;
        }
        Rect rect = new Rect(Math.round(x0 * frameW), Math.round(y0 * frameH),
                Math.round(x1 * frameW), Math.round(y1 * frameH));
        // intersect clips the rect to the frame and is false when they don't overlap. Crops under
        // 16 px on a side also fall back to the whole frame.
        if (!rect.intersect(full) || rect.width() < 16 || rect.height() < 16) {
            return full;
        }
        return rect;
    }
}
