// Stand-in for EasyImage 1.3.1 (not served by Maven Central): only the members this app calls, written from its callers.
package pl.aprilapps.easyphotopicker;

/** Callbacks with empty error and cancel handlers. */
public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
