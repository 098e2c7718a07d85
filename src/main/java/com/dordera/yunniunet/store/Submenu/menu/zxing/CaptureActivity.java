/*
 * Runs a QR scan loop on the camera. Once the preview surface exists the camera opens, and each
 * single requested preview frame is decoded on one worker thread while the main thread waits for
 * the answer. A frame with no code asks for the next one; a code stops the loop by clearing
 * scanning and goes to the subclass through handleDecode. Camera access follows the surface and
 * the activity: surfaceCreated and onResume open it, surfaceDestroyed and onPause release it, and
 * onDestroy stops the worker.
 */
package com.dordera.yunniunet.store.Submenu.menu.zxing;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.zxing.decoding.ScanHelper;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫一扫: shows the camera preview and decodes its frames with zxing, one at a time off the main
 * thread. A code found is handed to handleDecode on the main thread, and decoding pauses until
 * restartPreview(). Subclasses act on the result.
 */
public abstract class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Brings each decode outcome back to the main thread, where the camera and scanning are used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so ScanHelper's single reader is never used by two frames at once.
     */
    private ExecutorService decoder;
    private ScanHelper scanHelper;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * False between a result and restartPreview; while false no frame is requested or decoded.
     */
    private boolean scanning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setTitleText("扫一扫");
        scanHelper = new ScanHelper(this);
        decoder = Executors.newSingleThreadExecutor();
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    /**
     * Called on the main thread with each code read; decoding stays paused until restartPreview().
     */
    public abstract void handleDecode(Result result, Bitmap barcode);

    /** Resumes decoding after a result. */
    public void restartPreview() {
        scanning = true;
        // Does nothing while the camera is closed; openCamera requests the first frame when it
        // reopens.
        requestFrame();
    }

    /** Tells the user the code was read. */
    public void onDecodeHandled() {
        scanHelper.vibrate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // surfaceHolder is null until surfaceCreated and after surfaceDestroyed, so the first open
        // after onCreate happens in surfaceCreated instead.
        if (surfaceHolder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        closeCamera();
    }

    private void openCamera() {
        // Both onResume and surfaceCreated can call this, so a camera already open is left as it
        // is.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null on a device without a back camera; the exception that
            // follows is caught below like any other failure.
            camera = Camera.open();
            // Rotates only the on-screen preview to portrait; frames passed to onPreviewFrame stay
            // in the sensor orientation, which QR decoding accepts.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Starts the frame loop, with one request in flight at a time.
            requestFrame();
        } catch (Exception e) {
            // Releases a half-opened camera so a later openCamera can try again.
            closeCamera();
            ToastUtils.showToast(this, "无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Preview stops before release, and camera becomes null so requestFrame stops asking
            // and openCamera can reopen.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestFrame() {
        if (camera != null && scanning) {
            // One-shot, so the camera delivers a single frame and frames never queue up behind a
            // slow decode.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read from the camera each time, because the luminance source needs this buffer's exact
        // width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeFrame(data, size.width, size.height);
    }

    /**
     * Decodes one preview frame (NV21 or any YUV whose first width*height bytes are the luminance)
     * off the main thread: a code goes to handleDecode, else the next frame is asked for.
     */
    public void decodeFrame(final byte[] data, final int width, final int height) {
        // Drops frames that arrive after a result, until restartPreview.
        if (!scanning) {
            return;
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the whole frame as the crop, unmirrored.
                PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                final Result result = scanHelper.decode(frame);
                // The thumbnail, a reduced grey image of the frame, is built only when a code was
                // found.
                final Bitmap barcode = result == null ? null : Bitmap.createBitmap(frame.renderThumbnail(),
                        frame.getThumbnailWidth(), frame.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            // No code: ask for the next frame, which does nothing if the camera
                            // has closed or scanning is off.
                            requestFrame();
                        } else if (scanning && !isFinishing()) {
                            scanning = false;
                            handleDecode(result, barcode);
                        }
                    }
                });
            }
        });
    }
}
