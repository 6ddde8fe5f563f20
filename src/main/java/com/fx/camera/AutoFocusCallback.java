package com.fx.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Reports the end of an auto-focus run to the handler registered by
 * {@link CameraManager#requestAutoFocus(Handler, int)}, after a pause, so that the handler can
 * start the next run (the classic focus loop).
 */
final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private Handler autoFocusHandler;
    private int autoFocusMessage;

    void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
        this.autoFocusHandler = autoFocusHandler;
        this.autoFocusMessage = autoFocusMessage;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Handler handler = autoFocusHandler;
        if (handler != null) {
            // The message's obj is the Boolean success of the run.
            handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success),
                    AUTO_FOCUS_INTERVAL_MS);
            // Clearing makes each run report once; setHandler must be called again before the next
            // request.
            autoFocusHandler = null;
        }
    }
}
