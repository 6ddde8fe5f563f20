package com.fx.fish.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fx.camera.CameraManager;

/**
 * The viewfinder drawn over the camera preview: a dimmed mask around a square framing rect, corner
 * marks and a scan line moving down inside it.
 *
 * <p>It must cover the same area as the preview SurfaceView (ScanFragment adds it with
 * MATCH_PARENT to scan_root, over preview_view). Once laid out it hands its framing rect to
 * {@link CameraManager#setFramingRect(Rect, int, int)} (when CameraManager is initialised) and
 * reports it to the {@link FramingRectLayoutDefinedListener}, if one is set.
 */
public class ScanningView extends View {

    public interface FramingRectLayoutDefinedListener {
        void onFramingRectLayoutDefined(Rect rect);
    }

    private static final long ANIMATION_DELAY_MS = 16L;
    /** Side of the framing square relative to the shorter side of the view. */
    private static final float FRAME_RATIO = 0.7f;

    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0x80FFFFFF;
    private static final int CORNER_COLOR = 0xFF1AAD19;
    private static final int LASER_COLOR = 0xFF1AAD19;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Rect frame;
    private FramingRectLayoutDefinedListener listener;
    private int laserOffset;

    public ScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setFramingRectLayoutDefinedListener(FramingRectLayoutDefinedListener listener) {
        this.listener = listener;
        // Set after layout, the listener gets the current frame at once; with a layout pending,
        // onLayout reports it instead.
        if (listener != null && frame != null && !isLayoutRequested()) {
            listener.onFramingRectLayoutDefined(new Rect(frame));
        }
    }

    /** The framing rect in this view's coordinates, or null before the first layout. */
    public Rect getFramingRect() {
        // Handed out as a copy so callers cannot move the frame.
        return frame == null ? null : new Rect(frame);
    }

    /** Starts the viewfinder (scan line from the top) again, e.g. when scanning restarts. */
    public void drawViewfinder() {
        laserOffset = 0;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // A zero-sized layout leaves frame null, and onDraw draws nothing until a real one.
        if (width <= 0 || height <= 0) {
            return;
        }
        // A 1080x1920 view gives side 756 and frame (162,582)-(918,1338).
        if (changed || frame == null) {
            int side = Math.round(Math.min(width, height) * FRAME_RATIO);
            int l = (width - side) / 2;
            int t = (height - side) / 2;
            frame = new Rect(l, t, l + side, t + side);
            laserOffset = 0;
            // The gradient is positioned on the old frame's edges; onDraw builds a new one.
            laserPaint.setShader(null);
            CameraManager manager = CameraManager.get();
            if (manager != null) {
                // The rect is in this view's coordinates, with the view size passed alongside.
                manager.setFramingRect(frame, width, height);
            }
        }
        FramingRectLayoutDefinedListener current = listener;
        if (current != null) {
            // Reported on every layout, even when the frame did not change, always as a copy.
            current.onFramingRectLayoutDefined(new Rect(frame));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // dimmed mask outside the frame
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands: top and bottom span the full width, the sides only the frame's height, so no
        // area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // thin border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        // corner marks
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CORNER_COLOR);
        int thick = Math.round(3 * density);
        int len = Math.round(16 * density);
        drawCorner(canvas, frame.left, frame.top, len, thick, 1, 1);
        drawCorner(canvas, frame.right, frame.top, len, thick, -1, 1);
        drawCorner(canvas, frame.left, frame.bottom, len, thick, 1, -1);
        drawCorner(canvas, frame.right, frame.bottom, len, thick, -1, -1);

        // scan line, fading out to both sides
        int margin = Math.round(4 * density);
        int lineHeight = Math.max(2, Math.round(2 * density));
        if (laserPaint.getShader() == null) {
            laserPaint.setShader(new LinearGradient(frame.left, 0, frame.right, 0,
                    new int[]{LASER_COLOR & 0x00FFFFFF, LASER_COLOR, LASER_COLOR & 0x00FFFFFF},
                    null, Shader.TileMode.CLAMP));
        }
        // The line stays inside the margins: a 756px frame at density 3 gives 756 - 24 - 6 = 726
        // positions. At least 1 keeps the modulo from dividing by zero on a tiny frame.
        int travel = Math.max(1, frame.height() - 2 * margin - lineHeight);
        int y = frame.top + margin + laserOffset % travel;
        canvas.drawRect(frame.left + margin, y, frame.right - margin, y + lineHeight, laserPaint);
        laserOffset += Math.max(1, Math.round(2 * density));

        // Only the frame area is redrawn, about every 16 ms, for as long as the view keeps
        // drawing.
        postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * dx and dy are +1 or -1, pointing into the frame; min/max put each bar's edges in order
     * whatever the direction.
     */
    private void drawCorner(Canvas canvas, int x, int y, int len, int thick, int dx, int dy) {
        int x2 = x + dx * len;
        int y2 = y + dy * thick;
        canvas.drawRect(Math.min(x, x2), Math.min(y, y2), Math.max(x, x2), Math.max(y, y2), paint);
        x2 = x + dx * thick;
        y2 = y + dy * len;
        canvas.drawRect(Math.min(x, x2), Math.min(y, y2), Math.max(x, x2), Math.max(y, y2), paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CameraManager manager = CameraManager.get();
        // Clears only a rect equal to this view's frame, leaving one set by another view in place.
        if (manager != null && frame != null && frame.equals(manager.getFramingRect())) {
            manager.setFramingRect(null, 0, 0);
        }
    }
}
