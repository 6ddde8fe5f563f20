package com.fx.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Chooses and applies the camera settings: preview size, NV21 preview format, focus mode and the
 * display orientation of the preview.
 *
 * <p>Orientation: the frames handed to the decoder are never rotated (a QR code decodes in any
 * orientation). Only the on-screen preview is turned with {@link Camera#setDisplayOrientation},
 * computed from the camera's {@link Camera.CameraInfo} and the display rotation; when no camera info
 * is available (e.g. under Robolectric without {@code ShadowCamera.addCameraInfo}) it stays 0.
 * {@link CameraManager#getFramingRectInPreview()} undoes the same rotation when it maps the framing
 * rect from view coordinates to frame coordinates.
 */
final class CameraConfigurationManager {

    private static final String TAG = "CameraConfiguration";
    /** Frames smaller than this are too coarse to decode well. */
    private static final int MIN_PREVIEW_PIXELS = 480 * 320;
    /** Larger frames only cost decoding time. */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
    /**
     * Ratios are long/short side: 16:9 is 1.78 and 4:3 is 1.33, so a 4:3 size is rejected on a
     * 16:9 screen.
     */
    private static final double MAX_ASPECT_DISTORTION = 0.15;

    private final Context context;
    private Point screenResolution;
    private Point previewSize;
    private int displayOrientation;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /** Reads what the camera offers and picks the values {@link #setDesiredCameraParameters} applies. */
    void initFromCameraParameters(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen size in the current orientation; only its ratio is used, which does not depend on
        // orientation.
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        // Taken from the display rotation at this moment; a later rotation is not followed.
        displayOrientation = computeDisplayOrientation();
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size current = parameters.getPreviewSize();
        // Chosen here but applied only by setDesiredCameraParameters.
        previewSize = findBestPreviewSize(parameters.getSupportedPreviewSizes(), current);
        Log.d(TAG, "screen " + screenResolution + ", preview " + previewSize
                + ", display orientation " + displayOrientation);
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // previewSize is null when no size fits and the camera reports no current one.
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.x, previewSize.y);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // When auto is not offered, the driver's focus mode is left as it is.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // Some drivers reject a combination; keep at least the preview size.
            Log.w(TAG, "camera rejected parameters, retrying with the preview size only", e);
            try {
                // Fresh parameters, so the rejected values are not sent again.
                Camera.Parameters plain = camera.getParameters();
                if (previewSize != null) {
                    plain.setPreviewSize(previewSize.x, previewSize.y);
                }
                camera.setParameters(plain);
            } catch (RuntimeException ignored) {
                // keep the camera defaults
            }
        }
        try {
            // If this throws the preview stays unrotated, while getDisplayOrientation still
            // reports the computed value.
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            Log.w(TAG, "setDisplayOrientation failed", e);
        }
        // What the camera really delivers is what the decoder must use.
        Camera.Size actual = camera.getParameters().getPreviewSize();
        if (actual != null) {
            // May differ from the chosen size when the driver changed or refused it.
            previewSize = new Point(actual.width, actual.height);
        }
    }

    /** Size of the preview frames (in the camera's own orientation), or null before configuration. */
    Point getPreviewSize() {
        return previewSize;
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    /** Clockwise rotation applied to the preview on screen: 0, 90, 180 or 270. */
    int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * The largest supported size within the pixel bounds whose aspect ratio is close to the
     * screen's (long side / short side, so independent of orientation); else the current one.
     */
    private Point findBestPreviewSize(List<Camera.Size> sizes, Camera.Size current) {
        // Used when no candidate fits; null if the camera reports no current size.
        Point fallback = current != null ? new Point(current.width, current.height) : null;
        if (sizes == null || sizes.isEmpty()) {
            return fallback;
        }
        double screenRatio = ratio(screenResolution.x, screenResolution.y);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            // Bounds are inclusive: 480x320 and 1920x1080 themselves qualify.
            if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
                continue;
            }
            if (Math.abs(ratio(size.width, size.height) - screenRatio) > MAX_ASPECT_DISTORTION) {
                continue;
            }
            // On equal pixel counts the first size in the list is kept.
            if (best == null || pixels > best.width * best.height) {
                best = size;
            }
        }
        return best != null ? new Point(best.width, best.height) : fallback;
    }

    private static double ratio(int a, int b) {
        // A zero or negative side gives 1, the ratio of a square.
        return a <= 0 || b <= 0 ? 1.0 : (double) Math.max(a, b) / Math.min(a, b);
    }

    /** The usual formula for a back camera; 0 when the camera info can't be read. */
    private int computeDisplayOrientation() {
        try {
            // Only the first back camera is used; a device with only front cameras gets 0.
            int cameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = null;
            for (int i = 0; i < cameras; i++) {
                Camera.CameraInfo candidate = new Camera.CameraInfo();
                Camera.getCameraInfo(i, candidate);
                if (candidate.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    info = candidate;
                    break;
                }
            }
            if (info == null) {
                return 0;
            }
            int degrees = 0;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                switch (wm.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                    default: degrees = 0;
                }
            }
            // The +360 keeps the result nonnegative: sensor 90 and display 270 give (90 - 270 +
            // 360) % 360 = 180.
            return (info.orientation - degrees + 360) % 360;
        } catch (RuntimeException e) {
            // Any failure to read camera or display info leaves the preview unrotated.
            return 0;
        }
    }
}
