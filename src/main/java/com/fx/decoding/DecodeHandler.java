/*
 * Decodes camera frames on the decode thread's looper. handleMessage sends each decode message to
 * decode(byte[], int, int), which checks the buffer, gets a cropped luminance source from
 * CameraManager, runs it through decode(PlanarYUVLuminanceSource), and retries on the whole frame
 * if that finds nothing. Every decode message that is handled produces exactly one reply to
 * resultHandler. After quit, running stays false and the looper stops, so any decode messages
 * still queued are ignored. All attempts share one reader, and it is reset after each one.
 */
package com.fx.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fx.camera.CameraManager;
import com.fx.fish.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Runs on the {@link DecodeThread}: decodes one preview frame per decode message and answers the
 * result handler with decode_succeeded (obj = {@link Result}, data bundle holds the thumbnail
 * bitmap) or decode_failed.
 *
 * <p>The Y plane is cropped to the framing rect first (what the user aims at, and cheap); if nothing
 * is found there and the rect is smaller than the frame, the whole frame is tried as well.
 */
final class DecodeHandler extends Handler {

    private static final String TAG = "DecodeHandler";

    private final Handler resultHandler;
    /**
     * Used only on this thread. The hints are set once in the constructor, and decodeWithState
     * keeps them between calls.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Cleared by quit. Nothing ever sets it back, so a DecodeHandler handles no messages after
     * quitting.
     */
    private boolean running = true;

    DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints) {
        // Binds to the calling thread's looper, so it must be built on a thread that already ran
        // Looper.prepare, as DecodeThread.run does.
        super(Looper.myLooper());
        this.resultHandler = resultHandler;
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.decode) {
            // arg1 and arg2 carry the frame width and height, and obj carries the NV21 bytes, as
            // the preview callback packs them.
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            running = false;
            // Quitting ends Looper.loop in DecodeThread.run, so the thread can finish and the main
            // thread's join returns.
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }

    private void decode(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        CameraManager manager = CameraManager.get();
        // Only the Y plane (width*height bytes) is read, so that is the minimum accepted. For
        // example, 640x480 needs 307200 bytes, while a full NV21 frame has 460800.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            Log.w(TAG, "dropping a frame of " + (data == null ? 0 : data.length) + " bytes; expected "
                    + width + "x" + height + " NV21 (" + (width * height * 3 / 2) + " bytes)");
        } else if (manager != null) {
            try {
                source = manager.buildLuminanceSource(data, width, height);
                result = decode(source);
                // Retry only when the crop is smaller in some dimension, since a full-size crop
                // would repeat the same search. For example, a 600x600 crop of a 1280x720 frame
                // falls back to all 1280x720.
                if (result == null
                        && (source.getWidth() < width || source.getHeight() < height)) {
                    // Arguments are the data size, then left 0, top 0, the full width and height,
                    // and no horizontal mirroring: the whole frame as captured.
                    source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
                            false);
                    result = decode(source);
                }
            } catch (RuntimeException e) {
                // Any runtime failure in cropping or decoding counts as "not found", so the main
                // thread still gets decode_failed and asks for another frame.
                Log.w(TAG, "decode failed", e);
                result = null;
            }
        }
        if (result != null) {
            Log.d(TAG, "found barcode in " + (System.currentTimeMillis() - start) + " ms");
            // source is whichever attempt succeeded, so the thumbnail shows that region.
            Message message = Message.obtain(resultHandler, R.id.decode_succeeded, result);
            Bundle bundle = new Bundle();
            bundle.putParcelable(DecodeThread.BARCODE_BITMAP, toBitmap(source));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // On decode_failed, CaptureActivityHandler requests the next preview frame.
            Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
        }
    }

    /**
     * Returns null for any ReaderException. reset in finally clears reader state before the next
     * attempt, including the full-frame retry.
     */
    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notFound) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * renderThumbnail gives ARGB pixels with row stride w. A rendering failure gives a null
     * thumbnail rather than losing the decoded result.
     */
    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        try {
            int[] pixels = source.renderThumbnail();
            int w = source.getThumbnailWidth();
            int h = source.getThumbnailHeight();
            return Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
