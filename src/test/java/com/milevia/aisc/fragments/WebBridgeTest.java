package com.milevia.aisc.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import com.cjt2325.cameralibrary.JCameraView;
import com.milevia.aisc.App;
import com.milevia.aisc.AppTestRunner;
import com.milevia.aisc.Await;
import com.milevia.aisc.R;
import com.milevia.aisc.activity.CameraOrVideoActivity;
import com.milevia.aisc.activity.MainActivity;
import com.milevia.aisc.bean.Task;
import com.milevia.aisc.db.AiscDB;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The work-order page's NativeAPI, with the page on the order tab of MainActivity. */
@RunWith(AppTestRunner.class)
@Config(shadows = Pages.ShadowPage.class)
public class WebBridgeTest {

    @Test
    public void captureOrVideoStoresPhotosAndVideosOnTheTask() throws Exception {
        MainActivity main = Pages.signedInOn(R.id.rb_order);
        WebView page = Pages.page(main.getSupportFragmentManager().findFragmentByTag("index1"));

        Pages.call(page, "NativeAPI", "captureOrVideo", "job-cam");
        Intent camera = Pages.started(CameraOrVideoActivity.class);
        ActivityController<CameraOrVideoActivity> screen = Robolectric.buildActivity(CameraOrVideoActivity.class, camera).setup();
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ((JCameraView) screen.get().findViewById(R.id.jcameraview)).takePicture(photo);
        Pages.finish(screen, main, camera);
        JSONObject shown = Pages.arg(Pages.awaitScript(page, "showNativeFile("));
        assertEquals("1", shown.getString("type"));
        assertTrue(shown.getString("imageData").length() > 0);
        Await.until(() -> Pages.stored("job-cam") != null && Pages.stored("job-cam").taskImages != null);
        assertEquals(shown.getString("localPath"), Pages.stored("job-cam").taskImages.get(0));
        assertTrue(new File(shown.getString("localPath")).exists());
    }
}
