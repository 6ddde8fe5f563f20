package com.fx.fish.utils.crop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Builds the request to {@link CropImageActivity}, in the style of android-crop:
 * {@code Crop.of(source, output).asSquare().start(context, fragment)}. The fragment gets
 * {@link #REQUEST_CROP} back in onActivityResult; on success the cropped image has been written to
 * the output Uri, which {@link #getOutput(Intent)} reads from the result. Also starts the system
 * picker for the source image with {@link #pickImage(Fragment, int)}.
 */
public class Crop {

    /** The request code of {@link #start(Context, Fragment)}. */
    public static final int REQUEST_CROP = 6709;
    /** The usual request code for {@link #pickImage(Fragment, int)}. */
    public static final int REQUEST_PICK = 9162;
    /** The result code when the image could not be read or written; see {@link #getError(Intent)}. */
    public static final int RESULT_ERROR = 404;

    /** Names of the extras of the crop intent and its result. */
    interface Extra {
        /**
         * Read by CropImageActivity; both sides must use these names.
         */
        String ASPECT_X = "aspect_x";
        String ASPECT_Y = "aspect_y";
        String AS_CIRCLE = "as_circle";
        String ERROR = "error";
    }

    /**
     * One intent filled in by the chained calls; getIntent returns this same object.
     */
    private final Intent cropIntent;

    private Crop(Uri source, Uri output) {
        cropIntent = new Intent();
        cropIntent.setData(source);
        // The crop screen writes to this Uri and returns it under the same extra.
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    /**
     * Starts a crop of the image at {@code source} (a content or file Uri), to be written to
     * {@code output}.
     */
    public static Crop of(Uri source, Uri output) {
        return new Crop(source, output);
    }

    /** Crops to a square: the largest one centred in the image. */
    public Crop asSquare() {
        cropIntent.putExtra(Extra.ASPECT_X, 1);
        cropIntent.putExtra(Extra.ASPECT_Y, 1);
        return this;
    }

    /** Makes the crop a circle, transparent outside it; the result is a square PNG. */
    public Crop asCircle() {
        cropIntent.putExtra(Extra.AS_CIRCLE, true);
        // A circle needs a square, so the aspect is forced to 1:1.
        return asSquare();
    }

    /** Opens the crop screen; the result goes to {@code fragment} with {@link #REQUEST_CROP}. */
    public void start(Context context, Fragment fragment) {
        fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
    }

    /** The intent that opens the crop screen. */
    public Intent getIntent(Context context) {
        // setClass makes the intent explicit, so only CropImageActivity receives it.
        cropIntent.setClass(context, CropImageActivity.class);
        return cropIntent;
    }

    /** The Uri the cropped image was written to, from the crop result; null if there is none. */
    public static Uri getOutput(Intent result) {
        // Null when there is no result or it lacks the extra, e.g. after a cancel.
        return result == null ? null : (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** Why the crop failed, from a result with {@link #RESULT_ERROR}; null if it does not say. */
    public static Throwable getError(Intent result) {
        return result == null ? null : (Throwable) result.getSerializableExtra(Extra.ERROR);
    }

    /**
     * Lets the user choose an image with the system picker; the result, whose data is the image
     * Uri, goes to {@code fragment} with {@code requestCode}.
     */
    public static void pickImage(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), "没有可以选择图片的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
