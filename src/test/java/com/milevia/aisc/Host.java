package com.milevia.aisc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milevia.module.scan.ScanActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Host side, not app code: what the system or a person does for a screen under Robolectric, shared
 * by the tests and the start class. A page's call of a JS object is a call of its
 * {@literal @}JavascriptInterface method; its answer is the script the WebView evaluated.
 */
public final class Host {

    private Host() {
    }

    /** The person taps Allow on the system's permission dialog: what was asked last is granted and answered. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                from(int.class, request.requestCode), from(Intent.class, answer));
    }

    /** The next screen the activity started for a result, of this class, passing over others (a permission request, ...). */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getAction() == null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The page calls object.method(args); each text argument is turned into the parameter's type. */
    public static void js(Activity activity, String object, String method, String... args) throws Exception {
        Object target = shadowOf(webView(activity.getWindow().getDecorView(), object)).getJavascriptInterface(object);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    values[i] = type == int.class ? Integer.parseInt(args[i])
                            : type == boolean.class ? Boolean.parseBoolean(args[i]) : args[i];
                }
                m.setAccessible(true);
                m.invoke(target, values);
                return;
            }
        }
        throw new IllegalArgumentException("no " + object + "." + method + " with " + args.length + " arguments");
    }

    /** The last script the activity's page was asked to run, such as "RFID.readSerialCallback('1','0000','...')". */
    public static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main looper a task at a time, as {@link Await} does, until the page is asked to run
     * a script starting with this text; returns the scripts asked for on the way, in order, that one
     * last.
     */
    public static List<String> awaitJs(Activity activity, String script) throws InterruptedException {
        List<String> asked = new ArrayList<>();
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            String last = lastJs(activity);
            if (last != null && (asked.isEmpty() || !last.equals(asked.get(asked.size() - 1)))) {
                asked.add(last);
            }
            if (last != null && last.startsWith(script)) {
                return asked;
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page was not asked " + script + " but " + asked);
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** The text arguments of a script such as "f('a','b')": [a, b]. */
    public static List<String> args(String script) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        for (int i = script.indexOf('(') + 1; i < script.length(); i++) {
            char c = script.charAt(i);
            if (arg == null) {
                arg = c == '\'' ? new StringBuilder() : null;
            } else if (c == '\\') {
                arg.append(script.charAt(++i));
            } else if (c == '\'') {
                args.add(arg.toString());
                arg = null;
            } else {
                arg.append(c);
            }
        }
        return args;
    }

    /** The camera of the scan screen sees a QR code holding text. */
    public static void scan(ScanActivity activity, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame[y * 240 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        activity.decodeFrame(frame, 240, 240);
    }

    /** The page of the activity. */
    public static WebView webView(Activity activity) {
        return webView(activity.getWindow().getDecorView(), null);
    }

    /** The first WebView in the tree, or the first one offering the JS object when one is named. */
    private static WebView webView(View view, String object) {
        if (view instanceof WebView && (object == null || shadowOf((WebView) view).getJavascriptInterface(object) != null)) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i), object);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
