// Stand-in for CameraView's ClickListener (com.cjt2325.cameralibrary): the left or right button of the camera view was clicked.
package com.cjt2325.cameralibrary.listener;

public interface ClickListener {

    void onClick();
}
