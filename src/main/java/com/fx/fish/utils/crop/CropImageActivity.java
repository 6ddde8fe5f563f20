package com.fx.fish.utils.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fx.fish.R;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen opened by {@link Crop}. There is no crop frame to drag: it shows the crop it will
 * make, the largest centred area of the requested aspect (the whole image if none), as a circle if
 * asked, scaled to at most {@link #MAX_SIZE} pixels a side. "完成" writes it to the output Uri (PNG
 * for a circle, JPEG otherwise) and returns RESULT_OK with that Uri as MediaStore.EXTRA_OUTPUT;
 * "取消" or Back returns RESULT_CANCELED; a source that can't be read or an output that can't be
 * written returns {@link Crop#RESULT_ERROR}.
 */
public class CropImageActivity extends Activity {

    /** The longest side of the cropped image, in pixels. */
    static final int MAX_SIZE = 512;
    /**
     * Also passed for PNG, which is lossless and ignores the quality.
     */
    private static final int JPEG_QUALITY = 90;

    private Uri output;
    private boolean circle;
    /**
     * Made once in onCreate; save() only writes it.
     */
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);

        Intent intent = getIntent();
        Uri source = intent.getData();
        output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        circle = intent.getBooleanExtra(Crop.Extra.AS_CIRCLE, false);
        // 0 when not given, which means no aspect: the whole image is kept.
        int aspectX = intent.getIntExtra(Crop.Extra.ASPECT_X, 0);
        int aspectY = intent.getIntExtra(Crop.Extra.ASPECT_Y, 0);

        try {
            if (source == null) {
                throw new FileNotFoundException("no image to crop");
            }
            cropped = crop(source, aspectX, aspectY, circle);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            failed(e);
            // finish() does not stop onCreate, so this return keeps the buttons from being wired
            // up with no bitmap.
            return;
        }

        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void save() {
        OutputStream out = null;
        try {
            if (output == null) {
                throw new FileNotFoundException("no output Uri");
            }
            out = getContentResolver().openOutputStream(output);
            if (out == null) {
                throw new FileNotFoundException("cannot write " + output);
            }
            Bitmap.CompressFormat format = circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!cropped.compress(format, JPEG_QUALITY, out)) {
                throw new IOException("cannot encode the image");
            }
        } catch (IOException | RuntimeException e) {
            // Closed before failed() finishes the activity.
            closeQuietly(out);
            failed(e);
            return;
        }
        closeQuietly(out);
        // The Uri is sent back so the caller can read it with Crop.getOutput.
        setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        finish();
    }

    private void failed(Throwable e) {
        e.printStackTrace();
        Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
        // The Throwable travels as a Serializable extra; Crop.getError reads it back.
        setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.Extra.ERROR, e));
        finish();
    }

    /**
     * Reads the image, turned upright by its EXIF orientation, and cuts out the largest centred
     * area of aspect {@code aspectX:aspectY} (all of it when either is 0), scaled down to fit
     * {@link #MAX_SIZE}. A circle crop is a square, transparent outside the circle.
     */
    private Bitmap crop(Uri source, int aspectX, int aspectY, boolean circle) throws IOException {
        ContentResolver resolver = getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // First pass: only the size is read and no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        InputStream in = open(resolver, source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            closeQuietly(in);
        }
        // When the stream is not an image, the size is left at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }

        // Decodes at a power-of-two reduction that still leaves the crop at least MAX_SIZE wide,
        // so large photos don't fill the memory.
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        // The first stream has been read to the end, so it is opened again for the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: shorter side 3000. 3000/2=1500 and 3000/4=750 are both at least 512, but
        // 3000/8=375 is not. So the sample is 4 and the shorter side decodes at 750.
        while (shorter / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        in = open(resolver, source);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }

        int rotation = rotationOf(resolver, source);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The aspect applies to the upright image, so it is swapped for a quarter turn.
        if (rotation % 180 != 0 && aspectX > 0 && aspectY > 0) {
            int swap = aspectX;
            aspectX = aspectY;
            aspectY = swap;
        }
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // Long products, so large sides times the aspect can't overflow int. Example:
            // 4000x3000 at 1:1 gives 4000 > 3000, so cropWidth becomes 3000.
            if ((long) width * aspectY > (long) height * aspectX) {
                // At least 1, since a very narrow aspect could round to 0, which createBitmap
                // rejects.
                cropWidth = Math.max(1, height * aspectX / aspectY);
            } else {
                cropHeight = Math.max(1, width * aspectY / aspectX);
            }
        }
        // Example: a 750x750 crop gives 512/750, about 0.683. Crops already within 512 are never
        // enlarged.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(cropWidth, cropHeight));

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scaled first, then turned. createBitmap applies both to the cut-out area, so the result
        // is upright and at most MAX_SIZE a side.
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, matrix, true);
        // createBitmap can hand back the source itself when nothing changes; recycling it then
        // would destroy the result.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return circle ? toCircle(result) : result;
    }

    private static Bitmap toCircle(Bitmap square) {
        // The input is square here, so the shader needs no shift, unlike in
        // CircleImageTransformation.
        int size = Math.min(square.getWidth(), square.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        new Canvas(output).drawCircle(r, r, r, paint);
        // Not used again once drawn into the output.
        square.recycle();
        return output;
    }

    /** The clockwise turn, in degrees, that makes the image upright; 0 when it is not known. */
    private static int rotationOf(ContentResolver resolver, Uri source) {
        ExifInterface exif = null;
        InputStream in = null;
        try {
            // File Uris are read by path. ExifInterface(InputStream) exists only from API 24 (N),
            // so below it other Uris report no turn.
            if (ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
                exif = new ExifInterface(source.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = resolver.openInputStream(source);
                if (in != null) {
                    exif = new ExifInterface(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            // No readable EXIF is not an error; the image is taken as upright.
            exif = null;
        } finally {
            closeQuietly(in);
        }
        if (exif == null) {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and unknown orientations are treated as upright.
            default:
                return 0;
        }
    }

    private static InputStream open(ContentResolver resolver, Uri source) throws FileNotFoundException {
        // A null stream becomes FileNotFoundException, so callers handle one kind of failure.
        InputStream in = resolver.openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException("cannot read " + source);
        }
        return in;
    }

    /**
     * Accepts null, so a stream that was never opened can be passed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with it
            }
        }
    }
}
