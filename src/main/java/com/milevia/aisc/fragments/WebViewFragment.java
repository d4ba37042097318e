/*
 * Hosts a stack of web pages in one container and bridges page scripts to native camera, recorder,
 * scanner, gallery, playback and upload features through a JavaScript interface registered as
 * NativeAPI. A link to one of the app's own pages never replaces the current page: addWebView
 * slides the current layer left and pushes a new WebView on top, and the back button pops layers
 * again. Bridge calls arrive off the UI thread, so they hop over with runOnUiThread or the
 * main-looper handler. Results go back to the page through evaluateJavascript calls to named page
 * functions. Per-job media lists live in taskMap and are persisted with Task.addToDB.
 */
package com.milevia.aisc.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebParentLayout;
import com.just.agentweb.WebViewClient;
import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.activity.CameraOrVideoActivity;
import com.milevia.aisc.activity.ImagePreviewActivity;
import com.milevia.aisc.bean.Task;
import com.milevia.aisc.configs.AliYunConfig;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.configs.UrlConfig;
import com.milevia.aisc.db.AiscDB;
import com.milevia.aisc.dialogs.CustomDialog;
import com.milevia.aisc.dialogs.NetWorkDialog;
import com.milevia.aisc.dialogs.RecordDialog;
import com.milevia.aisc.interfaces.GpsBleJSInterface;
import com.milevia.aisc.interfaces.ImageCompressCallback;
import com.milevia.aisc.interfaces.SimpleNativeAPI;
import com.milevia.aisc.interfaces.WebViewCallback;
import com.milevia.aisc.service.BackgroundService;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {
    private ISwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout webviewContainer;
    private TextView tv_back;
    private IWebView iWebView;
    private TextView tv_title;
    private View view_error_webpage;
    private LayoutTransition layoutTransition;
    /**
     * Slide distance in pixels for pushing and popping layers; set in initData before any animator
     * is built.
     */
    private int screenWidth;
    private View view_loading_webpage;
    private WebViewCallback webViewCallback;
    /**
     * Start page from the fragment arguments; it is loaded once with the UID query appended, by
     * initData when autoload is set or by onHiddenChanged otherwise.
     */
    private String originalUrl;
    /**
     * Guards the one-time initial load: whichever of initData or onHiddenChanged loads first
     * clears it, and onReload does nothing while it is still true.
     */
    private boolean isFirstShow = true;
    /**
     * In-memory jobs keyed by job id, filled by bindJobFiles or the capture and record calls;
     * nothing in this class removes an entry.
     */
    private Map<String, Task> taskMap = new HashMap<>();
    private GpsBleJSInterface gpsBleJSInterface;
    /**
     * Path of the recording in progress; handler message 0 reads it to report the finished file to
     * the page.
     */
    private String recPath;
    /**
     * Page-controlled switch set through setRefreshEnable; while false the scroll listener leaves
     * the swipe-refresh state alone.
     */
    private boolean refreshAble = true;
    /**
     * Read by initView, so hideToolBar called before the view exists still hides the toolbar once
     * it is built.
     */
    private boolean showToolBar = true;
    /**
     * WebViews already taken off the stack and waiting to be destroyed; the destroy runs when a
     * layout transition ends, so the slide-out animation can finish on a live view first.
     */
    private List<WebView> recycleWebView = new ArrayList<>();

    /**
     * When false, a press on the back button is handed to the page's onNativeBackPressed instead
     * of popping history or layers.
     */
    private boolean isBackable = true;
    /**
     * Container child counts recorded by setBackLabel. When a back press pops the stack down to
     * the last recorded count, onBack is reported and that entry is removed: recording at 2
     * layers, then pushing a third and pressing back, returns to 2 and fires onBack.
     */
    private List<Integer> startLabelList = new LinkedList<>();

    /**
     * One player shared by recording playback in showFileDetail and by duration probing in
     * notifyJs; each use releases the previous instance first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Recording path now playing; a second tap on the same path stops playback, and
     * releaseMediaPlayer clears it.
     */
    private String lastVoicePath;
    /**
     * Activity-result launchers are all registered in initData; the Activity Result API requires
     * registration before the fragment is started, so they cannot be created lazily on first use.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> captureLauncher;
    private ActivityResultLauncher<String> galleryLauncher;
    private ActivityResultLauncher<Intent> galleryLauncherNew;
    private ActivityResultLauncher<Intent> scanQrCodeLauncher;
    private ActivityResultLauncher<Intent> scanBarCodelauncher;
    private RecordDialog recordDialog;
    /**
     * Type codes sent to the page in the "type" field; getFileType maps file extensions back to
     * them.
     */
    private static final String TYPE_IMAGE="1";
    private static final String TYPE_VIDEO="2";
    private static final String TYPE_RECORD="3";
    /**
     * Main-thread handler that bridge calls post to, since those calls run on a WebView background
     * thread. what 0 reports a finished recording, 1 replays a bound job's files, 2 calls the
     * page's uploadCallBack, 3 forwards a page switch, and 4 applies refreshAble.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // obj carries the job id; a missing task is tolerated because notifyJs only
                    // persists when the task is non-null.
                    String taskId = msg.obj.toString();
                    Task task = taskMap.get(taskId);
                    notifyJs(TYPE_RECORD, recPath, task);

                    break;
                case 1:
                    try {
                        String tId = msg.obj.toString();
                        Task newTask = taskMap.get(tId);
                        Bundle data = msg.getData();
                        // The three lists come from bindJobFiles. Each file is sent to the page in
                        // its own call, and files no longer on disk are skipped inside notifyJs.
                        List<String> imgList = data.getStringArrayList("imgList");
                        List<String> recordList = data.getStringArrayList("recordList");
                        List<String> videoList = data.getStringArrayList("videoList");
                        if (imgList != null && imgList.size() > 0) {
                            for (String imgPath : imgList) {
                                notifyJs(TYPE_IMAGE, imgPath, newTask);
                            }
                        }
                        if (recordList != null && recordList.size() > 0) {
                            for (String recordPath : recordList) {
                                notifyJs(TYPE_RECORD, recordPath, newTask);
                            }
                        }
                        if (videoList != null && videoList.size() > 0) {
                            for (String videoPath : videoList) {
                                notifyJs(TYPE_VIDEO, videoPath, newTask);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    // Tells the page an upload request was handled; uploadFile sends this in every
                    // branch, including before the background upload finishes.
                    iWebView.evaluateJavascript("javascript:uploadCallBack()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                    break;
                case 3:
                    Bundle bundle = msg.getData();
                    if(null==bundle){
                        return;
                    }
                    // Missing keys fall back to type "1" and an empty url before reaching the host
                    // callback.
                    String type = bundle.getString("type","1");
                    String url = bundle.getString("url","");
                    if(null!=webViewCallback){
                        webViewCallback.onSwitchPage(type,url);
                    }
                    break;
                case 4:
                    // Applies the flag stored by setRefreshEnable on the UI thread, since that
                    // call arrives off it.
                    swipeRefreshLayout.setEnabled(refreshAble);
                    break;
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            webViewCallback = (WebViewCallback) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorPrimaryDark));
        webviewContainer = contentView.findViewById(R.id.webviewContainer);
        view_error_webpage = LayoutInflater.from(getActivity()).inflate(R.layout.layout_error_webpage, null);
        view_loading_webpage = contentView.findViewById(R.id.loading_webpage);
        Toolbar toolbar = contentView.findViewById(R.id.base_toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (!showToolBar) {
                toolbar.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                params.height = params.height + AppConstants.statusBarHeight;
                toolbar.setLayoutParams(params);
                toolbar.setPadding(0, AppConstants.statusBarHeight, 0, 0);
            }
        } else {
            if (!showToolBar) {
                toolbar.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void initAction() {

        // Reloads only the top page and clears the spinner at once instead of waiting for the
        // load; the GPS/BLE interface is disposed because the reloaded page starts over.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            iWebView.reload();
            swipeRefreshLayout.setRefreshing(false);
            if (gpsBleJSInterface != null) {
                gpsBleJSInterface.dispose();
            }
        });
        view_loading_webpage.setOnClickListener(v -> {
            view_loading_webpage.setVisibility(View.GONE);
        });

        // Consuming ACTION_DOWN while not backable keeps the click listener below from ever
        // firing; returning false otherwise lets the normal click path run.
        tv_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isBackable) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        iWebView.evaluateJavascript("javascript:onNativeBackPressed()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });
        // Back button: stops any playing audio, then goes back in the top page's history, and only
        // when that history is empty pops the whole layer.
        tv_back.setOnClickListener(v -> {
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                releaseMediaPlayer();
            }
            int childCount = webviewContainer.getChildCount();
            if (iWebView.canGoBack()) {
                iWebView.goBack();
            } else {
                if (childCount > 1) {
                    // Queued before removal so the view is destroyed in endTransition, after its
                    // disappearing animation.
                    recycleWebView.add(iWebView);
                    // The layer below sits at childCount - 2 and was slid to -screenWidth by
                    // addWebView, so it animates back from there to 0.
                    WebParentLayout newWebRoot = (WebParentLayout) webviewContainer.getChildAt(childCount - 2);
                    iWebView = (IWebView) findWebView(newWebRoot);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(newWebRoot, "translationX", -screenWidth, 0f);
                    objectAnimator.start();
                    webviewContainer.removeViewAt(childCount - 1);
                    int count = webviewContainer.getChildCount();
                    if (count == 1) {//如果下下层没有webView则隐藏返回按钮
                        tv_back.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(iWebView.getTitle())) {
                        tv_title.setText(iWebView.getTitle());
                    }
                    // Compares the new depth with the last label from setBackLabel; a match tells
                    // the host the labelled point was reached and consumes that label.
                    if (!startLabelList.isEmpty()) {
                        if (startLabelList.get(startLabelList.size() - 1) == count) {
                            if (null != webViewCallback) {
                                webViewCallback.onBack();
                            }
                            startLabelList.remove(startLabelList.size() - 1);
                        }
                    }
                    // Refresh is allowed only if the revealed page is scrolled within 10 px of the
                    // top, the same threshold the scroll listener uses.
                    if (refreshAble) {
                        if (null != swipeRefreshLayout) {
                            swipeRefreshLayout.setEnabled(iWebView.getScrollY() <= 10);
                        }
                    }
                    // The click is re-run for a page whose URL contains that path, so the pop
                    // continues to the next layer below.
                    if (iWebView.getUrl().contains("/Thor/dist/?UID=")) {//跳过该页面，继续返回
                        tv_back.performClick();
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        Bundle bundle = getArguments();
        boolean autoLoad = false;
        try {
            originalUrl = bundle.getString("url", "");
            autoLoad = bundle.getBoolean("autoload");
            if (null == webViewCallback) {
                webViewCallback = (WebViewCallback) getActivity();
            }
        } catch (Exception e) {

        }
        // Sets the UID cookie for the start URL in addition to the UID query parameter added when
        // loading.
        AgentWebConfig.syncCookie(originalUrl, "UID=" + AppConstants.UID);
        // A disappearing layer slides out to the right by one screen width and an appearing layer
        // slides in from the right; LayoutTransition assigns each animator's target per view, so
        // null targets are fine here.
        layoutTransition = new LayoutTransition();
        ObjectAnimator leftOutAni = ObjectAnimator.ofFloat(null, "translationX", 0, screenWidth);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, leftOutAni);
        ObjectAnimator rightInAni = ObjectAnimator.ofFloat(null, "translationX", screenWidth, 0);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, rightInAni);
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                destroyRecycledWebViews();
            }
        });
        // Set before addWebView so the first layer already uses these animations.
        webviewContainer.setLayoutTransition(layoutTransition);
        // Result code 101 carries an image path and 102 a video path. A result without data, such
        // as a cancel, is ignored.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getData()==null) {
                return;
            }
            Intent data = result.getData();
            switch (result.getResultCode()) {
                case 101:
                    // Set by getPicture, which has no job: the image is compressed and returned as
                    // base64 without touching any task.
                    boolean forJs = data.getBooleanExtra("forJs", false);
                    if(forJs){
                        compressAndNotifyJs(data.getStringExtra("imgPath"));
                        return;
                    }
                    String tId = data.getStringExtra("jobId");
                    if (TextUtils.isEmpty(tId)) {
                        return;
                    }
                    boolean captureOnly = data.getBooleanExtra("captureOnly", false);
                    String imgPath = data.getStringExtra("imgPath");
                    String targetPath;
                    // captureOnly pictures target PNG and the others JPG. The compressor's output
                    // is converted afterwards if its format differs, and the original path is kept
                    // if conversion fails. PNG images are later sent to showCompleteOrder instead
                    // of showNativeFile.
                    if (captureOnly) {
                        targetPath = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".png";
                    } else {
                        targetPath = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg";
                    }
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
                                        if (captureOnly) {
                                            if (!FileUtils.isPNG(path)) {
                                                String newPath = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".png";
                                                boolean jpgToPng = FileUtils.jpgToPng(path, newPath);
                                                if (jpgToPng) {
                                                    path = newPath;
                                                }
                                            }
                                        } else {
                                            if (FileUtils.isPNG(path)) {
                                                String newPath = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg";
                                                boolean pngToJpg = FileUtils.pngTojpg(path, newPath);
                                                if (pngToJpg) {
                                                    path = newPath;
                                                }
                                            }
                                        }
                                        // The compressed path is appended to the job's image list,
                                        // the task is persisted, and the page is notified; a job
                                        // id missing from taskMap drops the image.
                                        Task newTask = taskMap.get(tId);
                                        if (null != newTask) {
                                            ArrayList<String> taskImages = newTask.taskImages;
                                            if (null == taskImages) {
                                                taskImages = new ArrayList<>();
                                            }
                                            taskImages.add(path);
                                            newTask.taskImages = taskImages;
                                            newTask.addToDB(requireContext(), newTask);
                                            notifyJs(TYPE_IMAGE, path, newTask);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            }).launch();
                    break;
                case 102:
                    // Videos are stored as recorded, with no compression, then appended to the
                    // job, persisted and shown.
                    String taskId = data.getStringExtra("jobId");
                    if (TextUtils.isEmpty(taskId)) {
                        return;
                    }
                    Task newTask = taskMap.get(taskId);
                    if (null != newTask) {
                        ArrayList<String> taskVideos = newTask.taskVideos;
                        if (null == taskVideos) {
                            taskVideos = new ArrayList<>();
                        }
                        String videoPath = data.getStringExtra("videoPath");
                        taskVideos.add(videoPath);
                        newTask.taskVideos = taskVideos;
                        newTask.addToDB(requireContext(), newTask);
                        notifyJs(TYPE_VIDEO, videoPath, newTask);
                    }
                    break;
            }
        });
        // Single scan: only RESULT_OK with a non-empty result reaches the page. Carriage returns
        // become spaces before escaping, and the text is passed as one single-quoted string
        // argument.
        scanQrCodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (null != data) {
                    String scanResult = data.getStringExtra("scanResult");
                    if (TextUtils.isEmpty(scanResult)) {
                        return;
                    }
                    String str = "javascript:scannerCallBack('" + escapeJs(scanResult.replace("\r", " ")) + "')";
                    iWebView.evaluateJavascript(str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });

                }
            }
        });
        // Continuous scanning returns a list, packed into a JSON array whose text is escaped and
        // passed as a string, so two codes A and B reach the page as scannerCallBack('["A","B"]').
        scanBarCodelauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (null != data) {
                    if (data.hasExtra("scanResultList")) {
                        ArrayList<String> list = data.getStringArrayListExtra("scanResultList");
                        if (list != null && list.size() > 0) {
                            JSONArray array = new JSONArray();
                            for (String scanResult : list) {
                                array.put(scanResult.replace("\r", " "));
                            }
                            String str = "javascript:scannerCallBack('" + escapeJs(array.toString()) + "')";
                            iWebView.evaluateJavascript(str, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {

                                }
                            });
                        }

                    }
                }
            }
        });
        // GetContent yields a content Uri, or null on cancel, which notifyJs(Uri) ignores.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
            notifyJs(result);
        });
        // Used with the system photo picker intent from choosePicture; only RESULT_OK with data
        // reaches the page.
        galleryLauncherNew = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {//for android 13 and upper
            if (result == null) {
                return;
            }
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    notifyJs(data.getData());
                }
            }
        });
        // The result Uri of the captured picture goes through the same thumbnail path as a gallery
        // pick.
        captureLauncher = registerForActivityResult(new TakePictureContract(), result -> {
            notifyJs(result);
        });
        addWebView();
        if (autoLoad) {
            isFirstShow = false;
            // The UID is appended with "?" when the URL has no query and "&" when it does, so a
            // URL with query a=1 ends in "&UID=…".
            iWebView.loadUrl(originalUrl + (TextUtils.isEmpty(Uri.parse(originalUrl).getQuery()) ? "?" : "&") + "UID=" + AppConstants.UID);
        }
    }

    // 转义后再拼入 JS 单引号字符串，防止扫码内容破坏或注入脚本
    private static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
    }

    // 本应用的页面（UrlConfig 中的域名）：只有它们带 UID、在有 NativeAPI 的页面中打开
    private static boolean isOwnPage(String url) {
        String host = Uri.parse(url).getHost();
        return Uri.parse(UrlConfig.DOMAIN).getHost().equals(host) || Uri.parse(UrlConfig.FRANK_DEBUG).getHost().equals(host);
    }

    // 其它链接（不是本应用的页面，也不在 homeHost 上）交给系统浏览器，不在有 NativeAPI 的页面中打开
    public static boolean openOutside(Context context, String url, String homeHost) {
        if (isOwnPage(url) || String.valueOf(Uri.parse(url).getHost()).equals(homeHost)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Gallery and camera results: a 200×200 thumbnail is produced asynchronously, and its base64
     * plus the Uri text go to the page's takePictureCallback; a null bitmap sends nothing.
     */
    private void notifyJs(Uri result) {
        if (result == null) {
            return;
        }
        ImageUtil.getImageThumbnailFromUri(requireContext(), result, 200, 200, bitmap -> {
            if (null != bitmap) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imageData", CommonUtil.bitmapToBase64(bitmap));
                    jsonObject.put("localPath", result.toString());
                    String str = "javascript:takePictureCallback(" + jsonObject + ")";
                    iWebView.evaluateJavascript(str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Pushes a new layer. The current layer's wrapper slides one screen width left on Android 8
     * and above. The shared error view is detached because a view can have only one parent and
     * AgentWeb attaches it again to the new layer. A configured IWebView is then handed to
     * AgentWeb. Afterwards iWebView is the new page, and callers load the URL into it.
     */
    private void addWebView() {
        if (null != iWebView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ViewGroup viewGroup = (ViewGroup) iWebView.getParent();
                ObjectAnimator.ofFloat(viewGroup, "translationX", 0f, -screenWidth).start();
            }
        }
        if (view_error_webpage.getParent() != null) {
            try {
                ((ViewGroup) view_error_webpage.getParent()).removeView(view_error_webpage);
            } catch (Exception e) {

            }
        }
        iWebView = new IWebView(getActivity());
        WebSettings webSettings = iWebView.getSettings();
        // JavaScript, DOM storage and geolocation are required by the pages and the NativeAPI
        // bridge; wide viewport with overview mode fits pages to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        // Every layer gets its own bridge object, but all of them act on this fragment's shared
        // state and on the top iWebView.
        iWebView.addJavascriptInterface(new JsInterface(), "NativeAPI");
        // Past 10 px of scroll the swipe-refresh is disabled so a downward drag scrolls the page:
        // scrollY 11 disables it and scrollY 10 enables it again.
        iWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (!refreshAble) {
                    return;
                }
                if (scrollY > 10) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        });

        try {
            // AgentWeb wraps the WebView in a WebParentLayout inside webviewContainer, and
            // findWebView depends on that wrapper. A failure here is only printed, and iWebView
            // already points at the new view.
            AgentWeb.with(this).setAgentWebParent(webviewContainer, new LinearLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件 ，并设置 LayoutParams
                    .useDefaultIndicator(Color.parseColor("#2F96E8")) // 设置进度条颜色
                    .setMainFrameErrorView(view_error_webpage)//错误界面
                    .setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);
                            tv_title.setText(title);
                            if (null != webViewCallback) {
                                webViewCallback.onReceiveTitle(title);
                            }
                        }
                    })
                    .setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // These prefixes are matched as plain string starts, not schemes, and
                            // left to AgentWeb's own handling.
                            if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc")) {
                                return super.shouldOverrideUrlLoading(view, url);
                            } else if (openOutside(getActivity(), url, null)) {
                                return true;
                            } else {
                                // Own pages open in a new layer with the UID query added; the
                                // current layer keeps its page, so back returns to it intact.
                                addWebView();
                                Uri uri = Uri.parse(url);
                                if (null != uri && !TextUtils.isEmpty(uri.getQuery())) {
                                    iWebView.loadUrl(url + "&" + "UID=" + AppConstants.UID);
                                } else {
                                    iWebView.loadUrl(url + "?" + "UID=" + AppConstants.UID);
                                }
                                tv_back.setVisibility(View.VISIBLE);
                                return true;
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            String url = request.getUrl().toString();
                            if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc")) {
                                return super.shouldOverrideUrlLoading(view, request);
                            } else if (openOutside(getActivity(), url, null)) {
                                return true;
                            } else {
                                addWebView();
                                Uri uri = Uri.parse(url);
                                if (null != uri && !TextUtils.isEmpty(uri.getQuery())) {
                                    iWebView.loadUrl(url + "&" + "UID=" + AppConstants.UID);
                                } else {
                                    iWebView.loadUrl(url + "?" + "UID=" + AppConstants.UID);
                                }
                                tv_back.setVisibility(View.VISIBLE);
                                return true;
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            // Only hides the loading overlay; AgentWeb shows the error view.
                            super.onReceivedError(view, request, error);
                            view_loading_webpage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            view_loading_webpage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            view_loading_webpage.setVisibility(View.GONE);
                            int childCount = webviewContainer.getChildCount();
                            if (iWebView.canGoBack() || childCount > 1) {
                                tv_back.setVisibility(View.VISIBLE);
                            } else {
                                tv_back.setVisibility(View.GONE);
                            }
                            if (refreshAble) {
                                if (null != swipeRefreshLayout) {
                                    swipeRefreshLayout.setEnabled(true);
                                }
                            }
                        }
                    })
                    .setWebView(iWebView)
                    .createAgentWeb()
                    .ready();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void getRequest() {

    }

    /**
     * Stores the flag for a later initView and also hides the toolbar now if the view exists.
     */
    public void hideToolBar() {
        showToolBar = false;
        if (isAdded()) {
            contentView.findViewById(R.id.base_toolbar).setVisibility(View.GONE);
        }
    }

    /**
     * A caller's title is shown only while the page has none, so page titles win. Back-button
     * visibility uses the same rule as onPageFinished, and any exception is printed and ignored.
     */
    public void setTitle(String title) {
        try {
            if (!isAdded()) {
                return;
            }
            if (null != iWebView) {
                if (TextUtils.isEmpty(iWebView.getTitle())) {
                    tv_title.setText(title);
                }
            } else {
                tv_title.setText(title);
            }
            int childCount = webviewContainer.getChildCount();
            if (childCount <= 1 && !iWebView.canGoBack()) {
                tv_back.setVisibility(View.GONE);
            } else {
                tv_back.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one stored file to the page. A path not found on disk returns at once. Images and
     * videos get a 200×200 base64 thumbnail; for recordings, org.json drops a null value, so
     * imageData is absent. name is the text after the last slash and relativePath is ALIYUN_OBJKEY
     * plus that name, so a.mp3 gets the key prefix followed by "a.mp3".
     */
    private void notifyJs(String type, String localPath, Task task) {

        try {
            File file = new File(localPath);
            if (!file.exists()) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            if (type.equals(TYPE_IMAGE)) {
                Bitmap bitmap = CommonUtil.getImageThumbnail(localPath, 200, 200);
                jsonObject.put("imageData", CommonUtil.bitmapToBase64(bitmap));
            } else if (type.equals(TYPE_VIDEO)) {
                Bitmap bitmap = CommonUtil.getVideoThumbnail(localPath, 200, 200);
                jsonObject.put("imageData", CommonUtil.bitmapToBase64(bitmap));
            } else {
                jsonObject.put("imageData", null);
            }
            jsonObject.put("localPath", localPath);
            jsonObject.put("type", type);
            jsonObject.put("name", localPath.substring(localPath.lastIndexOf("/") + 1));
            jsonObject.put("relativePath", AliYunConfig.ALIYUN_OBJKEY + jsonObject.optString("name"));
            // Recordings and videos also carry their length in milliseconds as doAction, measured
            // by opening a MediaPlayer and releasing it straight away.
            if (type.equals(TYPE_RECORD) || type.equals(TYPE_VIDEO)) {
                Uri result = null;
                if (localPath.startsWith("http")) {
                    result = Uri.parse(localPath);
                } else {
                    result = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file);
                }
                // Releasing first stops any playing recording and clears lastVoicePath, since the
                // probe reuses the shared player field.
                releaseMediaPlayer();
                mediaPlayer = MediaPlayer.create(getActivity(), result);
                int duration = mediaPlayer.getDuration();
                releaseMediaPlayer();
                jsonObject.put("doAction", duration);
            }
            String str = "javascript:showNativeFile(" + jsonObject + ")";
            // PNG images, which come only from the captureOnly flow, go to a different page
            // function.
            if (type.equals(TYPE_IMAGE) && FileUtils.isPNG(localPath)) {
                str = "javascript:showCompleteOrder(" + jsonObject + ")";
            }
            iWebView.evaluateJavascript(str, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
            // The job is persisted with the object-key prefix after each notification.
            if (null != task) {
                task.objKey = AliYunConfig.ALIYUN_OBJKEY;
                task.addToDB(requireContext(), task);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing lastVoicePath on every release resets the tap-to-stop toggle in showFileDetail,
     * including when playback ends on its own.
     */
    private void releaseMediaPlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        lastVoicePath = "";
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isFirstShow && !hidden) {
            isFirstShow = false;
            iWebView.loadUrl(originalUrl + (TextUtils.isEmpty(Uri.parse(originalUrl).getQuery()) ? "?" : "&") + "UID=" + AppConstants.UID);
        }
    }

    /**
     * Uploads the entries of uploadArray one at a time, always taking index 0 and removing it; the
     * next upload starts from the previous one's callback. Failed entries, and entries that
     * isUploadable rejects, are added unchanged to resultArray. For three images where the second
     * fails, the page gets a one-entry array and the toast reports one failure. An exception
     * reports everything still left in uploadArray.
     */
    private void uploadTmpOssUpload(String accessKeySecret, String accessKeyId, String endPoint, String bucketName, JSONArray uploadArray, JSONArray resultArray) {
        try {
            if (uploadArray.length() > 0) {
                JSONObject fileJsonObject = uploadArray.getJSONObject(0);
                String imgSrc = fileJsonObject.optString("path");
                String objKey = fileJsonObject.optString("objKey");
                if (!SetupNetworkFragment.isUploadable(Uri.parse(imgSrc))) {
                    uploadArray.remove(0);
                    resultArray.put(fileJsonObject);
                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, uploadArray, resultArray);
                    return;
                }
                TmpOssManager.getInstance().getOssUtil(accessKeySecret, accessKeyId, endPoint).uploadFileByUri(bucketName, objKey, Uri.parse(imgSrc), res -> {
                    uploadArray.remove(0);
                    if (!res) {
                        resultArray.put(fileJsonObject);
                    }
                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, uploadArray, resultArray);
                });
            } else {
                // The finish runs on the UI thread because the last upload callback can arrive on
                // any thread.
                requireActivity().runOnUiThread(() -> {
                    loadingDialog.cancel();
                    ToastUtil.show(requireActivity(), resultArray.length() > 0 ? ("有" + resultArray.length() + "张上传失败") : "上传成功");
                    iWebView.evaluateJavascript("javascript:uploadImageCallback(" + resultArray + ")", value -> {

                    });
                });
            }
        } catch (Exception ex) {
            requireActivity().runOnUiThread(() -> {
                loadingDialog.cancel();
                ToastUtil.show(requireActivity(), "有" + uploadArray.length() + "张上传失败");
                iWebView.evaluateJavascript("javascript:uploadImageCallback(" + uploadArray + ")", value -> {

                });
            });
        }
    }

    /**
     * Created lazily by uploadImage, cancelled when uploadTmpOssUpload ends, and dropped in
     * onDestroyView.
     */
    private CustomDialog loadingDialog;

    /**
     * From Android 8 a background start must use startForegroundService, after which the service
     * has to call startForeground.
     */
    private void startBackgroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().startForegroundService(new Intent(requireContext(), BackgroundService.class));
        } else {
            requireActivity().startService(new Intent(requireContext(), BackgroundService.class));
        }
    }

    private class JsInterface extends SimpleNativeAPI {
        @JavascriptInterface
        @Override
        public void startRecord(final String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.RECORD_AUDIO).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Task task = taskMap.get(taskId);
                        if (null == task) {
                            task = new Task();
                            taskMap.put(taskId, task);
                            task.taskId = taskId;
                        }
                        // The open dialog is finished before recPath is replaced with the next
                        // file.
                        if (null != recordDialog && recordDialog.isShowing()) {
                            recordDialog.finishRecord();
                            recordDialog = null;
                        }
                        recPath = FileUtils.getRecordPath().getPath() + "/" + TimeUtils.getTime() + ".mp3";
                        recordDialog = new RecordDialog(getActivity());
                        recordDialog.setOnFinishedRecordListener(() -> {
                            Task newTask = taskMap.get(taskId);
                            ArrayList<String> recordList = newTask.taskRecords;
                            if (null == recordList) {
                                recordList = new ArrayList<>();
                            }
                            recordList.add(recPath);
                            newTask.taskRecords = recordList;
                            newTask.addToDB(requireContext(), newTask);
                            Message message = handler.obtainMessage(0);
                            message.obj = taskId;
                            message.sendToTarget();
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
        public void stopRecord(String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                return;
            }
            Task task = taskMap.get(taskId);
            if (null == task) {
                task = new Task();
                taskMap.put(taskId, task);
                task.taskId = taskId;
            }
            if (null != recordDialog) {
                recordDialog.finishRecord();
            }
            recordDialog = null;
        }

        @JavascriptInterface
        @Override
        public void captureOrVideo(String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Task task = taskMap.get(taskId);
                        if (null == task) {
                            task = new Task();
                            taskMap.put(taskId, task);
                            task.taskId = taskId;
                        }
                        Intent intent = new Intent(getActivity(), CameraOrVideoActivity.class);
                        intent.putExtra("jobId", taskId);
                        cameraLauncher.launch(intent);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        ToastUtil.show(requireContext(), "相机权限禁用");
                    }
                });
            });
        }

        @JavascriptInterface
        @Override
        public void showFileDetail(String jsonObj) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObj);
                String type = jsonObject.optString("type", "0");
                String localPath = jsonObject.optString("localPath", "");
                switch (type) {
                    case TYPE_IMAGE: {
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("imagePath", localPath);
                        startActivity(intent);
                        break;
                    }
                    case TYPE_VIDEO: {
                        Uri uri;
                        if (localPath.startsWith("http")) {
                            uri = Uri.parse(localPath);
                        } else {
                            // Local videos are shared as content Uris with a read grant, so the
                            // external player can open a file in app storage.
                            uri = FileProvider.getUriForFile(getActivity(), "com.milevia.aisc.fileprovider", new File(localPath));
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "video/mp4");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        break;
                    }
                    case TYPE_RECORD: {
                        //再次点击正在播放的录音则停止播放
                        if (!TextUtils.isEmpty(lastVoicePath) && lastVoicePath.equals(localPath)) {
                            releaseMediaPlayer();
                            return;
                        }
                        // A different recording replaces the one playing.
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            releaseMediaPlayer();
                        }
                        Uri uri;
                        if (localPath.startsWith("http")) {
                            uri = Uri.parse(localPath);
                        } else {
                            uri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", new File(localPath));
                        }
                        // Release on completion clears lastVoicePath, so the next tap on the same
                        // file plays it again instead of stopping.
                        mediaPlayer = MediaPlayer.create(getActivity(), uri);
                        mediaPlayer.setOnCompletionListener(player -> releaseMediaPlayer());
                        mediaPlayer.start();
                        lastVoicePath = localPath;
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        @Override
        public void deleteFile(String jobId, String filePath) {
            Task task = TextUtils.isEmpty(jobId) ? null : taskMap.get(jobId);
            if (null == task || !isTaskFile(task, filePath)) {
                return;
            }
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                file.delete();
                updateTask(jobId, filePath);
            }
        }

        @JavascriptInterface
        @Override
        public void bindJobFiles(String jobId) {
            if (TextUtils.isEmpty(jobId)) {
                return;
            }
            Task task = AiscDB.getInstance(requireContext()).taskDao().findByTaskId(jobId);
            if (null != task) {
                taskMap.put(jobId, task);
                List<String> imgList = task.taskImages;
                if (null == imgList) {
                    imgList = new ArrayList<>();
                }
                List<String> recordList = task.taskRecords;
                if (null == recordList) {
                    recordList = new ArrayList<>();
                }
                List<String> videoList = task.taskVideos;
                if (null == videoList) {
                    videoList = new ArrayList<>();
                }
                Bundle bundle = new Bundle();
                // The casts hold because the lists are either the task's own ArrayLists or the new
                // ArrayLists made above.
                bundle.putStringArrayList("imgList", (ArrayList<String>) imgList);
                bundle.putStringArrayList("recordList", (ArrayList<String>) recordList);
                bundle.putStringArrayList("videoList", (ArrayList<String>) videoList);
                Message message = handler.obtainMessage(1);
                message.obj = jobId;
                message.setData(bundle);
                message.sendToTarget();
            } else {
                task = new Task();
                task.taskId = jobId;
                taskMap.put(jobId, task);
            }
        }

        @JavascriptInterface
        @Override
        public void uploadFile(final String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                handler.sendEmptyMessage(2);
                return;
            }
            Task task = taskMap.get(taskId);
            if (null == task) {
                handler.sendEmptyMessage(2);
                return;
            }
            task.taskState = 1;
            // Only null lists count as empty; a job whose image list exists but holds nothing is
            // still saved and uploaded.
            boolean allFileNull = task.taskImages == null && task.taskRecords == null && task.taskVideos == null;
            if (allFileNull) {
                AiscDB.getInstance(requireContext()).taskDao().deleteTask(task);
                handler.sendEmptyMessage(2);
            } else {
                task.addToDB(requireContext(), task);
                if (!NetWorkUtil.isWifi(getActivity())) {
                    requireActivity().runOnUiThread(() -> {
                        NetWorkDialog netWorkDialog = new NetWorkDialog(getActivity());
                        netWorkDialog.setOnButtonClickCallback(new NetWorkDialog.OnButtonClickCallback() {
                            @Override
                            public void onConfirm() {
                                App.getApp().getExecutors().execute(() -> {
                                    // Global flag raised for the whole upload and lowered in its
                                    // callback, whatever the outcome.
                                    AppConstants.isUploading = true;
                                    UploadUtil.uploadFile(taskMap.get(taskId), res -> {
                                        AppConstants.isUploading = false;
                                        if (!res) {
                                            requireActivity().runOnUiThread(() -> {
                                                ToastUtil.show(requireContext(), "上传失败,请稍后重试。");
                                            });
                                        }
                                    });
                                });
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
                        UploadUtil.uploadFile(taskMap.get(taskId), res -> {
                            AppConstants.isUploading = false;
                            if (!res) {
                                requireActivity().runOnUiThread(() -> {
                                    ToastUtil.show(requireContext(), "上传失败,请稍后重试。");
                                });
                            }
                        });
                    });
                    handler.sendEmptyMessage(2);
                }
            }
        }

        @JavascriptInterface
        @Override
        public void switchPage(String type, String url){
            Message message = handler.obtainMessage(3);
            Bundle bundle = new Bundle();
            bundle.putString("type",type);
            bundle.putString("url",url);
            message.setData(bundle);
            message.sendToTarget();
        }

        @JavascriptInterface
        @Override
        public void setRefreshEnable(boolean enable) {
            refreshAble = enable;
            handler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        @Override
        public void openScanner() {
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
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
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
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
        public void getPictrue(String taskId) {
            if (TextUtils.isEmpty(taskId)) return;
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Task task = taskMap.get(taskId);
                        if (null == task) {
                            task = new Task();
                            taskMap.put(taskId, task);
                            task.taskId = taskId;
                        }
                        Intent intent = new Intent(getActivity(), CameraOrVideoActivity.class);
                        intent.putExtra("jobId", taskId);
                        intent.putExtra("captureOnly", true);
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
        public void setNativeBackable(boolean backable) {
            super.setNativeBackable(backable);
            isBackable = backable;
        }

        @JavascriptInterface
        @Override
        public void getPicture() {
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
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
        public void setNativeJsMode(String flag, String modeName) {  //启用蓝牙模式 flag:0启用 1禁用 modeName:为模式名称
            requireActivity().runOnUiThread(() -> {
                if (modeName.equals("GpsBleAPI")) {
                    if (flag.equals("0")) {
                        if (gpsBleJSInterface == null) {
                            gpsBleJSInterface = new GpsBleJSInterface(requireActivity(), iWebView);
                            iWebView.addJavascriptInterface(gpsBleJSInterface, modeName);
                            iWebView.reload();
                        } else {
                            gpsBleJSInterface.dispose();
                            iWebView.addJavascriptInterface(gpsBleJSInterface, modeName);
                        }
                    } else {
                        if (gpsBleJSInterface != null) {
                            gpsBleJSInterface.dispose();
                            gpsBleJSInterface = null;
                        }
                        iWebView.removeJavascriptInterface(modeName);
                    }
                }
            });

        }

        @JavascriptInterface
        public void startExecuteTask() {
            System.out.println("startExecuteTask =======================================");
            requireActivity().runOnUiThread(() -> {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                XXPermissions.with(requireContext()).permission(permissionList).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        startBackgroundService();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        startBackgroundService();
                    }
                });
            });
        }

        @JavascriptInterface
        public void takePicture() {
            System.out.println("takePicture ==============");
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(WebViewFragment.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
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
        public void choosePicture() {//选择图片
            requireActivity().runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    XXPermissions.with(requireContext()).permission(Manifest.permission.READ_MEDIA_IMAGES).request(new OnPermissionCallback() {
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
        public void previewImage(String imgSrc) {//预览图片
            requireActivity().runOnUiThread(() -> {
                Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
                intent.putExtra("imagePath", imgSrc);
                startActivity(intent);
            });
        }

        @JavascriptInterface
        public void uploadImage(String paramStr) {//上传图片
            requireActivity().runOnUiThread(() -> {
                if (loadingDialog == null) {
                    loadingDialog = new CustomDialog(requireContext());
                }
                loadingDialog.show();
                loadingDialog.setMsg("上传中...");
                try {
                    JSONObject jsonObject = new JSONObject(paramStr);
                    String accessKeySecret = jsonObject.optString("accessKeySecret", AliYunConfig.ALIYUN_ACCESSKEYSECRET);
                    String accessKeyId = jsonObject.optString("accessKeyId", AliYunConfig.ALIYUN_ACCESSKEYID);
                    String endPoint = jsonObject.optString("endPoint", AliYunConfig.ALIYUN_ENDPOINT);
                    String bucketName = jsonObject.optString("bucketName", AliYunConfig.ALIYUN_BUCKETNAME);
                    JSONArray imgArray = jsonObject.getJSONArray("images");
                    JSONArray notifyArray = new JSONArray();
                    uploadTmpOssUpload(accessKeySecret, accessKeyId, endPoint, bucketName, imgArray, notifyArray);
                } catch (Exception ex) {
                    loadingDialog.cancel();
                    ToastUtil.show(requireContext(), "上传失败");
                }
            });

        }
    }

    /**
     * Removes the path from the list its extension selects, then saves. An unrecognised extension
     * changes no list, but the task is still saved.
     */
    private void updateTask(String taskId, String localPath) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        Task task = taskMap.get(taskId);
        if (null == task) {
            return;
        }
        String type = getFileType(localPath);
        if (type.equals(TYPE_IMAGE)) {
            if (null != task.taskImages) {
                task.taskImages.remove(localPath);
            }
        } else if (type.equals(TYPE_VIDEO)) {
            if (null != task.taskVideos) {
                task.taskVideos.remove(localPath);
            }
        } else if (type.equals(TYPE_RECORD)) {
            if (null != task.taskRecords) {
                task.taskRecords.remove(localPath);
            }
        }
        task.addToDB(requireContext(), task);
    }

    /**
     * True when the path appears in any of the job's three lists; null lists count as not
     * containing it.
     */
    private boolean isTaskFile(Task task, String localPath) {
        return (null != task.taskImages && task.taskImages.contains(localPath))
                || (null != task.taskVideos && task.taskVideos.contains(localPath))
                || (null != task.taskRecords && task.taskRecords.contains(localPath));
    }

    /**
     * Takes the text after the last dot, case-insensitive, so "a.JPEG" is an image. A path without
     * a dot uses the whole string and usually maps to the empty type.
     */
    private String getFileType(String localPath) {
        String type = "";
        String suffix = localPath.substring(localPath.lastIndexOf(".") + 1);
        if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("png")) {
            type = TYPE_IMAGE;
        } else if (suffix.equalsIgnoreCase("mp4")) {
            type = TYPE_VIDEO;
        } else if (suffix.equalsIgnoreCase("mp3")) {
            type = TYPE_RECORD;
        }
        return type;
    }

    /**
     * Compresses the picked photo to a new jpg and sends the full decoded image, not a thumbnail,
     * as base64 to getPictureCallback; a compression error sends nothing.
     */
    private void compressAndNotifyJs(String picPath) {
        String targetPath = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg";
        ImageCompressUtil.with(getActivity())
                .ignoreBy(100)
                .load(picPath)
                .setTargetPath(targetPath)
                .setCompressQuality(80)
                .setCompressCallback(new ImageCompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("imageData", CommonUtil.bitmapToBase64(BitmapFactory.decodeFile(file.getAbsolutePath())));
                            iWebView.evaluateJavascript("javascript:getPictureCallback(" + jsonObject + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    System.out.println(value);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }


    @Override
    public void onDestroyView() {
        if (gpsBleJSInterface != null) {
            gpsBleJSInterface.dispose();
            gpsBleJSInterface = null;
        }
        if (null != iWebView) {
            try {
                ViewGroup parentView = (ViewGroup) iWebView.getParent();
                parentView.removeView(iWebView);
            } catch (Exception ex) {

            }
            iWebView.removeAllViews();
            iWebView.clearCache(true);
            iWebView.destroy();
        }
        iWebView = null;
        for (int i = 0; i < webviewContainer.getChildCount(); i++) {
            WebView webView = findWebView((WebParentLayout) webviewContainer.getChildAt(i));
            if (null != webView) {
                recycleWebView.add(webView);
            }
        }
        destroyRecycledWebViews();
        super.onDestroyView();
        releaseMediaPlayer();
        if (null != loadingDialog) {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }
        loadingDialog = null;
    }

    /**
     * Destroys every queued WebView and empties the queue, so each view is destroyed once per
     * queueing.
     */
    private void destroyRecycledWebViews() {
        for (WebView webView : recycleWebView) {
            webView.removeAllViews();
            webView.clearCache(true);
            webView.destroy();
        }
        recycleWebView.clear();
    }

    /**
     * Does nothing until the first load has happened or while the fragment is detached. An empty
     * url returns to the root layer, reloads it and queues every upper layer for destruction; any
     * other url syncs the cookie and pushes it as a new layer. The GPS/BLE interface is disposed
     * either way.
     */
    public void onReload(String url) {
        try {
            if (null != swipeRefreshLayout) {
                swipeRefreshLayout.setEnabled(true);
            }
            if (gpsBleJSInterface != null) {
                gpsBleJSInterface.dispose();
            }
            if (!isFirstShow && isAdded()) {
                if (TextUtils.isEmpty(url)) {
                    tv_back.setVisibility(View.GONE);
                    int childCount = webviewContainer.getChildCount();
                    WebParentLayout newWebRoot = (WebParentLayout) webviewContainer.getChildAt(0);
                    // The root slides in from one screen width per layer above it: with three
                    // layers it starts at -2 × screenWidth.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(newWebRoot, "translationX", -screenWidth * (childCount - 1), 0f);
                    objectAnimator.start();
                    iWebView = (IWebView) findWebView(newWebRoot);
                    if (!TextUtils.isEmpty(iWebView.getTitle())) {
                        tv_title.setText(iWebView.getTitle());
                    }
                    iWebView.reload();
                    while (webviewContainer.getChildCount() > 1) {
                        WebView webView = findWebView((WebParentLayout) webviewContainer.getChildAt(webviewContainer.getChildCount() - 1));
                        recycleWebView.add(webView);
                        webviewContainer.removeViewAt(webviewContainer.getChildCount() - 1);
                    }
                    // Every label pointed at a depth that no longer exists, so all are dropped.
                    startLabelList.clear();
                } else {
                    AgentWebConfig.syncCookie(url, "UID=" + AppConstants.UID);
                    addWebView();
                    Uri uri = Uri.parse(url);
                    if (null != uri && !TextUtils.isEmpty(uri.getQuery())) {
                        iWebView.loadUrl(url + "&" + "UID=" + AppConstants.UID);
                    } else {
                        iWebView.loadUrl(url + "?" + "UID=" + AppConstants.UID);
                    }
                    tv_back.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the first direct child that is a WebView, or null when the wrapper holds none, for
     * example after onDestroyView removed the top view.
     */
    private WebView findWebView(WebParentLayout webRoot) {
        int count = webRoot.getChildCount();
        for (int i = 0; i < count; i++) {
            if (null == webRoot.getChildAt(i)) {
                continue;
            }
            if (webRoot.getChildAt(i) instanceof WebView) {
                return (WebView) webRoot.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Records the current stack depth; the back button fires onBack when popping returns to it.
     */
    public void setBackLabel() {
        if (null != webviewContainer) {
            int count = webviewContainer.getChildCount();
            startLabelList.add(count);
        }
    }

    /**
     * Handles only history inside the top page and never pops layers. With no history it reports
     * onBack and returns false so the caller can handle the press; true means the press was used
     * here.
     */
    public boolean onBackPressed() {
        if (iWebView.canGoBack()) {
            iWebView.goBack();
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                releaseMediaPlayer();
            }
        } else {
            if (null != webViewCallback) {
                webViewCallback.onBack();
            }
            return false;
        }
        return true;
    }
}
