/*
 * Each start command runs one download: the file name comes from the intent extras, a progress
 * notification follows DownloadUtil's listener, and on completion the file is renamed, its name
 * stored in AppConstants.updateFileName and the installer opened. The listener callbacks share the
 * notification builder and stop only their own startId.
 */
package com.milevia.aisc.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.milevia.aisc.R;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.interfaces.DownloadListener;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.DownloadUtil;

import java.io.File;

/**
 * 下载新版本APK到getExternalFilesDir(DIRECTORY_DOWNLOADS)/aisc_<version>[.<nb_version>].apk，
 * 通知栏显示进度，下载完成后请求安装并停止服务。
 * 先写入.tmp文件，完成后再改名，未下载完的文件不会被当作安装包。
 */
public class DownLoadService extends Service {

    private static final String CHANNEL_ID = "download";
    /**
     * All downloads share this id, so a second download overwrites the first one's notification.
     */
    private static final int NOTIFICATION_ID = 4;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no URL or version, so only this start is stopped.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        int version = intent.getIntExtra("version", 0);
        boolean isNB = intent.hasExtra("nb_version");
        // Example: version 12 with nb_version 3 gives "aisc_12.3.apk", without the nb_version
        // extra "aisc_12.apk"; a missing version reads as 0.
        String apkName = "aisc_" + version + (isNB ? "." + intent.getIntExtra("nb_version", 0) : "") + ".apk";
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName);
        File tmpFile = new File(apkFile.getPath() + ".tmp");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载通知", NotificationManager.IMPORTANCE_LOW));
        }
        // setOnlyAlertOnce keeps each progress update from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在下载新版本")
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        new DownloadUtil().startDownload(intent.getStringExtra("url"), tmpFile, new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                notificationManager.notify(NOTIFICATION_ID, builder.setProgress(100, progress, false).build());
            }

            @Override
            public void onComplete(File result) {
                notificationManager.cancel(NOTIFICATION_ID);
                // A failed rename goes through the error path, which deletes the temporary file
                // and reports failure.
                if (!result.renameTo(apkFile)) {
                    onError();
                    return;
                }
                AppConstants.updateFileName = apkName;
                if (isNB) {
                    AppConstants.nbUpdateState = 2;
                }
                CommonUtil.install(DownLoadService.this, apkName);
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping download keeps running.
                stopSelf(startId);
            }

            @Override
            public void onError() {
                tmpFile.delete();
                if (isNB) {
                    AppConstants.nbUpdateState = 0;
                }
                // Zero max and progress remove the bar; the notification stays, titled as failed.
                notificationManager.notify(NOTIFICATION_ID, builder.setContentTitle("下载失败").setProgress(0, 0, false).build());
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
