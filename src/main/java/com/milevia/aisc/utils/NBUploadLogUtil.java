/*
 * Turns a device send/receive event into a timestamped text record and posts it to the server.
 * Records whose post fails go into the local NBLog table, and reUploadLog retries them, deleting
 * each one on success. One executor thread runs every post and database call, so records are sent
 * and stored in the order they were queued.
 */
package com.milevia.aisc.utils;

import com.milevia.aisc.App;
import com.milevia.aisc.bean.NBLog;
import com.milevia.aisc.configs.RetrofitApi;
import com.milevia.aisc.configs.RetrofitService;
import com.milevia.aisc.db.AiscDB;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 地磁调试收发数据日志上传。上传失败（如无网络）时存入数据库，由BackgroundService定时重传。
 * 上传和数据库操作都在同一个后台线程上依次执行。
 */
public class NBUploadLogUtil {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @param rfId  设备编号，作为日志编号
     * @param label 数据说明，如"蓝牙接收数据"或发送的命令
     * @param data  收发的原始数据，以十六进制记录
     */
    public static void uploadNBlog(String rfId, String label, byte[] data) {
        NBLog log = new NBLog();
        log.log_num = rfId;
        // The timestamp is taken at call time, so a record retried later keeps its original time.
        // Content reads "timestamp label HEX": bytes 0x0A, 0xFF give 0AFF, and null data leaves
        // only the trailing space.
        StringBuilder content = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date()))
                .append(" ").append(label).append(" ");
        if (data != null) {
            for (byte b : data) {
                content.append(String.format("%02X", b));
            }
        }
        log.content = content.toString();
        executor.execute(() -> {
            if (!post(log)) {
                AiscDB.getInstance(App.getApp()).nbLogDao().insert(log);
            }
        });
    }

    /**
     * 重传数据库中保存的日志，成功后删除
     */
    public static void reUploadLog(NBLog log) {
        executor.execute(() -> {
            if (post(log)) {
                // On failure the row is left as is for the next retry; it is not inserted again.
                AiscDB.getInstance(App.getApp()).nbLogDao().delete(log);
            }
        });
    }

    private static boolean post(NBLog log) {
        try {
            JSONObject object = new JSONObject();
            object.put("log_num", log.log_num);
            object.put("content", log.content);
            RetrofitService service = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
            Response<ResponseBody> response = service.uploadNBlog(CommonUtil.generateRequestBody(object)).execute();
            // Closing the body releases the connection; only the status code is used.
            if (response.body() != null) {
                response.body().close();
            }
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
