/*
 * Returns one barcode or QR code, read from the camera preview or typed into the box, as the
 * activity result. The camera opens only once both a decode thread and a preview surface exist.
 * For that reason onResume and surfaceCreated both call startCamera, and whichever comes second
 * succeeds. Frames are requested one at a time, decoded on the HandlerThread, and the outcome is
 * posted back to the main thread, which either returns the text or requests the next frame. The
 * previewing flag, changed only on the main thread, lets results that arrive late be dropped.
 */
package com.valnevik.yifa.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码页面：用相机预览识别条码/二维码，结果以 "barcode" 字符串放入 RESULT_OK 的 Intent 返回给调用者。
 * 预览帧在后台线程用 zxing 解码；下方的输入框可以手动输入条码（或接收扫码枪的输入）作为备用。
 */
public class ScanQrcodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /** 非连续对焦的相机每隔这么久对焦一次 */
    private static final long AUTO_FOCUS_INTERVAL = 2000L;
    /** 选取预览尺寸时以 1280x720 为目标 */
    private static final int TARGET_PREVIEW_AREA = 1280 * 720;

    TitleView titleView;
    SurfaceView svPreview;
    EditText etCode;
    Button btnOk;

    private Camera camera;
    /**
     * Tracks whether the SurfaceView's surface exists, since the camera can be attached only to a
     * live surface.
     */
    private boolean hasSurface;
    private boolean previewing;
    /**
     * Set after the first request, so later startCamera calls do not ask again. One such call is
     * onResume running after the permission dialog closes.
     */
    private boolean permissionAsked;
    /**
     * True only when the camera uses plain auto focus and so needs autoFocusTask to refocus it.
     */
    private boolean autoFocusLoop;
    /**
     * Size actually applied to the preview, used to interpret each frame's byte array.
     */
    private int previewWidth;
    private int previewHeight;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself every AUTO_FOCUS_INTERVAL while all three conditions hold
            // and stops once any of them fails. stopCamera also removes any pending run.
            if (camera != null && previewing && autoFocusLoop) {
                try {
                    // A null callback is passed because decoding goes on with new frames whatever
                    // the focus result.
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    // 对焦失败不影响解码，下次再试
                }
                mainHandler.postDelayed(this, AUTO_FOCUS_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        titleView = (TitleView) findViewById(R.id.titleView);
        svPreview = (SurfaceView) findViewById(R.id.svPreview);
        etCode = (EditText) findViewById(R.id.etCode);
        btnOk = (Button) findViewById(R.id.btnOk);

        titleView.setTitle(getString(R.string.scan_qrcode_title));
        titleView.setRightImageVisibility(View.GONE);
        titleView.setRightTextVisibility(View.GONE);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTypedCode();
            }
        });
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the keyboard's Done action or when an Enter key is released. Only
                // ACTION_UP counts, so one press submits once, and event is null for plain IME
                // actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    submitTypedCode();
                    return true;
                }
                return false;
            }
        });

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Tells zxing to decode byte content as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        svPreview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a new decode thread on each resume. startCamera returns early until
        // decodeHandler exists, so the camera never opens before this point.
        decodeThread = new HandlerThread("ScanQrcodeDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        if (hasSurface) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped before the thread quits, so no further frames are handed to it.
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A grant opens the camera only if the surface already exists; otherwise
            // surfaceCreated opens it later.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasSurface) {
                    startCamera();
                }
            } else {
                ToastUtil.showToastShort(getString(R.string.scan_qrcode_no_permission));
            }
        }
    }

    /**
     * 打开相机并开始预览。没有相机权限时先申请（只申请一次），打不开相机时提示并保留手动输入。
     */
    private void startCamera() {
        // Nothing to do if the camera is already open, or if this runs before onResume or after
        // onPause.
        if (camera != null || decodeHandler == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true;
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            // Returns even after requesting; the permission result callback starts the camera if
            // access is granted.
            return;
        }
        try {
            int cameraId = findBackCamera();
            if (cameraId < 0) {
                ToastUtil.showToastShort(getString(R.string.scan_qrcode_open_camera_failed));
                return;
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                ToastUtil.showToastShort(getString(R.string.scan_qrcode_open_camera_failed));
                return;
            }
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus needs no loop, but plain auto focus does. With neither mode
            // available, the focus mode is left unchanged and no loop runs.
            autoFocusLoop = false;
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop = true;
            }
            camera.setParameters(parameters);
            // The size is read back after setParameters, so frames are interpreted with the size
            // the camera actually applied.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            camera.setPreviewDisplay(svPreview.getHolder());
            camera.startPreview();
            previewing = true;
            if (autoFocusLoop) {
                mainHandler.post(autoFocusTask);
            }
            // Asks for the first frame; each later frame is requested only after the previous
            // decode finishes.
            requestFrame();
        } catch (Exception e) {
            // Any failure while opening or configuring releases the camera so a later call can try
            // again, and manual entry keeps working.
            stopCamera();
            ToastUtil.showToastShort(getString(R.string.scan_qrcode_open_camera_failed));
        }
    }

    private void stopCamera() {
        previewing = false;
        mainHandler.removeCallbacks(autoFocusTask);
        if (camera != null) {
            try {
                // The preview callback is cleared before stopping. These calls are wrapped because
                // they can throw, and release still runs afterwards.
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                // 相机已被释放
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * 请求下一帧预览数据；每帧解码完成后才请求下一帧，避免积压。
     */
    private void requestFrame() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The handler is copied to a local because onPause sets the field to null; a frame that
        // arrives after that is dropped.
        final Handler handler = decodeHandler;
        if (data == null || handler == null || !previewing) {
            return;
        }
        // Dimensions are captured now, so the decode job uses the size that produced this frame
        // even if the camera restarts.
        final int width = previewWidth;
        final int height = previewHeight;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String code = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after stopCamera are ignored, and no new frame is
                        // requested.
                        if (!previewing) {
                            return;
                        }
                        if (code != null) {
                            returnCode(code);
                        } else {
                            requestFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * 解码一帧 NV21 预览数据：先按原方向，再把亮度平面旋转 90 度再试一次（竖屏时条码在帧里是竖着的）。
     *
     * @return 识别出的内容，识别不出时为 null
     */
    private String decode(byte[] data, int width, int height) {
        // NV21 data begins with a full width*height luminance plane, so any shorter array is
        // rejected rather than read past its end.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        String code = decodeLuminance(data, width, height);
        if (code == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Turns the plane 90 degrees clockwise into an image that is height pixels
                    // wide. For a 4x2 frame, the pixel at x=0, y=0 moves to index 0*2+2-1-0 = 1,
                    // the end of the new first row.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // Width and height are swapped to match the rotated plane.
            code = decodeLuminance(rotated, height, width);
        }
        return code;
    }

    private String decodeLuminance(byte[] yuv, int width, int height) {
        // Uses the whole frame as the crop area, unmirrored; only the luminance bytes are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Clears the reader's state after every attempt, whether it succeeded or failed,
            // before the next frame.
            reader.reset();
        }
    }

    private void submitTypedCode() {
        // Returns the trimmed text. Empty or all-space input shows a message and keeps the page
        // open.
        String code = etCode.getText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            ToastUtil.showToastShort(getString(R.string.scan_qrcode_input_empty));
        } else {
            returnCode(code);
        }
    }

    /**
     * 把识别或输入的内容以 "barcode" 返回给调用者并关闭页面
     */
    private void returnCode(String code) {
        // Stopping first clears previewing, so a decode still in flight cannot return a second
        // code.
        stopCamera();
        Intent data = new Intent();
        data.putExtra("barcode", code);
        setResult(RESULT_OK, data);
        finish();
    }

    private int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // If there is no back camera, camera 0 is used. -1 means the device has no camera at all,
        // and startCamera then shows the error.
        return count > 0 ? 0 : -1;
    }

    /**
     * 按屏幕方向和相机安装方向计算预览画面需要旋转的角度
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front cameras are mirrored, so the rotation is added and then inverted. For example, a
        // back camera mounted at 90 on an unrotated screen gives (90-0+360)%360 = 90, and a front
        // camera at 270 gives (360-270)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 选面积最接近 1280x720 的预览尺寸：太小识别率低，太大解码慢
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Keeps the size whose area is closest to the target, and ties keep the earlier
                // size. From 1920x1080 (2073600, off by 1152000) and 640x480 (307200, off by
                // 614400), 640x480 is chosen.
                if (best == null || Math.abs(size.width * size.height - TARGET_PREVIEW_AREA)
                        < Math.abs(best.width * best.height - TARGET_PREVIEW_AREA)) {
                    best = size;
                }
            }
        }
        // Null when the camera lists no sizes, in which case startCamera keeps the default preview
        // size.
        return best;
    }
}
