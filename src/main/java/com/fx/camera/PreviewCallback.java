package com.fx.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

/**
 * Passes one preview frame to the handler registered by
 * {@link CameraManager#requestPreviewFrame(Handler, int)}, as message
 * (what, arg1 = width, arg2 = height, obj = frame bytes); then forgets the handler until the next
 * request.
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = "PreviewCallback";

    private final CameraConfigurationManager configManager;
    private Handler previewHandler;
    private int previewMessage;

    PreviewCallback(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point size = configManager.getPreviewSize();
        // Read once, so the check and the send use the same handler.
        Handler handler = previewHandler;
        if (handler != null && size != null && data != null) {
            // Width and height come from the configured preview size, not from the frame. The byte
            // array is passed as is.
            handler.obtainMessage(previewMessage, size.x, size.y, data).sendToTarget();
            // Cleared so later frames are dropped until the next request.
            previewHandler = null;
        } else {
            Log.d(TAG, "preview frame arrived but nobody asked for it");
        }
    }
}
