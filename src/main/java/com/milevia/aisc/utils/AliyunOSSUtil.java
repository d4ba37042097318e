/*
 * Holds one lazily built OSS client for the whole app. Every uploadFile() first calls init(),
 * which builds the client only once credentials exist, then checks the file and starts an
 * asynchronous put; every outcome, including early failures, goes through report() onto
 * callbackExecutor.
 */
package com.milevia.aisc.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.milevia.aisc.App;
import com.milevia.aisc.configs.AliYunConfig;
import com.milevia.aisc.interfaces.UploadCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads to Aliyun OSS with the app's own credentials (AliYunConfig, filled by OSSConfig).
 * Results reach the callback one at a time on a single worker thread, never inside uploadFile()
 * and never on the main thread, so a callback may change the caller's lists and the database.
 */
public class AliyunOSSUtil {

    /**
     * volatile lets the double-checked locking in getInstance() publish a fully built instance.
     */
    private static volatile AliyunOSSUtil instance;
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    private OSS oss;

    public static AliyunOSSUtil getInstance() {
        if (instance == null) {
            synchronized (AliyunOSSUtil.class) {
                if (instance == null) {
                    instance = new AliyunOSSUtil();
                }
            }
        }
        return instance;
    }

    private AliyunOSSUtil() {
    }

    /**
     * Until the secret is set, each call tries again and uploads report failure; once the client
     * exists, later calls do nothing. synchronized keeps two threads from building two clients.
     */
    public synchronized void init() {
        if (oss == null && !TextUtils.isEmpty(AliYunConfig.ALIYUN_ACCESSKEYSECRET)) {
            OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
                    AliYunConfig.ALIYUN_ACCESSKEYID, AliYunConfig.ALIYUN_ACCESSKEYSECRET);
            ClientConfiguration conf = new ClientConfiguration();
            // 15 s connect and socket timeouts, at most 5 requests at once and 2 retries per
            // failed request.
            conf.setConnectionTimeout(15 * 1000);
            conf.setSocketTimeout(15 * 1000);
            conf.setMaxConcurrentRequest(5);
            conf.setMaxErrorRetry(2);
            oss = new OSSClient(App.getApp(), AliYunConfig.ALIYUN_ENDPOINT, credentialProvider, conf);
        }
    }

    /**
     * 上传文件，对象名为objKey + fileName
     */
    public void uploadFile(String bucketName, String objKey, String filePath, String fileName, UploadCallback uploadCallback) {
        init();
        if (oss == null || !new File(filePath).exists()) {
            report(uploadCallback, false);
            return;
        }
        // No separator is added: objKey "task/12/" and fileName "a.jpg" give the object
        // "task/12/a.jpg".
        PutObjectRequest put = new PutObjectRequest(bucketName, objKey + fileName, filePath);
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                report(uploadCallback, true);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Either exception may be null, depending on whether the failure was local or came
                // from the server.
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e("AliyunOSSUtil", serviceException.getErrorCode() + " " + serviceException.getRawMessage());
                }
                report(uploadCallback, false);
            }
        });
    }

    private void report(UploadCallback uploadCallback, boolean success) {
        // With a null callback the result is dropped.
        if (uploadCallback != null) {
            callbackExecutor.execute(() -> uploadCallback.onUploadComplete(success));
        }
    }
}
