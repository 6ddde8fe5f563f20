package com.fx.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fx.camera.CameraManager;
import com.fx.fish.R;
import com.fx.fish.fragment.ScanFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * Main-thread side of scanning: starts the preview and the {@link DecodeThread}, asks the camera for
 * one frame at a time (the next one after each failed decode), keeps auto focus going, and hands a
 * decoded result to {@link ScanFragment#handleDecode(Result, Bitmap)}. After a success it stops
 * asking for frames until it gets a restart_preview message.
 *
 * <p>Create it after {@link CameraManager#openDriver} succeeded; call {@link #quitSynchronously()}
 * before closing the camera.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * PREVIEW: a frame is requested or being decoded. SUCCESS: a result was delivered and the
     * handler waits for restart_preview. DONE: after quit, every message is ignored.
     */
    private enum State { PREVIEW, SUCCESS, DONE }

    private final ScanFragment fragment;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(ScanFragment fragment, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        // Main looper, so handleMessage and the fragment calls run on the UI thread.
        super(Looper.getMainLooper());
        this.fragment = fragment;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet);
        decodeThread.start();
        // Starts as SUCCESS so the guard in restartPreviewAndDecode lets the first request
        // through.
        state = State.SUCCESS;
        CameraManager manager = CameraManager.get();
        if (manager != null) {
            // The preview must be running, or requestPreviewFrame does nothing.
            manager.startPreview();
        }
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        CameraManager manager = CameraManager.get();
        if (message.what == R.id.auto_focus) {
            // The focus loop: the camera focused a while ago, focus again while still scanning.
            if (state == State.PREVIEW && manager != null) {
                manager.requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = bundle == null ? null
                    : (Bitmap) bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
            // A result for a detached fragment is dropped.
            if (fragment.isAdded()) {
                fragment.handleDecode((Result) message.obj, barcode);
            }
        } else if (message.what == R.id.decode_failed) {
            // Nothing found: ask for the next frame.
            state = State.PREVIEW;
            if (manager != null) {
                manager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            }
        }
    }

    /** Stops the preview and the decode thread; pending results are dropped. */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager manager = CameraManager.get();
        if (manager != null) {
            manager.stopPreview();
        }
        // The quit message is handled on the decode thread after any frame already queued.
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Wait at most half a second: the thread may be inside a decode.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops replies posted while quitting; DONE would ignore them anyway.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.auto_focus);
        removeMessages(R.id.restart_preview);
    }

    /** Scans again after a success: requests a frame, restarts focus, redraws the viewfinder. */
    private void restartPreviewAndDecode() {
        // Only after a success. This keeps a second frame request from going out while one is
        // outstanding.
        if (state != State.SUCCESS) {
            return;
        }
        state = State.PREVIEW;
        CameraManager manager = CameraManager.get();
        if (manager != null) {
            // getHandler blocks until the decode thread has made its handler.
            manager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            manager.requestAutoFocus(this, R.id.auto_focus);
        }
        if (fragment.getScanningView() != null) {
            fragment.drawViewfinder();
        }
    }
}
