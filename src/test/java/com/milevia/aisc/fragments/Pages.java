package com.milevia.aisc.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.milevia.aisc.App;
import com.milevia.aisc.Await;
import com.milevia.aisc.R;
import com.milevia.aisc.SignIn;
import com.milevia.aisc.activity.MainActivity;
import com.milevia.aisc.bean.Task;
import com.milevia.aisc.db.AiscDB;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of the web pages: no page runs under Robolectric, so a page's call is a call of an
 * exposed method on the JS object the app added, made on the bridge thread as a WebView makes it,
 * and the page's answer is each script the app evaluates.
 */
final class Pages {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static HandlerThread bridge;

    private Pages() {
    }

    /** Keeps every script evaluated in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Signed in as admin, with the permissions the pages ask for granted earlier, MainActivity
     * started as LoginActivity starts it, on the given tab.
     */
    static MainActivity signedInOn(int tab) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SignIn.admin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        Await.until(() -> true);
        return main;
    }

    /** The WebView of the page on top in a fragment. */
    static WebView page(Fragment fragment) {
        ViewGroup container = fragment.requireView().findViewById(R.id.webviewContainer);
        ViewGroup top = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        for (int i = 0; i < top.getChildCount(); i++) {
            if (top.getChildAt(i) instanceof WebView) {
                return (WebView) top.getChildAt(i);
            }
        }
        throw new AssertionError("no page");
    }

    static List<String> scripts(WebView page) {
        return ((ShadowPage) Shadow.extract(page)).scripts;
    }

    /** Waits for a script of the page that starts with the given call. */
    static String awaitScript(WebView page, String start) {
        String[] found = new String[1];
        Await.until(() -> {
            for (String script : scripts(page)) {
                if (script.startsWith("javascript:" + start)) {
                    found[0] = script;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The page calls object.method(args): only a method exposed with @JavascriptInterface can be reached. */
    static void call(WebView page, String object, String method, Object... args) throws Exception {
        Object js = shadowOf(page).getJavascriptInterface(object);
        assertNotNull(object + " not added", js);
        Method exposed = null;
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                exposed = m;
            }
        }
        assertNotNull(object + "." + method + " not exposed", exposed);
        exposed.setAccessible(true);
        Method target = exposed;
        FutureTask<Object> task = new FutureTask<>(() -> target.invoke(js, args));
        if (bridge == null) {
            bridge = new HandlerThread("JavaBridge");
            bridge.start();
        }
        new Handler(bridge.getLooper()).post(task);
        Await.until(task::isDone);
        task.get();
    }

    /** The task as the Room task store holds it (Room refuses the main thread). */
    static Task stored(String taskId) {
        try {
            return WORKER.submit(() -> AiscDB.getInstance(App.getApp()).taskDao().findByTaskId(taskId)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The argument of a script's call, as JSON. */
    static JSONObject arg(String script) throws JSONException {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** The next screen the app started, which must be of the given class. */
    static Intent started(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        Await.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (next[0].getComponent() == null || !next[0].getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + next[0]);
        }
        return next[0];
    }

    /** A screen that finished hands its result back to the screen that started it for a result. */
    static void finish(ActivityController<? extends Activity> screen, Activity host, Intent started) {
        Await.until(() -> screen.get().isFinishing());
        shadowOf(host).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        Await.until(() -> true);
    }
}
