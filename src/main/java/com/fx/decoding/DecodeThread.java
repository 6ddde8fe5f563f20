package com.fx.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The background thread that decodes preview frames. Its {@link DecodeHandler} is ready once
 * {@link #getHandler()} returns.
 */
final class DecodeThread extends Thread {

    /** Bundle key of the greyscale thumbnail of the decoded frame in a decode_succeeded message. */
    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final Handler resultHandler;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Lets getHandler wait until run() has created the handler.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * @param resultHandler gets decode_succeeded / decode_failed
     * @param formats       formats to look for; null or empty means QR codes, Data Matrix and the
     *                      common 1D product and industrial codes (the classic client's default)
     * @param characterSet  character set hint for the barcode text, or null
     */
    DecodeThread(Handler resultHandler, Collection<BarcodeFormat> formats, String characterSet) {
        super("DecodeThread");
        this.resultHandler = resultHandler;
        // Replacing an empty collection also matters because EnumSet.copyOf throws on an empty
        // non-EnumSet collection.
        if (formats == null || formats.isEmpty()) {
            formats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        }
        // Copied, so later changes to the caller's collection don't reach the hints.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(formats));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            // Blocks the caller until run() has started. If interrupted, it may return null.
            handlerReady.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must exist before DecodeHandler is built, since that uses Looper.myLooper().
        Looper.prepare();
        handler = new DecodeHandler(resultHandler, hints);
        handlerReady.countDown();
        // Returns only after the quit message stops the looper.
        Looper.loop();
    }
}
