package com.milevia.aisc;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Host side: a finger on the slide check, dragging the handle of a SlideValidatorView by touch. */
public final class Slide {

    private Slide() {
    }

    /** Drags the handle until the piece stands at this x of the puzzle image, then lets go. */
    public static void drag(View validator, int imageX) {
        View handle = validator.findViewById(R.id.slide);
        ImageView back = validator.findViewById(R.id.iv_bg);
        float scale = 1f * back.getLayoutParams().width / ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth();
        float grip = handle.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grip, 1, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE,
                grip + Math.round(imageX * scale) - handle.getX(), 1, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, grip, 1, 0));
    }
}
