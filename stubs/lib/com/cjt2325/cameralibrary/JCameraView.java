// Stand-in for CameraView's JCameraView (com.cjt2325.cameralibrary): the camera is a device, so this is a plain view with a tip and
// the left and right buttons; a host makes it deliver a picture (takePicture), a recorded video (recordVideo) or a camera error.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JCameraView extends FrameLayout {
    private final TextView tipView;
    private boolean captureOnly;
    private String saveVideoPath;
    private int features;
    private int mediaQuality;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;

    public JCameraView(Context context, AttributeSet attrs) {
        // The attributes go only to FrameLayout, unlike CameraView, which reads its icon and
        // duration attributes from them.
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        addView(tipView, new LayoutParams(-2, -2, Gravity.CENTER));
        Button left = new Button(context);
        left.setText("返回");
        left.setTag("left");
        left.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick();
            }
        });
        addView(left, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        Button right = new Button(context);
        right.setText("相册");
        right.setTag("right");
        right.setOnClickListener(v -> {
            if (rightClickListener != null) {
                rightClickListener.onClick();
            }
        });
        addView(right, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
    }

    public void setCaptureOnly(boolean captureOnly) {
        this.captureOnly = captureOnly;
    }

    public void setSaveVideoPath(String saveVideoPath) {
        this.saveVideoPath = saveVideoPath;
    }

    public void setFeatures(int features) {
        // Only stored; in CameraView the features choose whether the capture button takes
        // pictures, records or both.
        this.features = features;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setMediaQuality(int quality) {
        // Only stored; CameraView sets the recording's bitrate from it.
        this.mediaQuality = quality;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setRightClickListener(ClickListener listener) {
        this.rightClickListener = listener;
    }

    public void onDestroy() {
        jCameraListener = null;
        errorListener = null;
    }

    /** Host side: the camera took this picture. */
    public void takePicture(Bitmap bitmap) {
        if (jCameraListener != null) {
            jCameraListener.captureSuccess(bitmap);
        }
    }

    /**
     * Host side: the camera recorded this video. Writes it into the save-video folder and hands its
     * path and first frame to the listener; returns the path, or null when only capture is allowed
     * or the file can't be written (then the error listener is told).
     */
    public String recordVideo(byte[] video, Bitmap firstFrame) {
        if (captureOnly) {
            return null;
        }
        File dir = new File(saveVideoPath);
        File file = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(video);
            }
        } catch (IOException e) {
            reportCameraError();
            return null;
        }
        if (jCameraListener != null) {
            jCameraListener.recordSuccess(file.getPath(), firstFrame);
        }
        return file.getPath();
    }

    private void reportCameraError() {
        if (errorListener != null) {
            errorListener.onError();
        }
    }
}
