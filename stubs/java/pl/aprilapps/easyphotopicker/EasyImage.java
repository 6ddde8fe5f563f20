// Stand-in for EasyImage 1.3.1 (not served by Maven Central): only the members this app calls, written from its callers.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a chooser of gallery apps and the camera, and turns its result into a File in the app's
 * cache dir (cache/EasyImage/). The camera returns only its small preview bitmap here (no
 * EXTRA_OUTPUT, so no FileProvider is needed).
 */
public class EasyImage {
    /** Request code of the chooser; fits in the 16 bits a support Fragment allows. */
    public static final int REQ_SOURCE_CHOOSER = 0b1101101100000 | (1 << 14);
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /** Starts the chooser for result; type is handed back to the callbacks. */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        fragment.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_TYPE, type).apply();
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
        fragment.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    /** Returns false for results of other requests; otherwise reports the picked file, the cancel or the error. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) return false;
        int type = activity == null ? 0 : activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_TYPE, 0);
        boolean camera = data == null || data.getData() == null;
        ImageSource source = camera ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return true;
        }
        try {
            if (activity == null) throw new IllegalStateException("no activity to read the picked image with");
            File dir = new File(activity.getCacheDir(), "EasyImage");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("cannot create " + dir);
            File file;
            if (!camera) {
                Uri uri = data.getData();
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType(activity, uri));
                file = new File(dir, "ei_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new java.io.IOException("cannot open " + uri);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            } else {
                // Unlike EasyImage, which has the camera write a full-size photo to a file it
                // passes as EXTRA_OUTPUT, this stub keeps only the thumbnail bitmap from the
                // "data" extra.
                Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (bitmap == null) throw new java.io.IOException("the camera returned no picture");
                file = new File(dir, "ei_" + System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
            }
            callbacks.onImagePicked(file, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
        return true;
    }

    /** The Uri's MIME type, or null when its provider does not tell. */
    private static String mimeType(Context context, Uri uri) {
        try {
            return context.getContentResolver().getType(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
