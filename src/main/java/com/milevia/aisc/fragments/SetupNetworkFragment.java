/*
 * Hosts a web page in a WebView wrapped by AgentWeb and exposes a "NativeAPI" JavaScript bridge.
 * Through it the page asks for photos, video, audio recording, code scanning, gallery picks,
 * location and uploads, and each result goes back to the page by evaluating a named JavaScript
 * callback. Files captured for a job id build up in a Task kept in taskMap and saved with addToDB,
 * so bindJobFiles can replay stored files to the page later. Bridge calls arrive off the main
 * thread, so they either switch with runOnUiThread or post codes to the main-looper handler. The
 * page first loads when the fragment is first shown. onReload reloads it, and onDestroyView tears
 * down the bridge, location client, WebView and player.
 */
package com.milevia.aisc.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.activity.CameraOrVideoActivity;
import com.milevia.aisc.activity.ImagePreviewActivity;
import com.milevia.aisc.bean.Task;
import com.milevia.aisc.configs.AliYunConfig;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.db.AiscDB;
import com.milevia.aisc.dialogs.CustomDialog;
import com.milevia.aisc.dialogs.NetWorkDialog;
import com.milevia.aisc.dialogs.RecordDialog;
import com.milevia.aisc.interfaces.GpsBleJSInterface;
import com.milevia.aisc.interfaces.ImageCompressCallback;
import com.milevia.aisc.interfaces.SimpleNativeAPI;
import com.milevia.aisc.interfaces.WebViewCallback;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.FileUtils;
import com.milevia.aisc.utils.ImageUtil;
import com.milevia.aisc.utils.NetWorkUtil;
import com.milevia.aisc.utils.TakePictureContract;
import com.milevia.aisc.utils.TimeUtils;
import com.milevia.aisc.utils.TmpOssManager;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.aisc.utils.UploadUtil;
import com.milevia.aisc.utils.compress.ImageCompressUtil;
import com.milevia.aisc.widgets.ISwipeRefreshLayout;
import com.milevia.aisc.widgets.IWebView;
import com.milevia.module.scan.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupNetworkFragment extends BaseFragment {

    /**
     * Type codes shared with the page: they are sent as "type" in showNativeFile payloads and read
     * back from showFileDetail JSON, and getFileType maps file extensions onto them.
     */
    private static final String TYPE_IMAGE = "1";
    private static final String TYPE_VIDEO = "2";
    private static final String TYPE_RECORD = "3";

    private ISwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout webviewContainer;
    private View view_loading_webpage;
    private View view_error_webpage;
    private TextView tv_title;
    private TextView tv_back;
    private IWebView iWebView;
    /**
     * Path of the recording in progress. startRecord sets it before startRecording, and the finish
     * listener and handler message 0 read it later, so a new recording replaces it.
     */
    private String recPath;
    /**
     * Set by onReload when it reloads originalUrl, and consumed once in onPageFinished so the back
     * stack is cleared only after the new page has loaded.
     */
    private boolean clearHistory;
    private RecordDialog recordDialog;
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Read from the "url" argument; loaded on first show and by onReload when it gets an empty
     * url.
     */
    private String originalUrl;
    private WebViewCallback webViewCallback;
    private CustomDialog loadingDialog;
    private MediaPlayer mediaPlayer;
    /**
     * Path of the voice clip playing now. showFileDetail compares against it so a second tap on
     * the same clip stops it; releaseMediaPlayer resets it to "".
     */
    private String lastVoicePath;

    private ActivityResultLauncher<Intent> scanQrCodeLauncher;
    private ActivityResultLauncher<Intent> scanBarCodelauncher;
    private ActivityResultLauncher<String> galleryLauncher;
    private ActivityResultLauncher<Intent> galleryLauncherNew;

    private ActivityResultLauncher<String> captureLauncher;

    /**
     * Stays true until the first onHiddenChanged(false) loads the page; while it is true onReload
     * does nothing.
     */
    private boolean isFirstShow = true;

    /**
     * Job id to Task. Bridge methods run on the WebView's JavaScript thread while activity results
     * arrive on the main thread, so both threads read and write this map.
     */
    private Map<String, Task> taskMap = new ConcurrentHashMap<>();
    /**
     * Written by the page through setRefreshEnable. When false, the scroll listener stops toggling
     * pull-to-refresh, and handler message 4 applies the value to the layout.
     */
    private boolean refreshAble = true;
    private boolean showToolBar = true;

    private GpsBleJSInterface gpsBleJSInterface;

    /**
     * Main-looper handler that lets bridge threads reach views. Codes: 0 reports the latest
     * recording, 1 replays stored file lists, 2 calls uploadCallBack, 3 forwards a page switch to
     * the activity, 4 applies refreshAble.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // recPath is read when the message is handled, not when it is sent, so if
                    // another recording starts in between, the newer path is reported.
                    notifyJs(TYPE_RECORD, SetupNetworkFragment.this.recPath);
                    break;
                case 1:
                    try {
                        Bundle bundle = msg.getData();
                        // Keys must match the ones bindJobFiles puts into the bundle; a null list
                        // for any of them is skipped.
                        ArrayList<String> imageList = bundle.getStringArrayList("imgList");
                        ArrayList<String> recordList = bundle.getStringArrayList("recordList");
                        ArrayList<String> videoList = bundle.getStringArrayList("videoList");
                        if (imageList != null && imageList.size() > 0) {
                            for (String image : imageList) {
                                notifyJs(TYPE_IMAGE, image);
                            }
                        }
                        if (recordList != null && recordList.size() > 0) {
                            for (String record : recordList) {
                                notifyJs(TYPE_RECORD, record);
                            }
                        }
                        if (videoList != null && videoList.size() > 0) {
                            for (String video : videoList) {
                                notifyJs(TYPE_VIDEO, video);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Posted on every exit of uploadFile, including an empty job id or unknown
                    // task, so the page always gets this callback; the upload itself keeps going
                    // on the executor.
                    iWebView.evaluateJavascript("javascript:uploadCallBack()", null);
                    break;
                case 3:
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        return;
                    }
                    // Bundle.getString with a default also returns the default when switchPage
                    // stored a null value.
                    String type = bundle.getString("type", "1");
                    String url = bundle.getString("url", "");
                    if (webViewCallback != null) {
                        webViewCallback.onSwitchPage(type, url);
                    }
                    break;
                case 4:
                    // Applied here because setRefreshEnable runs on the bridge thread and must not
                    // touch the layout directly.
                    swipeRefreshLayout.setEnabled(refreshAble);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to implement WebViewCallback; any other host throws
        // ClassCastException here.
        webViewCallback = (WebViewCallback) getActivity();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void initView() {
        swipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_back = contentView.findViewById(R.id.tv_back);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark));
        webviewContainer = contentView.findViewById(R.id.webviewContainer);
        // Inflated with no parent so AgentWeb can place it as its main-frame error view.
        view_error_webpage = LayoutInflater.from(getActivity()).inflate(R.layout.layout_error_webpage, null);

        view_loading_webpage = contentView.findViewById(R.id.loading_webpage);

        Toolbar toolbar = contentView.findViewById(R.id.base_toolbar);
        // From API 35 windows are drawn edge to edge, so the status bar height is added here. With
        // the toolbar hidden, the whole content is padded and the window background is painted the
        // primary color. Otherwise the toolbar itself grows and pads its content down: a 56 px
        // toolbar with a 24 px status bar becomes 80 px with 24 px top padding. Below API 35 the
        // toolbar is only hidden when showToolBar is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (!showToolBar) {
                requireActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                contentView.setPadding(0, AppConstants.statusBarHeight, 0, 0);
            } else {
                ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                layoutParams.height = layoutParams.height + AppConstants.statusBarHeight;
                toolbar.setLayoutParams(layoutParams);
                toolbar.setPadding(0, AppConstants.statusBarHeight, 0, 0);
            }
        } else {
            if (!showToolBar) {
                toolbar.setVisibility(View.GONE);
            }
        }
        tv_title.setText(getResources().getString(R.string.title_setup_network));

    }

    @Override
    public void initAction() {

        // The spinner is cleared at once instead of waiting for the page. The GpsBle interface is
        // disposed so its state does not carry over to the reloaded page.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            iWebView.reload();
            swipeRefreshLayout.setRefreshing(false);
            if (gpsBleJSInterface != null) {
                gpsBleJSInterface.dispose();
            }
        });

        // Tapping the loading overlay dismisses it even if the page is still loading.
        view_loading_webpage.setOnClickListener(view -> {
            view_loading_webpage.setVisibility(View.GONE);
        });

        // The back label walks WebView history only, and stops any voice clip that is playing so
        // it does not continue over the previous page.
        tv_back.setOnClickListener(view -> {
            if (iWebView != null && iWebView.canGoBack()) {
                iWebView.goBack();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    releaseMediaPlayer();
                }

            }
        });
    }

    @Override
    public void initData() {

        Bundle bundle = getArguments();
        // The empty catch also absorbs a missing argument bundle or a host that does not implement
        // WebViewCallback, in which case originalUrl stays unset.
        try {
            originalUrl = bundle.getString("url", "");
            if (webViewCallback == null) {
                webViewCallback = (WebViewCallback) getActivity();
            }
        } catch (Exception e) {

        }

        // The UID cookie is synced before the WebView exists, so the first request already carries
        // it.
        AgentWebConfig.syncCookie(originalUrl, "UID=" + AppConstants.UID);
        try {
            // Created before addWebView because onPageStarted uses it. If construction fails it
            // stays null, and every later use except requestLocation checks for that.
            locationClient = new AMapLocationClient(App.getApp().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        addWebView();


        // Shared by captureOrVideo and getPicture. Result code 101 carries an image path and 102 a
        // video path; any other code, or a result without data, is ignored.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getData() == null) return;
            Intent data = result.getData();

            switch (result.getResultCode()) {
                case 101:
                    // Set only by getPicture: the photo is not tied to a job, so it is compressed
                    // and sent to getPictureCallback without touching any Task.
                    if (data.getBooleanExtra("forJs", false)) {
                        compressAndNotifyJs(data.getStringExtra("imgPath"));
                        return;
                    }
                    String taskId = data.getStringExtra("jobId");
                    if (TextUtils.isEmpty(taskId)) return;

                    boolean captureOnly = data.getBooleanExtra("captureOnly", false);
                    String imgPath = data.getStringExtra("imgPath");

                    // The target extension follows captureOnly: PNG for capture-only shots, JPEG
                    // otherwise, named by TimeUtils.getTime() in the images directory.
                    String targetPath = captureOnly ?
                            (FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".png") :
                            (FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg");

                    ImageCompressUtil.with(getActivity())
                            .ignoreBy(100)
                            .load(imgPath)
                            .setTargetPath(targetPath)
                            .setCompressQuality(80)
                            .setCompressCallback(new ImageCompressCallback() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {

                                    try {
                                        String path = file.getPath();
                                        // The compressor's output may not match the requested
                                        // format, so the format is enforced afterwards: PNG when
                                        // captureOnly, JPEG otherwise. If conversion fails, the
                                        // unconverted path is kept.
                                        if (captureOnly) {
                                            if (!FileUtils.isPNG(path)) {
                                                String pngPath =
                                                        FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".png";
                                                boolean result = FileUtils.jpgToPng(path, pngPath);
                                                if (result) {
                                                    path = pngPath;
                                                }
                                            }

                                        } else {
                                            if (FileUtils.isPNG(path)) {
                                                String jpegPath =
                                                        FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg";
                                                boolean result = FileUtils.pngTojpg(path, jpegPath);
                                                if (result) {
                                                    path = jpegPath;
                                                }
                                            }
                                        }
                                        // The Task must already be in taskMap, which
                                        // captureOrVideo ensures before launching. Without it, the
                                        // compressed file stays on disk but is neither recorded
                                        // nor reported.
                                        Task task = taskMap.get(taskId);
                                        if (task != null) {

                                            ArrayList<String> taskImages =
                                                    task.taskImages == null ? new ArrayList<>() : task.taskImages;
                                            taskImages.add(path);
                                            task.taskImages = taskImages;
                                            task.objKey = AliYunConfig.ALIYUN_OBJKEY;
                                            // Saved before notifying the page so a later
                                            // bindJobFiles can restore the file after a reload.
                                            task.addToDB(requireContext(), task);

                                            notifyJs(TYPE_IMAGE, path);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            }).launch();

                    break;
                case 102:
                    // Videos are stored uncompressed; the returned path is appended as it is and
                    // reported as TYPE_VIDEO.
                    String videoTaskId = data.getStringExtra("jobId");
                    if (TextUtils.isEmpty(videoTaskId)) return;
                    Task videoTask = taskMap.get(videoTaskId);
                    if (videoTask != null) {
                        ArrayList<String> taskVideos =
                                videoTask.taskVideos == null ? new ArrayList<>() : videoTask.taskVideos;
                        String videoPath = data.getStringExtra("videoPath");
                        taskVideos.add(videoPath);
                        videoTask.taskVideos = taskVideos;
                        videoTask.objKey = AliYunConfig.ALIYUN_OBJKEY;
                        videoTask.addToDB(requireContext(), videoTask);
                        notifyJs(TYPE_VIDEO, videoPath);
                    }
                    break;
            }

        });


        // The QR scanner returns one string. Carriage returns become spaces and the rest is
        // escaped so it fits inside the single-quoted scannerCallBack argument.
        scanQrCodeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        String scanResult = data.getStringExtra("scanResult");
                        if (TextUtils.isEmpty(scanResult)) return;
                        iWebView.evaluateJavascript("javascript:scannerCallBack('" + escapeJsString(scanResult.replace("\r", " ")) + "')", null);
                    }
                });


        // The continuous scanner returns a list that is serialized as JSON array text and escaped,
        // so the page receives one string it must parse, e.g. '["A1","B2"]'. An empty or absent
        // list sends nothing.
        scanBarCodelauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        if (data.hasExtra("scanResultList")) {
                            ArrayList<String> scanResultList = data.getStringArrayListExtra("scanResultList");
                            if (scanResultList != null && scanResultList.size() > 0) {
                                JSONArray jsonArray = new JSONArray();
                                for (String scanResult : scanResultList) {
                                    jsonArray.put(scanResult.replace("\r", " "));
                                }
                                iWebView.evaluateJavascript("javascript:scannerCallBack('" + escapeJsString(jsonArray.toString()) + "')", null);
                            }
                        }

                    }
                });

        // GetContent hands the picked Uri straight to notifyJs(Uri), which ignores the null Uri of
        // a cancelled pick.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::notifyJs);
        // Used for the API 33+ photo picker route in choosePicture; cancelled or empty results are
        // ignored.
        galleryLauncherNew = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result == null) return;
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Intent data = result.getData();
                notifyJs(data.getData());
            }
        });

        // Launched by takePicture with a file name; the resulting Uri, or null on cancel, goes to
        // notifyJs(Uri).
        captureLauncher = registerForActivityResult(new TakePictureContract(), uri -> {
            notifyJs(uri);
        });

    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled: a'b\ becomes a\'b\\. Carriage returns are not handled here, which is why
        // callers replace \r beforehand.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
    }

    /**
     * Builds a thumbnail of at most 200x200 through a callback and sends it base64-encoded, with
     * the Uri string as localPath, to takePictureCallback. JSONObject.toString is already a valid
     * JavaScript object literal, so no quoting is needed. Any failure is dropped without a
     * callback.
     */
    private void notifyJs(Uri uri) {
        if (uri == null) return;
        ImageUtil.getImageThumbnailFromUri(requireContext(), uri, 200, 200, bitmap -> {
            if (bitmap != null) {
                try {
                    JSONObject imgObject = new JSONObject();
                    String imageData = CommonUtil.bitmapToBase64(bitmap);
                    imgObject.put("imageData", imageData);
                    imgObject.put("localPath", uri.toString());
                    String jsMethod = "javascript:takePictureCallback(" + imgObject + ")";
                    iWebView.evaluateJavascript(jsMethod, null);
                } catch (Exception e) {

                }

            }
        });
    }


    /**
     * Used both for assistant location on each page start and for one-shot fixes in
     * requestLocation; null if construction failed in initData.
     */
    private AMapLocationClient locationClient;

    private void addWebView() {

        // The WebView is set up here, before AgentWeb wraps it through setWebView, so its settings
        // and bridge are in place for the first load.
        iWebView = new IWebView(getActivity());

        WebSettings webSettings = iWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setGeolocationEnabled(true);

        // The page sees this object as window.NativeAPI. Its methods run on a WebView background
        // thread, which is why they post to handler or use runOnUiThread.
        iWebView.addJavascriptInterface(new JsInterface(), "NativeAPI");

        // Pull-to-refresh is enabled only while the page is scrolled 10 px or less from the top,
        // so pulling down inside a scrolled page scrolls it instead of reloading: y = 11 disables
        // it, y = 10 enables it. Skipped entirely when the page turned refresh off.
        iWebView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!refreshAble) return;
            if (y > 10) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
            }
        });

        // AgentWeb adds the WebView to webviewContainer filling both dimensions (-1 is
        // MATCH_PARENT), with a progress indicator in the given color and the inflated error view.
        AgentWeb agentWeb = AgentWeb.with(this)
                .setAgentWebParent(webviewContainer, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(Color.parseColor("#2F96E8"))
                .setMainFrameErrorView(view_error_webpage)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Every origin that asks is granted geolocation, with retain set to false
                        // so the grant is not remembered across prompts.
                        callback.invoke(origin, true, false);
                        super.onGeolocationPermissionsShowPrompt(origin, callback);
                    }

                })
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // The request-based overload forwards to the string overload so both
                        // WebView API paths share one rule.
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http and https URLs go to WebViewFragment.openOutside, and loading is
                        // overridden only when that call returns true; other schemes and unclaimed
                        // URLs load inside this WebView.
                        return url.startsWith("http") && WebViewFragment.openOutside(getActivity(), url, null);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        super.onPageStarted(view, url, favicon);
                        System.out.println("onpage start ======= " + url);
                        // The overlay is shown on every page start and hidden again in
                        // onPageFinished or onReceivedError.
                        view_loading_webpage.setVisibility(View.VISIBLE);
                        if (locationClient != null) {
                            // Assistant location is started against the WebView on every page
                            // start and stopped only in onDestroyView.
                            locationClient.startAssistantLocation(view);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);

                        view_loading_webpage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        view_loading_webpage.setVisibility(View.GONE);
                        // WebView.clearHistory keeps only the current entry, so running it here,
                        // after the new page has committed, drops the old page; running it before
                        // loadUrl would leave the old page in history.
                        if (clearHistory) {
                            iWebView.clearHistory();
                            clearHistory = false;
                        }
                        // The back label is shown only when there is WebView history to return to.
                        if (iWebView.canGoBack()) {
                            tv_back.setVisibility(View.VISIBLE);
                        } else {
                            tv_back.setVisibility(View.GONE);
                        }
                    }
                })
                .setWebView(iWebView)
                .createAgentWeb()
                .ready();

    }

    /**
     * Public hook for the host. The isAdded check keeps it from touching views after detach, and
     * it also refreshes the back label, since a title change often follows navigation.
     */
    public void setTitle(String title) {
        try {
            if (!isAdded()) return;
            if (this.tv_title != null) {
                this.tv_title.setText(title);
            }

            if (iWebView != null && iWebView.canGoBack()) {
                tv_back.setVisibility(View.VISIBLE);
            } else {
                tv_back.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the showNativeFile payload for a local file, and sends nothing if the file is
     * missing. Images and videos get a base64 thumbnail of at most 200x200. name is the text after
     * the last slash and relativePath is ALIYUN_OBJKEY plus that name: "/data/images/a.jpg" gives
     * name "a.jpg". Records and videos also get "doAction", the duration in milliseconds.
     */
    private void notifyJs(String type, String localPath) {
        try {
            File file = new File(localPath);
            if (!file.exists()) return;
            JSONObject imgObject = new JSONObject();
            if (type.equals(TYPE_IMAGE)) {
                String photoStr =
                        CommonUtil.bitmapToBase64(CommonUtil.getImageThumbnail(localPath, 200, 200));
                imgObject.put("imageData", photoStr);
            } else if (type.equals(TYPE_VIDEO)) {
                String videoStr =
                        CommonUtil.bitmapToBase64(CommonUtil.getVideoThumbnail(localPath, 200, 200));
                imgObject.put("imageData", videoStr);
            } else {
                // JSONObject.put with a null value removes the key, so record payloads have no
                // imageData field at all.
                imgObject.put("imageData", null);
            }
            imgObject.put("localPath", localPath);
            imgObject.put("type", type);
            imgObject.put("name", localPath.substring(localPath.lastIndexOf("/") + 1));
            imgObject.put("relativePath", AliYunConfig.ALIYUN_OBJKEY + imgObject.optString("name"));
            if (type.equals(TYPE_RECORD) || type.equals(TYPE_VIDEO)) {

                Uri uri = Uri.fromFile(new File(localPath));
                // A short-lived player only reads the duration and is released at once. This local
                // variable shadows the field, so clip playback is not touched.
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), uri);
                int duration = mediaPlayer.getDuration();
                mediaPlayer.release();
                imgObject.put("doAction", duration);
            }
            String jsMethod = "javascript:showNativeFile(" + imgObject + ")";
            iWebView.evaluateJavascript(jsMethod, null);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * On the first show, originalUrl is loaded with UID appended: "&UID=" when it already has a
     * query and "?UID=" otherwise, so "page?a=1" becomes "page?a=1&UID=…". The page therefore
     * loads only when the host shows this fragment with a hide/show transaction.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isFirstShow && !hidden) {
            isFirstShow = false;

            Uri uri = Uri.parse(originalUrl);
            if (uri != null && !TextUtils.isEmpty(uri.getQuery())) {// 存在参数
                iWebView.loadUrl(originalUrl + "&UID=" + AppConstants.UID);
            } else {
                iWebView.loadUrl(originalUrl + "?UID=" + AppConstants.UID);
            }
        }
    }

    @Override
    public void getRequest() {

    }

    private class JsInterface extends SimpleNativeAPI {

        @JavascriptInterface
        @Override
        public void captureOrVideo(String jobId) {
            if (TextUtils.isEmpty(jobId)) return;
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(SetupNetworkFragment.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Task task = taskMap.get(jobId);
                                if (task == null) {
                                    task = new Task();
                                    taskMap.put(jobId, task);
                                    task.taskId = jobId;
                                }
                                Intent intent = new Intent(getActivity(), CameraOrVideoActivity.class);
                                intent.putExtra("jobId", jobId);
                                cameraLauncher.launch(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "相机权限禁用!");
                            }
                        });
            });
        }

        @JavascriptInterface
        @Override
        public void startRecord(String jobId) {
            if (TextUtils.isEmpty(jobId)) return;
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(SetupNetworkFragment.this)
                        .permission(Manifest.permission.RECORD_AUDIO)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Task task = taskMap.get(jobId);
                                if (task == null) {
                                    task = new Task();
                                    taskMap.put(jobId, task);
                                    task.taskId = jobId;
                                }
                                if (recordDialog != null && recordDialog.isShowing()) {
                                    recordDialog.finishRecord();
                                    recordDialog = null;
                                }
                                recPath =
                                        FileUtils.getRecordPath().getPath() + "/" + TimeUtils.getTime() + ".mp3";
                                recordDialog = new RecordDialog(getActivity());
                                recordDialog.setOnFinishedRecordListener(() -> {
                                    // The task is looked up again at finish time, and recPath is
                                    // read then too, so a recording started later replaces the
                                    // path this listener saves.
                                    Task recordTask = taskMap.get(jobId);
                                    ArrayList<String> taskRecords =
                                            recordTask.taskRecords == null ? new ArrayList<>() : recordTask.taskRecords;
                                    taskRecords.add(recPath);
                                    recordTask.taskRecords = taskRecords;
                                    recordTask.objKey = AliYunConfig.ALIYUN_OBJKEY;
                                    recordTask.addToDB(requireContext(), recordTask);
                                    handler.sendEmptyMessage(0);

                                });
                                recordDialog.show();
                                recordDialog.startRecording(recPath);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "录音权限禁用!");
                            }
                        });
            });
        }

        @JavascriptInterface
        @Override
        public void stopRecord(String jobId) {
            if (TextUtils.isEmpty(jobId)) return;
            Task task = taskMap.get(jobId);
            if (task == null) {
                task = new Task();
                taskMap.put(jobId, task);
                task.taskId = jobId;
            }
            if (recordDialog != null) {
                recordDialog.finishRecord();
            }
            recordDialog = null;
        }

        @JavascriptInterface
        @Override
        public void showFileDetail(String jsonObj) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObj);
                String type = jsonObject.optString("type", "0");
                String localPath = jsonObject.optString("localPath", "");

                switch (type) {
                    case TYPE_IMAGE:
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("imagePath", localPath);
                        startActivity(intent);
                        break;
                    case TYPE_VIDEO:
                        Uri videoUri;
                        if (localPath.startsWith("http")) {
                            videoUri = Uri.parse(localPath);
                        } else {
                            videoUri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", new File(localPath));
                        }
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                        videoIntent.setDataAndType(videoUri, "video/mp4");
                        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(videoIntent);
                        break;
                    case TYPE_RECORD:

                        // Tapping the clip that is playing stops it; tapping a different clip
                        // stops the current one and starts the new one.
                        if (!TextUtils.isEmpty(lastVoicePath) && lastVoicePath.equals(localPath)) {
                            releaseMediaPlayer();
                            return;
                        }
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            releaseMediaPlayer();
                        }
                        Uri audioUri;
                        if (localPath.startsWith("http")) {
                            audioUri = Uri.parse(localPath);
                        } else {
                            audioUri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", new File(localPath));
                        }

                        mediaPlayer = MediaPlayer.create(getActivity(), audioUri);
                        // Release on completion also clears lastVoicePath, so the next tap on the
                        // same clip plays it again instead of counting as a stop.
                        mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
                        mediaPlayer.start();
                        lastVoicePath = localPath;
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        @Override
        public void bindJobFiles(String jobId) {
            if (!TextUtils.isEmpty(jobId)) {
                Task t = AiscDB.getInstance(requireContext()).taskDao().findByTaskId(jobId);
                if (t != null) {
                    taskMap.put(jobId, t);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("imgList", t.taskImages);
                    bundle.putStringArrayList("recordList", t.taskRecords);
                    bundle.putStringArrayList("videoList", t.taskVideos);
                    Message message = handler.obtainMessage(1);
                    message.setData(bundle);
                    message.sendToTarget();
                } else {
                    Task task = new Task();
                    task.taskId = jobId;

                    taskMap.put(jobId, task);
                }

            }
        }

        @JavascriptInterface
        @Override
        public void uploadFile(String jobId) {
            if (TextUtils.isEmpty(jobId)) {
                handler.sendEmptyMessage(2);
                return;
            }
            Task task = taskMap.get(jobId);
            if (task == null) {
                handler.sendEmptyMessage(2);
                return;
            }

            task.taskState = 1;

            // Only null lists count as empty; a task whose lists were emptied by deleteFile is
            // still saved and sent to the upload path.
            if (task.taskImages == null && task.taskRecords == null && task.taskVideos == null) {
                AiscDB.getInstance(requireContext()).taskDao().deleteTask(task);
                handler.sendEmptyMessage(2);
            } else {
                task.addToDB(requireContext(), task);
                if (!NetWorkUtil.isWifi(getActivity())) {
                    // NetWorkDialog is built on the UI thread because this bridge method runs on
                    // the JavaScript thread.
                    requireActivity().runOnUiThread(() -> {
                        NetWorkDialog netWorkDialog = new NetWorkDialog(getActivity());
                        netWorkDialog.setOnButtonClickCallback(new NetWorkDialog.OnButtonClickCallback() {
                            @Override
                            public void onConfirm() {
                                App.getApp().getExecutors().execute(() -> {
                                    AppConstants.isUploading = true;

                                    // The task is read from taskMap again when the executor runs,
                                    // so it reflects any changes made after the dialog appeared.
                                    UploadUtil.uploadFile(taskMap.get(jobId), isSuccessAll -> {
                                        AppConstants.isUploading = false;
                                        if (!isSuccessAll) {
                                            requireActivity().runOnUiThread(() -> ToastUtil.show(requireContext(), "上传失败,请稍后重试。"));
                                        }
                                    });
                                });
                                // uploadCallBack fires as soon as the upload is queued, not when
                                // it finishes; a failure is reported only by a toast.
                                handler.sendEmptyMessage(2);
                            }

                            @Override
                            public void onCancel() {
                                handler.sendEmptyMessage(2);
                            }
                        });
                        netWorkDialog.show();
                    });
                } else {
                    App.getApp().getExecutors().execute(() -> {
                        AppConstants.isUploading = true;

                        UploadUtil.uploadFile(taskMap.get(jobId), isSuccessAll -> {
                            AppConstants.isUploading = false;
                            if (!isSuccessAll) {
                                requireActivity().runOnUiThread(() -> ToastUtil.show(requireContext(), "上传失败,请稍后重试。"));
                            }
                        });
                    });
                    handler.sendEmptyMessage(2);
                }
            }

        }

        @JavascriptInterface
        @Override
        public void deleteFile(String jobId, String fileUrl) {
            if (!isTaskFile(jobId, fileUrl)) return;
            File file = new File(fileUrl);
            if (file.exists() && file.isFile()) {
                file.delete();
            } else {
                return;
            }
            updateTask(jobId, fileUrl);

        }

        @JavascriptInterface
        @Override
        public void switchPage(String type, String url) {
            // Forwarded through message 3 so onSwitchPage runs on the main thread.
            Message message = handler.obtainMessage(3);
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("url", url);
            message.setData(bundle);
            message.sendToTarget();
        }

        @JavascriptInterface
        @Override
        public void setRefreshEnable(boolean refreshEnable) {
            System.out.println("setRefreshEnable ================== " + refreshEnable);
            refreshAble = refreshEnable;
            handler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        @Override
        public void openScanner() {
            // Opens the single-shot scanner after the camera permission is granted; the result
            // reaches scannerCallBack through scanQrCodeLauncher.
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(SetupNetworkFragment.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Intent intent = new Intent(getActivity(), ScanActivity.class);
                                scanQrCodeLauncher.launch(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "相机权限禁用!");
                            }
                        });
            });
        }

        @JavascriptInterface
        @Override
        public void openBarScanner() {
            // The isContinuously extra makes the scanner return a list, handled by
            // scanBarCodelauncher.
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(SetupNetworkFragment.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Intent intent = new Intent(getActivity(), ScanActivity.class);
                                intent.putExtra("isContinuously", true);
                                scanBarCodelauncher.launch(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "相机权限禁用!");
                            }
                        });
            });
        }

        @JavascriptInterface
        @Override
        public void getPicture() {
            // captureOnly and forJs route the 101 result straight to compressAndNotifyJs, so the
            // photo returns through getPictureCallback and is never stored in a Task.
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(SetupNetworkFragment.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Intent intent = new Intent(getActivity(), CameraOrVideoActivity.class);
                                intent.putExtra("captureOnly", true);
                                intent.putExtra("forJs", true);
                                cameraLauncher.launch(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "相机权限禁用!");
                            }
                        });
            });

        }

        @JavascriptInterface
        public void setNativeJsMode(String flag, String mode) {
            requireActivity().runOnUiThread(() -> {
                if (mode.equals("GpsBleAPI")) {
                    if (flag.equals("0")) {
                        if (gpsBleJSInterface == null) {
                            gpsBleJSInterface = new GpsBleJSInterface(requireActivity(), iWebView);
                            iWebView.addJavascriptInterface(gpsBleJSInterface, mode);
                            iWebView.reload();
                        } else {
                            gpsBleJSInterface.dispose();
                            iWebView.addJavascriptInterface(gpsBleJSInterface, mode);
                        }
                    } else {
                        if (gpsBleJSInterface != null) {
                            gpsBleJSInterface.dispose();
                            gpsBleJSInterface = null;
                        }
                        iWebView.removeJavascriptInterface(mode);
                    }
                }
            });
        }

        @JavascriptInterface
        public void takePicture() {
            System.out.println("takePicture ==============");
            requireActivity().runOnUiThread(() -> {

                XXPermissions.with(requireContext())
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                captureLauncher.launch(TimeUtils.getTime() + ".jpg");
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                ToastUtil.show(requireContext(), "相机权限禁用!");
                            }
                        });
            });

        }

        @JavascriptInterface
        public void choosePicture() {
            // On API 33+ READ_MEDIA_IMAGES is requested: if granted, the system photo picker
            // opens; if denied, it falls back to GetContent. Below API 33 GetContent is always
            // used, and both routes end in notifyJs(Uri).
            requireActivity().runOnUiThread(() -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    XXPermissions.with(requireContext())
                            .permission(Manifest.permission.READ_MEDIA_IMAGES)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                                    intent.setType("image/*");
                                    galleryLauncherNew.launch(intent);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    galleryLauncher.launch("image/*");
                                }
                            });
                } else {
                    galleryLauncher.launch("image/*");
                }
            });

        }

        @JavascriptInterface
        public void previewImage(String imagePath) {

            // Opens the preview screen with the path exactly as the page passed it.
            requireActivity().runOnUiThread(() -> {
                Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
                intent.putExtra("imagePath", imagePath);
                startActivity(intent);
            });

        }

        @JavascriptInterface
        public void uploadImage(String json) {
            // Shows the loading dialog, reads the request (shape in the block comment) and starts
            // the sequential upload. Each credential falls back to its AliYunConfig value only
            // when its key is absent; a key that is present, even empty, is used as given. A
            // missing "images" array throws, which closes the dialog and shows a failure toast.
            requireActivity().runOnUiThread(() -> {
                if (loadingDialog == null) {
                    loadingDialog = new CustomDialog(requireContext());
                }
                loadingDialog.show();
                loadingDialog.setMsg("上传中...");
                try {
                    System.out.println("uploadimage ===>");
                    JSONObject jsonObject = new JSONObject(json);

                    /*
                    {
	"images":[{
		"path":"path1",
		"objKey":"key1"
	}],
	"accessKeySecret": "",  //非必填
	"accessKeyId": "",		//非必填
	"endPoint": "",			//非必填
	"bucketName": ""		//非必填
}
				     */

                    String accessKeySecret = jsonObject.optString("accessKeySecret", AliYunConfig.ALIYUN_ACCESSKEYSECRET);
                    String accessKeyId = jsonObject.optString("accessKeyId", AliYunConfig.ALIYUN_ACCESSKEYID);
                    String endPoint = jsonObject.optString("endPoint", AliYunConfig.ALIYUN_ENDPOINT);
                    String bucketName = jsonObject.optString("bucketName", AliYunConfig.ALIYUN_BUCKETNAME);
                    JSONArray images = jsonObject.getJSONArray("images");

                    JSONArray errorImages = new JSONArray();

                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, images, errorImages);

                } catch (Exception e) {
                    loadingDialog.cancel();
                    ToastUtil.show(requireContext(), "上传失败");
                }
            });

        }

        @JavascriptInterface
        public void getLocation() {
            requireActivity().runOnUiThread(() -> {

                XXPermissions.with(requireContext())
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {

                                if (all) {
                                    if (isLocationEnable()) {
                                        requestLocation();
                                    } else {
                                        ToastUtil.show(requireContext(), "位置服务未打开，无法定位");
                                        iWebView.evaluateJavascript("javascript:locationCallback('0','0')", null);

                                    }
                                } else {
                                    iWebView.evaluateJavascript("javascript:locationCallback('0','0')", null);
                                }

                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                iWebView.evaluateJavascript("javascript:locationCallback('0','0')", null);
                            }
                        });

            });
        }
    }

    /**
     * On API 28+ LocationManager.isLocationEnabled decides; on older versions either the GPS or
     * the network provider being enabled counts as on.
     */
    private boolean isLocationEnable() {
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isEnable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isEnable = lm != null && lm.isLocationEnabled();
        } else {
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps_enabled
                    || network_enabled) isEnable = true;
        }
        return isEnable;
    }

    /**
     * Asks for a single high-accuracy fix with mock locations disabled. Error code 0 sends the
     * coordinates as strings, any other code sends '0','0', and a null location sends nothing.
     * Each call replaces the listener before the option is applied and location starts.
     */
    private void requestLocation() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setMockEnable(false);
        locationClient.setLocationListener(tencentLocation -> {
            if (tencentLocation != null) {
                if (tencentLocation.getErrorCode() == 0) {
                    double latitude = tencentLocation.getLatitude();
                    double longitude = tencentLocation.getLongitude();
                    iWebView.evaluateJavascript("javascript:locationCallback('" + latitude + "','" + longitude + "')", null);
                } else {
                    iWebView.evaluateJavascript("javascript:locationCallback('0','0')", null);
                }
            }
        });
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        locationClient.setLocationOption(option);
        locationClient.startLocation();
    }

    /**
     * Uploads images one at a time by recursion. Each step takes index 0 and removes it, so images
     * shrinks to empty; the next step starts from the upload callback. Paths that fail
     * isUploadable go straight to errorImages without a network call. When the list is empty, a
     * summary toast shows and uploadImageCallback gets errorImages. With three images where the
     * second fails, the toast reports 1 failure. An exception reports every remaining image, the
     * current one included, as failed.
     */
    private void uploadTmpOssUpload(String accessKeySecret, String accessKeyId, String endPoint, String bucketName, JSONArray images, JSONArray errorImages
    ) {
        try {
            if (images.length() > 0) {
                JSONObject jsonObject = images.getJSONObject(0);
                String path = jsonObject.optString("path");
                String objKey = jsonObject.optString("objKey");
                if (!isUploadable(Uri.parse(path))) {
                    images.remove(0);
                    errorImages.put(jsonObject);
                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, images, errorImages);
                    return;
                }
                TmpOssManager
                        .getInstance().getOssUtil(accessKeySecret, accessKeyId, endPoint)
                        .uploadFileByUri(
                                bucketName,
                                objKey,
                                Uri.parse(path), isSuccess -> {
                                    images.remove(0);
                                    if (!isSuccess) {
                                        errorImages.put(jsonObject);
                                    }
                                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, images, errorImages);
                                });
            } else {
                // The upload callback may come on a background thread, so the dialog, toast and
                // callback are moved to the UI thread.
                requireActivity().runOnUiThread(() -> {
                    loadingDialog.cancel();
                    ToastUtil.show(requireActivity(), errorImages.length() > 0 ? "有" + errorImages.length() + "张上传失败" : "上传成功");
                    iWebView.evaluateJavascript("javascript:uploadImageCallback(" + errorImages + ")", null);
                });
            }

        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> {
                loadingDialog.cancel();
                ToastUtil.show(requireActivity(), "有" + images.length() + "张上传失败");
                iWebView.evaluateJavascript("javascript:uploadImageCallback(" + images + ")", null);
            });
        }

    }


    // 页面只能上传相册、相机给出的内容 Uri，或本应用文件目录（FileUtils 的任务文件目录所在）下的文件
    static boolean isUploadable(Uri uri) {
        File base = FileUtils.getImagesPath().getParentFile();
        if ("file".equals(uri.getScheme())) {
            try {
                return new File(uri.getPath()).getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
        if (!"content".equals(uri.getScheme())) {
            return false;
        }
        // 本应用 FileProvider 的 Uri 只认 external_files（即上面的目录），FileProvider 自己把路径限制在该目录内
        return !(App.getApp().getPackageName() + ".fileprovider").equals(uri.getAuthority()) || String.valueOf(uri.getPath()).startsWith("/external_files/");
    }

    /**
     * False for an empty id or path. The in-memory task is checked first, then the stored one, so
     * files from a job not yet bound still count.
     */
    private boolean isTaskFile(String taskId, String filePath) {
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(filePath)) return false;
        if (containsFile(taskMap.get(taskId), filePath)) return true;
        return containsFile(AiscDB.getInstance(requireContext()).taskDao().findByTaskId(taskId), filePath);
    }

    /**
     * Exact string match against the stored paths; a null task or null lists never match.
     */
    private boolean containsFile(Task task, String filePath) {
        if (task == null) return false;
        return (task.taskImages != null && task.taskImages.contains(filePath))
                || (task.taskVideos != null && task.taskVideos.contains(filePath))
                || (task.taskRecords != null && task.taskRecords.contains(filePath));
    }

    /**
     * The in-memory task is preferred so the instance that later captures and uploads use stays in
     * step. The path is removed from the list chosen by getFileType, and the task is saved even
     * when the extension matched no list.
     */
    private void updateTask(String taskId, String filePath) {
        if (TextUtils.isEmpty(taskId)) return;

        Task task = taskMap.get(taskId);
        if (task == null) {
            task = AiscDB.getInstance(requireContext()).taskDao().findByTaskId(taskId);
        }
        if (task == null) {
            return;
        }
        String type = getFileType(filePath);
        if (type.equals(TYPE_IMAGE)) {
            if (task.taskImages != null) {
                task.taskImages.remove(filePath);
            }
        } else if (type.equals(TYPE_VIDEO)) {
            if (task.taskVideos != null) {
                task.taskVideos.remove(filePath);
            }
        } else if (type.equals(TYPE_RECORD)) {
            if (task.taskRecords != null) {
                task.taskRecords.remove(filePath);
            }
        }

        task.addToDB(requireContext(), task);

    }

    /**
     * Compares the text after the last dot, ignoring case: "a.JPEG" gives TYPE_IMAGE, ".mp4"
     * TYPE_VIDEO, ".mp3" TYPE_RECORD, anything else "". With no dot, the whole path is compared.
     */
    private String getFileType(String filePath) {

        String type = "";
        String typeStr = filePath.substring(filePath.lastIndexOf(".") + 1);
        if (typeStr.equalsIgnoreCase("jpg") || typeStr.equalsIgnoreCase("jpeg") || typeStr.equalsIgnoreCase("png")) {
            type = TYPE_IMAGE;
        } else if (typeStr.equalsIgnoreCase("mp4")) {
            type = TYPE_VIDEO;
        } else if (typeStr.equalsIgnoreCase("mp3")) {
            type = TYPE_RECORD;
        }
        return type;
    }

    /**
     * Compresses into a new .jpg in the images directory, decodes the result and sends it
     * base64-encoded to getPictureCallback. Nothing is stored in a Task, and compression errors
     * produce no callback.
     */
    private void compressAndNotifyJs(String imgPath) {

        ImageCompressUtil.with(getActivity())
                .ignoreBy(100)
                .load(imgPath)
                .setTargetPath(FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg")
                .setCompressQuality(80)
                .setCompressCallback(new ImageCompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        try {
                            JSONObject imgObject = new JSONObject();
                            String imageData = CommonUtil.bitmapToBase64(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            imgObject.put("imageData", imageData);
                            iWebView.evaluateJavascript("javascript:getPictureCallback(" + imgObject + ")", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    /**
     * Disposes the GpsBle bridge and stops the location client before the WebView goes. The
     * WebView is detached from its parent before destroy(), with detach errors ignored. The player
     * and loading dialog are released after super so no clip or dialog outlives the view.
     */
    @Override
    public void onDestroyView() {
        if (gpsBleJSInterface != null) {
            gpsBleJSInterface.dispose();
            gpsBleJSInterface = null;
        }
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (iWebView != null) {
            try {
                ((ViewGroup) iWebView.getParent()).removeView(iWebView);
            } catch (Exception e) {

            }
            iWebView.removeAllViews();
            iWebView.clearCache(true);
            iWebView.destroy();
        }
        iWebView = null;
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        loadingDialog = null;
    }

    /**
     * Resetting lastVoicePath to "" makes the next showFileDetail tap on any clip start playback
     * instead of counting as a stop.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        lastVoicePath = "";
    }

    /**
     * Public hook for the host. It re-enables refresh and disposes the GpsBle bridge, and does
     * nothing more before the first show or after detach. An empty url reloads originalUrl and
     * marks clearHistory; any other url gets the UID cookie and the same "?"/"&" UID suffix rule
     * before loading.
     */
    public void onReload(String url) {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
            if (gpsBleJSInterface != null) {
                gpsBleJSInterface.dispose();
            }

            if (!isFirstShow) {
                if (!isAdded()) return;
                if (TextUtils.isEmpty(url)) {

                    clearHistory = true;
                    Uri uri = Uri.parse(originalUrl);
                    if (uri != null && !TextUtils.isEmpty(uri.getQuery())) {// 存在参数
                        iWebView.loadUrl(originalUrl + "&UID=" + AppConstants.UID);
                    } else {
                        iWebView.loadUrl(originalUrl + "?UID=" + AppConstants.UID);
                    }

                } else {

                    AgentWebConfig.syncCookie(url, "UID=" + AppConstants.UID);
                    Uri uri = Uri.parse(url);
                    if (uri != null && !TextUtils.isEmpty(uri.getQuery())) {// 存在参数
                        iWebView.loadUrl(url + "&UID=" + AppConstants.UID);
                    } else {
                        iWebView.loadUrl(url + "?UID=" + AppConstants.UID);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
