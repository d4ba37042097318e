/*
 * onCreate reads the mode flag, configures the ZXing reader and builds the whole UI in code.
 * onResume opens the camera once its TextureView surface exists. The preview then runs a chain of
 * one-shot frame callbacks, each passing the frame to decodeFrame, which hands any decoded text to
 * onResult. The camera is released in onPause and when the surface is destroyed. openCamera,
 * requestFrame and releaseCamera all check camera for null, so the chain stops with the release
 * and the next onResume reopens the camera.
 */
package com.milevia.module.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码页面：解析相机预览帧中的二维码/条形码。
 * Single mode returns RESULT_OK with the String extra "scanResult" on the first code found. With
 * the extra "isContinuously" it collects distinct codes and returns them as the ArrayList extra
 * "scanResultList" when the user taps 完成. Frames come from the camera preview, or from a host
 * through decodeFrame.
 */
public class ScanActivity extends AppCompatActivity {

    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Holds distinct codes in the order first seen; it is read only in continuous mode.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private boolean isContinuously;
    /**
     * Created only in continuous mode, and onResult touches it only on that path.
     */
    private TextView tvResults;
    private TextureView textureView;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isContinuously = getIntent().getBooleanExtra("isContinuously", false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time per frame for better detection; UTF-8 is the character set
        // assumed for byte-mode content.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        textureView = new TextureView(this);
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(32, 32, 32, 32);
        TextView tvHint = new TextView(this);
        tvHint.setTextColor(Color.WHITE);
        tvHint.setText(isContinuously ? "将条码放入画面中，可连续扫描" : "将二维码/条码放入画面中，即可自动扫描");
        panel.addView(tvHint);
        if (isContinuously) {
            tvResults = new TextView(this);
            tvResults.setTextColor(Color.WHITE);
            panel.addView(tvResults);
            Button btnFinish = new Button(this);
            btnFinish.setText("完成");
            btnFinish.setOnClickListener(v -> finishWithList());
            panel.addView(btnFinish);
        }
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface survived a pause, it is already available and the listener will not fire
        // again, so the camera is opened here directly.
        if (textureView.isAvailable()) {
            openCamera(textureView.getSurfaceTexture());
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                releaseCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera(SurfaceTexture surface) {
        // Does nothing if the camera is already open or CAMERA permission is missing. Permission
        // is never requested here, so without it the preview stays black.
        if (camera != null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview for portrait; the frame bytes keep the sensor
            // orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            // The focus mode is applied only when listed as supported, because setParameters
            // rejects unsupported values.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewTexture(surface);
            camera.startPreview();
            requestFrame();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the half-opened camera so a later onResume can try again.
            releaseCamera();
        }
    }

    /**
     * Asks the camera for one preview frame (NV21, whose first plane is the luminance).
     */
    private void requestFrame() {
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            decodeFrame(data, size.width, size.height);
            // Re-arms for the next frame until the activity finishes. In single mode a hit calls
            // finish inside decodeFrame, which ends the chain.
            if (!isFinishing()) {
                requestFrame();
            }
        });
    }

    private void releaseCamera() {
        if (camera != null) {
            // Callbacks are detached before the preview stops and the camera is released. Setting
            // camera to null lets openCamera run again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one camera frame whose first width*height bytes are the luminance plane (NV21/YUV).
     *
     * @return the decoded text, or null when the frame holds no readable code
     */
    public String decodeFrame(byte[] yuv, int width, int height) {
        // Uses the whole frame as the crop area, with no horizontal mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // reset runs on every path, found or not, so no state from decodeWithState carries
            // into the next frame.
            reader.reset();
        }
        onResult(result.getText());
        return result.getText();
    }

    private void onResult(String text) {
        if (!isContinuously) {
            Intent data = new Intent();
            data.putExtra("scanResult", text);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // A code seen again in later frames is ignored, so holding one code in view adds it only
        // once.
        if (!results.contains(text)) {
            results.add(text);
            tvResults.setText(String.join("\n", results));
        }
    }

    private void finishWithList() {
        Intent data = new Intent();
        // Returned with RESULT_OK even when the list is empty.
        data.putStringArrayListExtra("scanResultList", results);
        setResult(RESULT_OK, data);
        finish();
    }
}
