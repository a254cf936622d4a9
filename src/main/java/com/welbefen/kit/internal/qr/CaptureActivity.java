/*
 * Runs the camera preview on a SurfaceView and feeds frames to a ZXing reader on a background
 * HandlerThread, or decodes a picture chosen from the gallery. Either way the text ends in
 * handleResult, which acts at most once and closes the screen. The camera opens from onResume,
 * surfaceCreated or the permission grant, whichever finds both permission and surface ready, and
 * closes on onPause, surfaceDestroyed or a result. The decoding and handled flags change only on
 * the main thread and gate incoming frames, so at most one frame is decoded at a time and none
 * after a result.
 */
package com.welbefen.kit.internal.qr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.utils.ZXUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.InputStream;

/**
 * Scans a QR code or bar code with the camera, or reads one from a picture of the album. A scan
 * started by a web page (startJSScan) hands the text to the web manager's scan listener; any other
 * scan opens what the code holds: a web page, a native:// operation, or the plain text.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Intent extra marking a scan started by a web page; read by handleResult and finish.
     */
    private static final String EXTRA_JS_SCAN = "js_scan";

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private static final int REQUEST_PICK_IMAGE = 2;

    private final MultiFormatReader reader = new MultiFormatReader();

    private SurfaceHolder surfaceHolder;

    private Camera camera;

    private HandlerThread decodeThread;

    private Handler decodeHandler;

    /**
     * True while a frame is queued or being decoded.
     */
    private boolean decoding;

    /**
     * Set once a result or a cancel has been reported, so neither is sent twice and later frames
     * are ignored.
     */
    private boolean handled;

    /** Scan for the web page whose call is callbackId; the result goes to the web manager's scan listener. */
    public static void startJSScan(Activity activity, int callbackId) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(EXTRA_JS_SCAN, true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_qr_capture);
        reader.setHints(ZXUtil.HINTS);
        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_qr_scan_title);
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.mx_qr_capture_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
        surfaceHolder = ((SurfaceView) findViewById(R.id.mx_qr_capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread is created on every resume because onPause quits the previous one.
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Without permission, the camera waits for onRequestPermissionsResult. With it, the camera
        // opens here only if the surface already exists; otherwise surfaceCreated opens it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
        decodeThread.quit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            WBSysUtils.toast(this, getString(R.string.mx_qr_no_camera), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void openCamera() {
        // Prevents a second open when both onResume and surfaceCreated reach this point.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera; that case
            // joins the error path below.
            if (camera == null) {
                throw new RuntimeException("no back camera");
            }
            // Rotates only the on-screen preview to portrait; the frames given to onPreviewFrame
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            // Releases a camera that opened but failed to start, so a later openCamera can try
            // again.
            closeCamera();
            WBSysUtils.toast(this, getString(R.string.mx_qr_no_camera), Toast.LENGTH_SHORT);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Frames are decoded one at a time off the main thread; frames arriving meanwhile are skipped. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (decoding || handled || data == null) {
            return;
        }
        Camera.Size size;
        try {
            // getParameters throws once the camera is released, which can happen between frames;
            // such a frame is dropped.
            size = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        // Set before posting and cleared on the main thread after decoding, so frames arriving
        // while one is in work return at the check above.
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decodeFrame(data, width, height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decoding = false;
                        if (text != null) {
                            handleResult(text);
                        }
                    }
                });
            }
        });
    }

    /** The text of the code in an NV21 preview frame, or null. */
    String decodeFrame(byte[] data, int width, int height) {
        try {
            // Only the first width*height bytes are read, which is the luminance plane of the NV21
            // frame. The whole frame is the crop area, and nothing is flipped.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // A frame without a code makes the reader throw; this is the usual case and just
            // yields null.
            return null;
        } finally {
            // Clears the state kept by decodeWithState between attempts.
            reader.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and an answer without a picture address.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = null;
        try {
            Bitmap bitmap = loadBitmap(data.getData());
            if (bitmap != null) {
                text = ZXUtil.identifyQRCodeImage(bitmap);
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        // If the picture failed to load or decode, or held no code, the not-found message shows
        // and the scan screen stays open.
        if (TextUtils.isEmpty(text)) {
            WBSysUtils.toast(this, getString(R.string.mx_qr_not_found), Toast.LENGTH_SHORT);
        } else {
            handleResult(text);
        }
    }

    /** The picture scaled down to about 1024 px on its long side. */
    private Bitmap loadBitmap(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, not the pixels, so the sample size can be
        // chosen before the second pass reopens the stream and decodes.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // Example: a 4000x3000 picture gives 4000/1024 = 3; a 600 px picture gives 0, which is
        // raised to 1 so it decodes at full size.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Acts on a scanned code once; the scan screen then closes. */
    void handleResult(String text) {
        if (handled) {
            return;
        }
        handled = true;
        // Stops the preview so no more frames arrive while the result is acted on.
        closeCamera();
        // A web page's scan passes the text to the listener without interpreting it; since handled
        // is already set, finish does not also report a cancel.
        if (getIntent().getBooleanExtra(EXTRA_JS_SCAN, false)) {
            WebManager.ScanListener listener = MXUIEngine.getInstance().getWebManager().getScanListener();
            if (listener != null) {
                listener.onScanResult(text);
            }
            finish();
            return;
        }
        String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
        if (URLUtil.isValidUrl(text)) {
            // Addresses on the kit's own server go to the system with this app's id as the browser
            // application id; other valid addresses open in the kit's web screen.
            if (text.startsWith(serverHost)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(intent);
            } else {
                openWebPage(text);
            }
        } else if (text.startsWith("native://")) {
            NativeOperation nativeOperation = new NativeOperation();
            nativeOperation.construct(text);
            NativeOperationInvoker.getInstance().handleNativeInvoke(this, nativeOperation, null);
        } else if (text.startsWith("/") && URLUtil.isValidUrl(serverHost + text)) {
            openWebPage(serverHost + text);
        } else {
            Intent intent = new Intent(this, QRIdentifyResultActivity.class);
            intent.putExtra("qr_identify_result", true);
            intent.putExtra("result", text);
            startActivity(intent);
        }
        finish();
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(this, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        startActivity(intent);
    }

    /** A web page's scan that ends without a code is cancelled. */
    @Override
    public void finish() {
        // Covers every exit that is not a result, such as the title's back button. handled is set
        // first, so a second finish call does not cancel again.
        if (!handled && getIntent().getBooleanExtra(EXTRA_JS_SCAN, false)) {
            handled = true;
            WebManager.ScanListener listener = MXUIEngine.getInstance().getWebManager().getScanListener();
            if (listener != null) {
                listener.onScanCancel();
            }
        }
        super.finish();
    }
}
