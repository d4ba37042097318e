/*
 * Stateless helpers grouped by use: big-endian byte and int conversion, parsing of gate replies
 * into CaseInsensitiveHashMap, application metadata, APK installation, image and video thumbnails
 * and their Base64 form. The two patterns are compiled once and shared by formatParams() and
 * formatHKParams() through collect().
 */
package com.milevia.aisc.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class CommonUtil {

    /**
     * "name=value" items of an ST gate reply, e.g. "cfg.DnDecAng=30\r\napp.bmode=1" (PRT answers one
     * item a line; a SET is answered with the item set).
     */
    private static final Pattern PARAM = Pattern.compile("([^\\s=,;]+)\\s*=\\s*([^\\s,;]*)");

    /**
     * Items of an HK gate reply: the three-letter upper-case name, then the value, with a space or
     * ':' or nothing between, e.g. "CDD 30\r\nCDL 10" or "CDD:30,CDL:10".
     */
    private static final Pattern HK_PARAM = Pattern.compile("\\b([A-Z]{3})[ :]*(-?\\d+)\\b");

    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    /**
     * 大端无符号，1~4个字节
     */
    public static int byteArray2int(byte[] bytes) {
        // Example: {0x01, 0x02} gives 258. With four bytes and the top bit set the int is
        // negative; with more than four, the leading bytes are shifted out.
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * value的低len个字节，大端
     */
    public static byte[] int2byteArray(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Example: value 258 and len 2 give {0x01, 0x02}; the cast keeps the low 8 bits of
            // each shift.
            bytes[len - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static String toBinary(int value, int bits) {
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(value));
        // Pads only, never truncates: toBinary(5, 8) is "00000101", and a negative value always
        // gives 32 digits.
        while (sb.length() < bits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static boolean isStartWithNumber(String str) {
        // Only ASCII digits count; an empty string gives false.
        return !str.isEmpty() && str.charAt(0) >= '0' && str.charAt(0) <= '9';
    }

    public static String parseTime(long time) {
        return TimeUtils.longToDate(time);
    }

    public static RequestBody generateRequestBody(JSONObject jsonObject) {
        return RequestBody.create(jsonObject.toString(), MediaType.get("application/json; charset=utf-8"));
    }

    /**
     * 发布渠道: manifest中application的meta-data "CHANNEL"，没有时为""
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = info.metaData == null ? null : info.metaData.getString("CHANNEL");
            return channel == null ? "" : channel;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 密码强度: 8~20位，同时含字母和数字
     */
    public static boolean checkPwdValidator(String pwd) {
        // Other characters are allowed: "abc12345" passes, "abcdefgh" and "1234567" do not.
        return pwd != null && pwd.matches("^(?=.*[0-9])(?=.*[A-Za-z]).{8,20}$");
    }

    /**
     * 12位十六进制(可带":"或"-")转为蓝牙地址，例: "a1b2c3d4e5f6" -> "A1:B2:C3:D4:E5:F6"
     */
    public static String getBleMac(String mac) {
        // Locale.ROOT avoids locale-specific case mapping. The length is not checked: "a1b2c"
        // gives "A1:B2:C".
        String hex = mac.replaceAll("[:\\-\\s]", "").toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    /**
     * ST道闸回复中的参数，名称不区分大小写
     */
    public static CaseInsensitiveHashMap<String, String> formatParams(String text) {
        // Values may be empty and spaces around '=' are allowed: "a = 5,b=;c=2" gives a to 5, b to
        // "" and c to 2.
        return collect(PARAM.matcher(text));
    }

    /**
     * HK道闸回复中的参数
     */
    public static CaseInsensitiveHashMap<String, String> formatHKParams(String text) {
        // Example: "CDD:30,CDL:-5" gives CDD 30 and CDL -5; lower-case or four-letter names never
        // match.
        return collect(HK_PARAM.matcher(text));
    }

    private static CaseInsensitiveHashMap<String, String> collect(Matcher matcher) {
        CaseInsensitiveHashMap<String, String> params = new CaseInsensitiveHashMap<>();
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        return params;
    }

    /**
     * 安装应用专属下载目录中的apk
     */
    public static void install(Context context, String apkFileName) {
        // Reads from the same directory DownLoadService saves to; the authority must match the
        // FileProvider declared as package name plus ".fileprovider".
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a Service context start the installer; the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: a 4000x3000 image for 200x200 gives ratios 20 and 15, so 15; the decoder rounds
        // that down to a power of two, 8, and extractThumbnail then crops the centre to exactly
        // 200x200.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap getVideoThumbnail(String path, int width, int height) {
        // Null when no frame can be read; otherwise the frame is cropped to width by height like
        // the image thumbnail.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * JPEG的Base64(无换行)，bitmap为null时返回null
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        // DEFAULT also accepts line-wrapped input; the result is null when the bytes are not a
        // decodable image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isPad(Context context) {
        // True for the LARGE and XLARGE screen size classes.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 设备标识(ANDROID_ID)
     */
    public static String getDeviceInfo(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to nearest: 10 dp at density 2.75 is 27.5, giving 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
