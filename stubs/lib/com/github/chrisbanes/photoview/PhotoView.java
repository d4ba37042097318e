// Stand-in for PhotoView (com.github.chrisbanes.photoview): a plain ImageView that layouts can hold and Glide can load into.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Nothing here zooms, unlike the library's PhotoView with its pinch and double-tap zoom.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
