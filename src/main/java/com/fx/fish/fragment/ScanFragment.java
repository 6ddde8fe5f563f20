/*
 * Hosts a camera barcode scanner with a ScanningView overlay added above the preview. The camera
 * opens only when the fragment is resumed and its preview surface exists, whichever comes last.
 * onResume and surfaceCreated share the hasSurface and mIsResumed flags to decide which of them
 * calls initCamera. onPause stops the decode handler and closes the driver, so the next resume
 * starts a fresh session. handleDecode opens scanned links with a matching host in an in-app web
 * page, with the user id appended.
 */
package com.fx.fish.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.camera.CameraManager;
import com.fx.decoding.CaptureActivityHandler;
import com.fx.decoding.InactivityTimer;
import com.fx.fish.R;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.utils.LoginManager;
import com.fx.fish.widget.ScanningView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class ScanFragment extends Fragment implements SurfaceHolder.Callback,
        ScanningView.FramingRectLayoutDefinedListener {

    public static final String KEY_BARCODE = "barcode";
    public static final String KEY_RESULT = "result";
    public static String KEY_TYPE = "type";

    /**
     * Set by initCamera after the camera opens, and cleared in onPause.
     */
    private CaptureActivityHandler handler;
    /**
     * True while the preview surface exists: set in surfaceCreated and cleared in
     * surfaceDestroyed.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private ScanningView scanningView;

    private FrameLayout rootView;

    /**
     * When true, initCamera turns the flash on right after opening the driver.
     */
    private boolean mFlashState = false;
    /**
     * Keeps surfaceCreated from opening the camera while the fragment is paused.
     */
    private boolean mIsResumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capture, container, false);
        rootView = view.findViewById(R.id.scan_root);
        // Initialised here, before the lifecycle methods below call CameraManager.get().
        CameraManager.init(getActivity());

        scanningView = new ScanningView(getActivity(), null);
        // Index 1 places the overlay after the first child of the root layout, so it draws over
        // that child.
        rootView.addView(scanningView, 1);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(getActivity());
        scanningView.setFramingRectLayoutDefinedListener(this);
        getActivity().setTitle("扫一扫");

        return view;
    }

    @Override
    public void onFramingRectLayoutDefined(Rect rect) {
        // Detaches after the first rect, so each layout notifies only once. onConfigurationChanged
        // re-attaches the listener so the new layout reports again.
        scanningView.setFramingRectLayoutDefinedListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        scanningView.setFramingRectLayoutDefinedListener(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        SurfaceView surfaceView = rootView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Both values are passed to the CaptureActivityHandler constructor and are reset on every
        // resume. Nothing in this class sets them otherwise.
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        if (handler != null) {
            // The handler is stopped and dropped before the driver closes, so initCamera builds a
            // new one on the next resume.
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        // Clears the keep-screen-on flag that initCamera sets.
        keepScreenOn(false);
        inactivityTimer.shutdown();
        CameraManager cameraManager = CameraManager.get();
        if (cameraManager != null) {
            cameraManager.release();
        }
        super.onDestroy();
    }

    public void handleDecode(Result result, Bitmap barcode) {
        Log.d("", "handleDecode barcode = " + barcode);
        inactivityTimer.onActivity();
        Log.d(" result.getText()", " result.getText() = " + result.getText());
        String resultString = result.getText();
        // Empty text does nothing beyond the timer update above.
        if (!TextUtils.isEmpty(resultString)) {
            // 扫描到本站(shop.example、保修页repair.example及其子域名)网址时在内置网页中打开，并附带用户id
            Uri uri = Uri.parse(resultString);
            // The optional "(.+\.)?" group lets any subdomain match as well as the bare domains.
            // Other hosts and non-http text are ignored.
            if (resultString.startsWith("http") && uri.getHost() != null && uri.getHost().matches("(.+\\.)?(shop|repair)\\.example")){
                Bundle bundle = new Bundle();
                // The uid stays empty when no user info exists or the id is empty, so the
                // parameter is always appended, possibly as "uid=".
                String uid = "";
                LoginManager loginManager = new LoginManager();
                if (loginManager.getUserInfo()!=null){
                    uid = loginManager.getUserInfo().getUserId();
                    if (TextUtils.isEmpty(uid)){
                        uid = "";
                    }
                }
                // appendQueryParameter keeps the existing query and adds uid after it, so "?a=1"
                // becomes "?a=1&uid=42".
                resultString = uri.buildUpon().appendQueryParameter("uid", uid).build().toString();
                bundle.putString("url", resultString);
                Intent intent = new Intent(getContext(), AppFragmentActivity.class);
                // The host activity receives the web fragment's class name, plus a bundle whose
                // "url" key carries the link.
                intent.putExtra(BaseConstant.FRAGMENT_NAME,
                        BaseWebViewFragment.class.getName());
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle);
                startActivity(intent);
            }
        }
    }

    private void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // If opening the camera fails with an IO or runtime error, the screen flag is cleared and
        // the method returns without creating a handler, so no decoding runs.
        try {
            CameraManager.get().openDriver(surfaceHolder);
            keepScreenOn(true);
            if (mFlashState) {
                CameraManager.get().turnOnFlash();
            }
        } catch (IOException | RuntimeException e) {
            keepScreenOn(false);
            return;
        }
        // An existing handler is reused. A new one is made only after onPause has cleared the old
        // one.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera opens only while the fragment is resumed and no surface has been recorded
        // yet.
        if (mIsResumed && !hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume installs the callback and waits for a new surface instead
        // of opening the camera itself.
        hasSurface = false;
    }

    public ScanningView getScanningView() {
        return scanningView;
    }

    /**
     * Returns null before the camera opens and after onPause, so callers must check.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        scanningView.drawViewfinder();
    }
}
