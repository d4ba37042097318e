/*
 * Stateless singleton whose getOSSConfig copies the OSS settings from the asset file into
 * AliYunConfig's static fields. It must run before those fields are read.
 */
package com.milevia.aisc.utils;

import com.milevia.aisc.App;
import com.milevia.aisc.configs.AliYunConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * Fills AliYunConfig (endpoint, access key id and secret, bucket) from the app's
 * assets/oss.properties.
 */
public class OSSConfig {

    private static volatile OSSConfig instance;

    public static OSSConfig getInstance() {
        if (instance == null) {
            synchronized (OSSConfig.class) {
                if (instance == null) {
                    instance = new OSSConfig();
                }
            }
        }
        return instance;
    }

    private OSSConfig() {
    }

    public void getOSSConfig() {
        try (InputStream in = App.getApp().getAssets().open("oss.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            // A key missing from the file sets its field to null; only bucketName falls back to
            // the field's current value.
            AliYunConfig.ALIYUN_ENDPOINT = properties.getProperty("endpoint");
            AliYunConfig.ALIYUN_ACCESSKEYID = properties.getProperty("accessKeyId");
            AliYunConfig.ALIYUN_ACCESSKEYSECRET = properties.getProperty("accessKeySecret");
            AliYunConfig.ALIYUN_BUCKETNAME = properties.getProperty("bucketName", AliYunConfig.ALIYUN_BUCKETNAME);
        } catch (Exception e) {
            // If the asset cannot be opened or parsed, every field keeps its previous value.
            e.printStackTrace();
        }
    }
}
