/*
 * Hosts a web page in an embedded WebView and bridges its JavaScript to two Bluetooth/serial
 * hardware paths. The first is a card reader, reached over USB serial or over a BLE device named
 * "READER". The second is a "FRANK" BLE device that is authenticated, kept alive with heartbeats,
 * sent commands and fed firmware. The page calls NBJSInterface methods, which record a JS callback
 * name, write a framed command and arm a timeout. Replies come in through the USB callback or BLE
 * characteristic callbacks, go through SerialParser or GeobleParser into onResult or
 * geobleParseResult, and are posted to mHandler on the main looper, which answers the page through
 * excJsCallback. A BLE link must go connect, set MTU, open notify or indicate, then send auth;
 * before that the shared geobleWriter may be missing or still aimed at the other link.
 */
package com.milevia.aisc.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amap.api.location.AMapLocationClient;
import com.cjt2325.cameralibrary.util.LogUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.felhr.utils.HexData;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.configs.AliYunConfig;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.configs.ErrorConstants;
import com.milevia.aisc.configs.RetrofitApi;
import com.milevia.aisc.configs.RetrofitService;
import com.milevia.aisc.databinding.ActivityWebBinding;
import com.milevia.aisc.dialogs.RecordDialog;
import com.milevia.aisc.fragments.WebViewFragment;
import com.milevia.aisc.interfaces.DownloadListener;
import com.milevia.aisc.interfaces.ImageCompressCallback;
import com.milevia.aisc.interfaces.NBNativeAPI;
import com.milevia.aisc.interfaces.SerialParseResult;
import com.milevia.aisc.interfaces.USBSerialCallback;
import com.milevia.aisc.service.DownLoadService;
import com.milevia.aisc.service.UsbService;
import com.milevia.aisc.utils.CRC16Util;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.DESUtil;
import com.milevia.aisc.utils.DownloadUtil;
import com.milevia.aisc.utils.FileUtils;
import com.milevia.aisc.utils.FrankFileUploadUtil;
import com.milevia.aisc.utils.Geo_Config;
import com.milevia.aisc.utils.KeyBoardListener;
import com.milevia.aisc.utils.LogUtils;
import com.milevia.aisc.utils.Md5Util;
import com.milevia.aisc.utils.NBUploadLogUtil;
import com.milevia.aisc.utils.RequestAddr;
import com.milevia.aisc.utils.TimeUtils;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.aisc.utils.UpgradeFileInfo;
import com.milevia.aisc.utils.compress.ImageCompressUtil;
import com.milevia.aisc.utils.geo.GeobleParser;
import com.milevia.aisc.utils.geo.GeobleWriter;
import com.milevia.aisc.utils.serial.SerialParser;
import com.milevia.aisc.utils.serial.SerialWriter;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 1、读卡：启动读卡->获取rfid->连接蓝牙-->读卡获取key-->发送命令<br>
 */
public class NBDebugActivity extends BaseActivity implements SerialParseResult {

    private static final String TAG = "NBDebugActivity";
    /**
     * Message codes for mHandler. Results from parser, BLE and USB threads all pass through these,
     * so page callbacks and window changes run on the main thread. MSG_HEART_BEAT and
     * MSG_REMOTE_RSSI reschedule themselves every 5000 ms once started, until removed.
     */
    private static final int MSG_SERIAL_RESULT = 0;
    private static final int MSG_BLE_SCAN = 1;
    private static final int MSG_RESULT_TIMEOUT = 2;
    private static final int MSG_CONNECT_SUCCESS = 3;
    private static final int MSG_HEART_BEAT = 4;
    private static final int MSG_SET_STATUSBAR_COLOR = 5;
    private static final int MSG_FINISH_ACTIVITY = 6;
    private static final int MSG_HIDE_TOOLBAR = 7;
    private static final int MSG_REMOTE_RSSI = 8;
    private static final int MSG_RECONNECT_READER_BLE = 9;
    private static final int MSG_UPGDATE_APP = 10;
    private static final int MSG_VOICE_TO_TEXT = 99;
    /**
     * Milliseconds a reader or serial command waits for a reply before MSG_RESULT_TIMEOUT reports
     * COMMAND_TIMEOUT to the page's errorCallback.
     */
    private static final int SERIAL_RECEIVE_TIME_OUT = 5000;
    /**
     * Requested after every GATT connect. On success the split-write size becomes mtu - 3, so a
     * granted 247 gives 244-byte write chunks.
     */
    private static final int MTU = 247;
    /**
     * Used for the BleManager connect and operate timeouts, the initial scan rule and the overall
     * timeout of connectBluetooth.
     */
    private static final int BLE_CONNECT_TIME_OUT = 60000;
    /**
     * Cap on FRANK reconnect attempts. The one counter bleReConnectCount is shared by connect
     * failures, disconnects, heartbeat timeouts and notify failures, and is reset to 0 only by a
     * successful auth or a new connectBluetooth call.
     */
    private static final int BLE_RECONNECT_COUNT = 5;
    /**
     * How many times a failed reader notify/indicate is reopened on the same connection before
     * falling back to a delayed full reconnect.
     */
    private static final int BLE_REINDICATE_COUNT = 5;
    /**
     * Delay in ms before each reader reconnect attempt. Reader reconnects have no count limit.
     */
    private static final int READER_BLE_CONNECT_TIME = 3000;
    /**
     * Reported to the page as appNBVersionCode by getAppInfo.
     */
    private static final int NB_MODULE_VERSION = 1;

    /**
     * Codes sent as the only argument of the page's errorCallback, one per failure path in the BLE
     * code below.
     */
    private static final String BLE_ERROR_WITHOUT_PERMISSION = "b001";
    private static final String BLE_ERROR_CONNECT_TIMEOUT = "b002";
    private static final String BLE_ERROR_AUTH_FAIL = "b003";
    private static final String BLE_ERROR_HEART_TIMEOUT = "b004";
    private static final String BLE_ERROR_CONNECT_FAIL = "b005";
    private static final String BLE_ERROR_DISCONNECT = "b006";
    private static final String BLE_ERROR_OPENNOTIFY = "b007";
    private static final String COMMAND_TIMEOUT = "c101";


    /**
     * Set first thing in onDestroy. connectBle and the GATT and notify-failure callbacks check it,
     * so callbacks that arrive during or after teardown neither reconnect nor call into the page.
     */
    private boolean isDestroy;
    private TextView tv_back;
    /**
     * JS function name of the most recent request. The timeout handler, the serial-result dispatch
     * and the disconnect handler all branch on it, and each new request overwrites it. Replies to
     * older requests can still be routed through jsCallbackMap by session.
     */
    private String jsCallback = "";
    private AgentWeb agentWeb;
    /**
     * Maps a request's session number to its JS callback name. It is filled from the JS bridge
     * thread and read from parser callbacks, hence the concurrent map. Entries are overwritten per
     * session and only cleared in onDestroy.
     */
    private Map<Integer, String> jsCallbackMap = new ConcurrentHashMap<>();
    private LinearLayout toolbar_container;
    /**
     * When non-null, reader commands go over BLE instead of USB. It comes from the "bledevice"
     * intent extra and is replaced with the connected instance on each successful reader connect.
     */
    private BleDevice readerBleDevice; //蓝牙透传
    /**
     * Card id returned by readSerial. It keys reader auth and commands, yields the FRANK MAC from
     * characters 2 to 13, and tags uploaded logs. readSerial clears it before sending.
     */
    private String rfId;
    private String bleName;
    /**
     * Records whether the reader channel was opened with notify (true) or indicate, so the
     * matching stop call is used in onDestroy.
     */
    private boolean readerByNotify = false;
    private String reader_uuid_service, reader_uuid_write, reader_uuid_notify, reader_uuid_indicate;

    private UsbService usbService;
    private SerialWriter serialWriter;
    private SerialParser serialParser;
    /**
     * Stays true until the reader GATT connects. While it is true, reader commands trigger a
     * reconnect instead of a write.
     */
    private boolean isReaderBleDisconnection = true;
    private ActivityWebBinding binding;
    /**
     * Reopen attempts for reader notifications since the last reader connect, compared with
     * BLE_REINDICATE_COUNT.
     */
    private int reIndicateCount;
    /**
     * Base time in epoch ms to which the seconds offset of each scanned broadcast is added to give
     * check_time. Set once, in startBleScan.
     */
    private long startTime;
    private AMapLocationClient locationClient;
    private RecordDialog recordDialog;
    private MediaPlayer mediaPlayer;
    private String recPath;
    private String lastVoicePath;
    /**
     * Paths of captured photos and recordings. uploadResource sends and then clears the whole
     * list; deleteResource removes one entry and its file.
     */
    private ArrayList<String> fileList;

    //Frank串口服务
    private BleDevice mBleDevice;
    /**
     * Shared writer instance, reconfigured with the service and write UUIDs of whichever link
     * (reader or FRANK) last opened notifications successfully. Every later write uses that
     * configuration.
     */
    private GeobleWriter geobleWriter;
    private GeobleParser geobleParser;
    private String frank_uuid_service, frank_uuid_write, frank_uuid_notify, frank_uuid_indicate;
    private boolean frankByNotify = false;
    private int bleReConnectCount;
    /**
     * Last RSSI value read, 0 until a read succeeds. getBleRssi and the RSSI callbacks report it.
     */
    private int remoteRssi;
    /**
     * Set true when either link's notify or indicate opens, and false on FRANK disconnect, failure
     * or auth failure. Passed as the first argument of every FRANK-side geobleWriter.write.
     */
    private boolean isNotifyOpen;
    /**
     * Built lazily in startBleScan: an endless scan with duplicate filtering off, so every
     * advertisement of a device reaches scanCallback.
     */
    private BleScanRuleConfig broadcastScanRuleConfig;
    private boolean isStopNBBleReconnect; //是否停止重连
    private boolean isStopScan; //是否停止设备扫描
    /**
     * Hex form of the last advertisement forwarded to the page. A record identical to it is
     * skipped, which drops repeats of an unchanged broadcast.
     */
    private String lastScanData;
    /**
     * Makes onResume start a pending APK install at most once per activity instance.
     */
    private boolean isRequestInstall;
    /**
     * Set only after the file's MD5 matches the expected value. The requestFileHeader methods read
     * them when the device asks for an upgrade.
     */
    private File updateFileCpu1, updateFileCpu2, updateFileNBFW;
    private UpgradeFileInfo upgradeFileInfoCpu1, upgradeFileInfoCpu2, upgradeFileInfoNBFW;
    /**
     * Non-null only while a multi-line ADC dump is being gathered across successive onResult
     * calls.
     */
    private StringBuffer sbfADC;
    private String adcPointsStr, fftPointsStr, fft2PointsStr;

    /**
     * A status bar color compared as a signed int against this switches to dark status bar icons.
     * For opaque colors, #FFFFFF (-1) passes and #000000 (-16777216) does not.
     */
    private static final int MAX_COLOR = Color.parseColor("#EEEEEE");


    /**
     * UsbService and ServiceConnection
     */

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.UsbBinder) service).getService();
            usbService.setUsbSerialCallback(usbSerialCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
            if (serialParser != null) {
                serialParser.resetData();
            }
        }
    };

    /**
     * Reacts to USB serial state broadcasts. When permission is granted and a card id is known, it
     * immediately resends reader auth over whichever reader path is usable.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    ToastUtil.show(context, "USB Ready");
                    if(!TextUtils.isEmpty(rfId)){
                        byte[] sendbytes = serialWriter.createAuthData(rfId, ErrorConstants.AUTH_READER_DEF_SESSION);
                        if(readerBleDevice != null){
                            // A live reader BLE link takes priority over USB. If the link is down,
                            // the reconnect is started instead, and onReaderNotifySuccess sends
                            // the auth once notifications open.
                            if(!isReaderBleDisconnection && geobleWriter != null){
                                geobleWriter.write(true, sendbytes, readerBleDevice);
                            }else{
                                if (serialParser != null) {
                                    serialParser.resetData();
                                }
                                connectBle(readerBleDevice);
                            }
                        }else if(usbService != null){
                            usbService.write(sendbytes);
                        }
                    }
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    ToastUtil.show(context, "USB Permission not granted");
                    break;
                case "com.felhr.usbservice.NO_USB":
                    // The "no USB" toast is shown only when no reader BLE device is in use, since
                    // then USB is the only reader path.
                    if(readerBleDevice == null){
                        ToastUtil.show(context, "No USB connected");
                    }
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED":
                    ToastUtil.show(context, "USB disconnected");
                    if(serialParser != null){
                        serialParser.resetData();
                    }
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                    ToastUtil.show(context, "USB device not supported");
                    break;
            }
        }
    };

    /**
     * USB reader callbacks. Only onSyncRead carries data, and it is parsed with isFromFrank false,
     * so unmatched sessions get no default callback in onResult.
     */
    private USBSerialCallback usbSerialCallback = new USBSerialCallback() {

        @Override
        public void onCTSChanged(boolean b) {

        }

        @Override
        public void onDSRChanged(boolean b) {

        }

        @Override
        public void onReceiveMsg(byte[] bytes) {

        }

        @Override
        public void onSyncRead(byte[] bytes) {
            serialParser.parseData(bytes, false);
            NBUploadLogUtil.uploadNBlog(rfId, "串口接收数据", bytes);
        }
    };

    /* =================================串口Frank================================================= */

    private GeobleParser.GeobleParseResult geobleParseResult = new GeobleParser.GeobleParseResult() {
        @Override
        public void onAuthResult(boolean result) {
            // A successful auth resets the reconnect budget, starts the heartbeat 2 s later and
            // reports the connection to the page, with rfId as the MAC and the scanned bleName as
            // the name.
            if(result){
                bleReConnectCount = 0;
                mHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, 2000);
                Message message = mHandler.obtainMessage(MSG_CONNECT_SUCCESS);
                Bundle bundle = new Bundle();
                bundle.putString("mac", rfId);
                bundle.putString("name", bleName);
                message.setData(bundle);
                message.sendToTarget();
                ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.authentication_success));
            }else{
                // A failed auth stops the heartbeat, drops the link and any partial parser data,
                // and reports BLE_ERROR_AUTH_FAIL. The connect timeout is cancelled only if a
                // connectBluetooth request is the one pending.
                mHandler.removeMessages(MSG_HEART_BEAT);
                ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.authentication_fail));
                BleManager.getInstance().disconnect(mBleDevice);
                if(geobleParser != null){
                    geobleParser.resetData();
                }
                excJsCallback("errorCallback", BLE_ERROR_AUTH_FAIL);
                isNotifyOpen = false;
                if (jsCallback.equals("RFBluetooth.connectBluetoothCallback")) {
                    mHandler.removeMessages(MSG_RESULT_TIMEOUT);
                }
            }
        }

        @Override
        public void onTestResult(String s) {
            // Reply to sendTestCommandByBt. It cancels any pending timeout and is sent URL-encoded
            // to whatever jsCallback holds at that moment.
            mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            LogUtils.d(TAG, "返回测试结果-->> " + s + " // method=" + jsCallback);
            excJsCallback(jsCallback, "0", URLEncoder.encode(s));
        }

        // A missed heartbeat is treated as a lost link: force a disconnect, clear the parser, then
        // reconnect while bleReConnectCount is below BLE_RECONNECT_COUNT; after that the page gets
        // BLE_ERROR_HEART_TIMEOUT.
        @Override
        public void onHeartBeatTimeout() {
            LogUtils.d(TAG, "心跳超时断开-===" + bleReConnectCount);
            if(mBleDevice != null){
                BleManager.getInstance().disconnect(mBleDevice);
            }
            if (geobleParser != null) {
                geobleParser.resetData();
            }
            isNotifyOpen = false;
            if (bleReConnectCount < BLE_RECONNECT_COUNT && mBleDevice != null) {
                bleReConnectCount++;
                connectBle(mBleDevice);
            } else {
                //连接超时，返回失败
                excJsCallback("errorCallback", BLE_ERROR_HEART_TIMEOUT);
            }
        }

        @Override
        public void onSerialResult(byte[] bytes) {
            serialParser.parseData(bytes, true);
        }

        @Override
        public void onCommandResult(String s) {
            excJsCallback("RFBluetooth.sendCommandCallback", ErrorConstants.CPU2_DEFFAULT_SESSION, ErrorConstants.CPU2_DEFAULT_MODE, "0", URLEncoder.encode(s));
        }
    };

    /* =========================================================================================== */
    @Override
    public View getRootView() {
        binding = ActivityWebBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        toolbar_container = findViewById(R.id.toolbar_container);
        toolbar_container.setVisibility(View.GONE);
        tv_back = findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);


        BleManager.getInstance().init(App.getApp());
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtil.show(this, getResources().getString(R.string.device_not_support_ble));
            finish();
            return;
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_ble_permission), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void initAction() {
        // Back first walks the web page's history and finishes the activity only when there is
        // nothing left to go back to.
        tv_back.setOnClickListener(view -> {
            if (!agentWeb.back()) {
                finish();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String url = "";
        if (intent != null && intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        if (TextUtils.isEmpty(url)) {
            url = "http://app.example:9090/frank_web/";
        }
        String uid = AppConstants.UID;
        String querys = Uri.parse(url).getQuery();
        if (TextUtils.isEmpty(querys)) {
            url = url + "?UID=" + uid;
        } else {
            url = url + "&UID=" + uid;
        }
        // Captured so shouldOverrideUrlLoading can tell the home site from other hosts when
        // deciding whether a link opens outside.
        String homeHost = Uri.parse(url).getHost();
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(binding.content, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(Color.parseColor("#2F96E8"))
                .setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        setTvTitle(title);
                    }

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Grants geolocation to every origin that asks, for this session only,
                        // without the kernel remembering the choice.
                        callback.invoke(origin, true, false);//注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                        super.onGeolocationPermissionsShowPrompt(origin, callback);
                    }
                })
                .setAgentWebWebSettings(new AbsAgentWebSettings() {
                    @Override
                    protected void bindAgentWebSupport(AgentWeb agentWeb) {

                        // Settings access is wrapped so a failure only loses media autoplay, not
                        // the page.
                        try {
                            //允许自动播放媒体
                            if (agentWeb.getWebCreator().getWebView().getSettings() != null) {
                                agentWeb.getWebCreator().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
                            }
                        } catch (Exception e) {
                        }
                    }

                })
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Delegates to the string overload so old and new WebView APIs make the
                        // same decision.
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String link) {
                        // Non-http schemes are never intercepted here. Whether an http link leaves
                        // the WebView is decided by WebViewFragment.openOutside against homeHost.
                        return link.startsWith("http") && WebViewFragment.openOutside(NBDebugActivity.this, link, homeHost);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        //开始定位
                        if (locationClient != null) {
                            locationClient.startAssistantLocation(view);
                        }
                    }
                })
                .addJavascriptInterface("NBNativeAPI", new NBJSInterface())
                .setMainFrameErrorView(R.layout.layout_error_webpage, -1)
                .createAgentWeb()
                .ready()
                .go(url);

        // A reader BLE device handed over by the previous screen is connected right away; without
        // one the reader is expected over USB OTG.
        if(intent.hasExtra("bledevice")){
            readerBleDevice = intent.getParcelableExtra("bledevice");
        }
        if (readerBleDevice != null) {
            connectBle(readerBleDevice);
        } else {
            ToastUtil.show(this, getResources().getString(R.string.connect_with_otg));
        }
        try {
            locationClient = new AMapLocationClient(App.getApp().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //创建串口解析和命令写入
        serialWriter = new SerialWriter();
        serialParser = SerialParser.getInstance();
        serialParser.setParseResult(this);
        geobleParser = GeobleParser.getInstance();
        geobleParser.setParseResult(geobleParseResult);

        // The same 60 s limit applies to connect and to each GATT operation.
        BleManager.getInstance()
                .enableLog(true)
                .setConnectOverTime(BLE_CONNECT_TIME_OUT)
                .setOperateTimeout(BLE_CONNECT_TIME_OUT);

        // Default scan rule, limited to devices named FRANK or READER. startBleScan replaces it
        // with its own rule.
        BleScanRuleConfig broadcastConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "FRANK", "READER")
                .setAutoConnect(false)
                .setScanTimeOut(BLE_CONNECT_TIME_OUT)
                .build();
        BleManager.getInstance().initScanRule(broadcastConfig);
        new KeyBoardListener(this).init(0);

    }


    @Override
    public void onResume() {
        super.onResume();
        setFilters();  // Start listening notifications from UsbService
        bindService(new Intent(this, UsbService.class), usbConnection, BIND_AUTO_CREATE);
        // AppConstants.updateFileName is set by the MSG_UPGDATE_APP handler. When the user comes
        // back from granting install permission, this retries the install.
        if (AppConstants.updateFileName != null && !isRequestInstall) {
            File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AppConstants.updateFileName);
            if (!apkFile.exists()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    //下载完成安装APK
                    CommonUtil.install(this, AppConstants.updateFileName);
                } else {
                    //请求安装未知应用来源的权限
                    Uri packageURL = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                //下载完成安装APK
                CommonUtil.install(this, AppConstants.updateFileName);
            }
            isRequestInstall = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors setFilters and bindService in onResume. Removing either side leaves an
        // unregistered receiver or a leaked binding.
        unregisterReceiver(mUsbReceiver);
        unbindService(usbConnection);
    }

    private void setFilters() {
        // Listens only to the USB service's own broadcast actions, handled in mUsbReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        ContextCompat.registerReceiver(this, mUsbReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }


    /**
     * 录音文件转文本
     *
     * @param path 录音文件路径
     */
    private void getTextByVoice(String path) {
        // Uploads a recording as multipart part "file" and decodes the JSON reply. errno 200 gives
        // "data" with quotes removed; any other errno gives "errtext" or a default text. A parse
        // error before errno is read leaves code 0 with the exception message. Network failure
        // sends 201, or 202 if building that callback throws.
        File file = new File(path);
        RequestBody requestBody = RequestBody.create(file, MediaType.parse("multipart/form-data"));
        // MultipartBody.Part 的partName是用file
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        RetrofitService retrofitService = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
        //上传文件
        Call<ResponseBody> call = retrofitService.voiceToText("http://app.example:9090/FrankManager/Conversion/voiceToText.do", part);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String text = "";
                int code = 0;
                try {
                    String resultStr = response.body().string();
                    JSONObject jsonObject = new JSONObject(resultStr);
                    code = jsonObject.optInt("errno");
                    if (code == 200) {
                        text = jsonObject.optString("data").replace("\"", "");
                    } else {
                        text = jsonObject.optString("errtext", "不能识别");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    text = e.getMessage();
                }
                excJsCallback("voiceToTextCallback", String.valueOf(code), text);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    excJsCallback("voiceToTextCallback", "201", t.getMessage());
                } catch (Exception e) {
                    excJsCallback("voiceToTextCallback", "202", "未知错误");
                }
            }
        });
    }


    /**
     * Also clears lastVoicePath, so the next showFileDetail on the same path starts playback
     * instead of being treated as a stop toggle.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        lastVoicePath = "";
    }


    /**
     * Calls the named page function with the given strings as arguments and ignores the return
     * value. It does nothing once onDestroy has set agentWeb to null.
     */
    private void excJsCallback(String method, String... value) {
        if (agentWeb != null)
            agentWeb.getJsAccessEntrace().quickCallJs(method, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {
                }

            }, value);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (resultCode == 101) {
            String oldPath = data.getStringExtra("imgPath");
            String path = FileUtils.getImagesPath().getPath() + "/" + TimeUtils.getTime() + ".jpg";
            //调用压缩方法
            ImageCompressUtil.with(this)
                    .ignoreBy(100)
                    //原图地址
                    .load(oldPath)
                    //压缩保存地址
                    .setTargetPath(path)
                    //压缩质量
                    .setCompressQuality(80)
                    //压缩回调
                    .setCompressCallback(new ImageCompressCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            //压缩成功
                            if (fileList == null) {
                                fileList = new ArrayList<>();
                            }
                            fileList.add(file.getPath());
                            Bitmap resizeBitmap = CommonUtil.getImageThumbnail(file.getPath(), 200, 200);
                            String base64Str = CommonUtil.bitmapToBase64(resizeBitmap);
                            excJsCallback("captureCallback", file.getPath(), URLEncoder.encode(base64Str));
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Compression failure reports an empty path, so the page can tell it
                            // apart from a success, which always carries a path.
                            excJsCallback("captureCallback", "");
                        }
                    })
                    .launch();
        }
    }

    /* ===========================================NBInterface=================================================== */
    /**
     * 提供给web交互的接口
     */
    private class NBJSInterface extends NBNativeAPI {
        @JavascriptInterface
        @Override
        public void readSerial(int session,String text) {
            LogUtils.d(TAG, "readSerial ==================================" + session);
            mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            jsCallback = "RFID.readSerialCallback";
            jsCallbackMap.put(session, "RFID.readSerialCallback");
            rfId = "";
            byte[] sendbytes = serialWriter.createCmdData(rfId, text, session);
            LogUtil.d(TAG, "readSerial-data ====================" + HexData.hexToString(sendbytes));
            if(readerBleDevice != null){
                if (!BleManager.getInstance().isConnected(readerBleDevice) || isReaderBleDisconnection) {
                    if(serialParser != null){
                        serialParser.resetData();
                    }
                    connectBle(readerBleDevice);
                    return;
                } else {
                    if(geobleWriter != null){
                        geobleWriter.write(true, sendbytes, readerBleDevice);
                    }
                }
            }else{
                if(usbService != null){
                    usbService.write(sendbytes);
                }
            }
            // Armed after the write; mHandler removes it when any serial result arrives, otherwise
            // COMMAND_TIMEOUT reaches errorCallback after 5 s.
            mHandler.sendEmptyMessageDelayed(MSG_RESULT_TIMEOUT, SERIAL_RECEIVE_TIME_OUT);
        }


        @JavascriptInterface
        @Override
        public void authRFID(int session) {
            LogUtils.d(TAG, "authRFID ==================================");
            mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            jsCallback = "RFID.authCallback";
            jsCallbackMap.put(session, "RFID.authCallback");
            byte[] sendbytes = serialWriter.createAuthData(rfId, session);
            if(readerBleDevice != null){
                // Unlike readSerial, a missing geobleWriter also forces a reconnect here, since
                // the auth frame could not otherwise be written.
                if (!BleManager.getInstance().isConnected(readerBleDevice) || isReaderBleDisconnection || geobleWriter == null) {
                    if (serialParser != null) {
                        serialParser.resetData();
                    }
                    connectBle(readerBleDevice);
                    return;
                } else {
                    geobleWriter.write(true, sendbytes, readerBleDevice);
                }
            }else{
                if(usbService != null){
                    usbService.write(sendbytes);
                }
            }
            NBUploadLogUtil.uploadNBlog(rfId, "auth KEY\r\n", sendbytes);
            mHandler.sendEmptyMessageDelayed(MSG_RESULT_TIMEOUT, SERIAL_RECEIVE_TIME_OUT);
        }


        @JavascriptInterface
        @Override
        public void sendRFIDCommand(int session, String command) {
            LogUtils.d(TAG, "sendRFIDCommand ==================================" + command + " // " + command.length());
            mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            jsCallback = "RFID.sendCommandCallback";
            jsCallbackMap.put(session, "RFID.sendCommandCallback");
            byte[] sendbytes = serialWriter.createCmdData(rfId, command, session);
            if(readerBleDevice != null){
                if (!BleManager.getInstance().isConnected(readerBleDevice) || isReaderBleDisconnection || geobleWriter == null) {
                    if(serialParser != null){
                        serialParser.resetData();
                    }
                    connectBle(readerBleDevice);
                    return;
                } else {
                    geobleWriter.write(true, sendbytes, readerBleDevice);
                }
            }else{
                if(usbService != null){
                    usbService.write(sendbytes);
                }
            }
            NBUploadLogUtil.uploadNBlog(rfId, command, sendbytes);
            mHandler.sendEmptyMessageDelayed(MSG_RESULT_TIMEOUT, SERIAL_RECEIVE_TIME_OUT);
        }

        /**
         * 连接蓝牙
         */
        @JavascriptInterface
        @Override
        public void connectBluetooth() {
            LogUtils.d(TAG, "connectBluetooth ==================================");
            String bleMac = null;
            try{
                // The MAC comes from characters 2 to 13 of rfId, converted by
                // CommonUtil.getBleMac. Ids of 14 characters or fewer skip the comparison and go
                // straight to scanning.
                if (!TextUtils.isEmpty(rfId) && rfId.length() > 14) {
                    String macStr = rfId.substring(2, 14);
                    bleMac = CommonUtil.getBleMac(macStr);
                }
                if (mBleDevice != null) {
                    // A connected device whose MAC differs from the derived one is dropped:
                    // notifications are stopped the same way they were opened, and the UUID and
                    // device are cleared.
                    if (!TextUtils.isEmpty(bleMac) && !mBleDevice.getMac().equalsIgnoreCase(bleMac)) {
                        if (frankByNotify) {
                            BleManager.getInstance().stopNotify(mBleDevice, frank_uuid_service, frank_uuid_notify);
                        } else {
                            BleManager.getInstance().stopIndicate(mBleDevice, frank_uuid_service, frank_uuid_indicate);
                        }
                        BleManager.getInstance().disconnect(mBleDevice);
                        frank_uuid_notify = null;
                        mBleDevice = null;
                    } else {
                        if (BleManager.getInstance().isConnected(mBleDevice)) {
                            excJsCallback("RFBluetooth.connectBluetoothCallback", rfId, bleName);
                            return;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            isStopNBBleReconnect = false;
            bleReConnectCount = 0;
            mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            jsCallback = "RFBluetooth.connectBluetoothCallback";
            mHandler.sendEmptyMessage(MSG_BLE_SCAN); //开始搜索蓝牙设备
            mHandler.sendEmptyMessageDelayed(MSG_RESULT_TIMEOUT, BLE_CONNECT_TIME_OUT); //发送超时
        }


        /**
         * 发送命令
         *
         * @param command 命令内容
         */
        @SuppressLint("StaticFieldLeak")
        @JavascriptInterface
        @Override
        public void sendCommandByBt(int session, String type, String command) {
            LogUtils.d(TAG, "sendCommandByBt ==================================" + command + " // " + type);
            jsCallback = "RFBluetooth.sendCommandCallback";
            jsCallbackMap.put(session, "RFBluetooth.sendCommandCallback");
            byte[] sendbytes;
            if(type.equalsIgnoreCase("cpu2")){ //cpu2数据
                if(geobleWriter != null){
                    sendbytes = geobleWriter.createCmdData(command);
                    LogUtils.d(TAG, "cpu2自理数据-->> " + HexData.hexToString(sendbytes));
                    geobleWriter.write(isNotifyOpen, sendbytes, mBleDevice);
                    NBUploadLogUtil.uploadNBlog(rfId, command, sendbytes);
                }
            }else{ //发送透传串口，需要二次打包
                sendbytes = serialWriter.createCmdData(rfId, command, session);
                LogUtils.d(TAG, "蓝牙透传串口数据-->> " + HexData.hexToString(sendbytes));
                if(geobleWriter != null){
                    byte[] serialByte = geobleWriter.createSerialData(sendbytes);
                    geobleWriter.write(isNotifyOpen, serialByte, mBleDevice);
                    NBUploadLogUtil.uploadNBlog(rfId, command, serialByte);
                }
            }
        }

        /**
         * 断开连接
         */
        @JavascriptInterface
        @Override
        public void closeBluetoothConnect() {
            LogUtils.d(TAG, "closeBluetoothConnect ==================================");
            mHandler.removeMessages(MSG_REMOTE_RSSI);
            if (mBleDevice != null) {
                jsCallback = "RFBluetooth.closeConnectCallback";
                if (frankByNotify) {
                    BleManager.getInstance().stopNotify(mBleDevice, frank_uuid_service, frank_uuid_notify);
                } else {
                    BleManager.getInstance().stopIndicate(mBleDevice, frank_uuid_service, frank_uuid_indicate);
                }
                BleManager.getInstance().disconnect(mBleDevice);
                frank_uuid_notify = null;
                mBleDevice = null;
            }
        }

        /**
         * 发送自测命令
         */
        @JavascriptInterface
        @Override
        public void sendTestCommandByBt(String command) {
            LogUtils.d(TAG, "sendTestCommandByBt ==================================" + command + " // " + command.length());
            jsCallback = "RFBluetooth.sendTestCommandCallback";
            if(geobleWriter != null){
                byte[] sendbytes = geobleWriter.createTestData(command);
                geobleWriter.write(isNotifyOpen, sendbytes, mBleDevice);
                NBUploadLogUtil.uploadNBlog(rfId, command, sendbytes);
            }
        }



        @JavascriptInterface
        @Override
        public void capture() {
            LogUtils.d(TAG, "capture ==================================");
            runOnUiThread(() -> XXPermissions.with(NBDebugActivity.this)
                    .permission("android.permission.CAMERA")
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            Intent intent = new Intent(NBDebugActivity.this, CameraOrVideoActivity.class);
                            intent.putExtra("captureOnly", true);
                            startActivityForResult(intent, 101);
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            ToastUtil.show(NBDebugActivity.this, "相机权限禁用!");
                        }
                    }));
        }

        @JavascriptInterface
        @Override
        public void startRecord() {
            LogUtils.d(TAG, "startRecord ==================================");
            runOnUiThread(() -> XXPermissions.with(NBDebugActivity.this)
                    .permission("android.permission.RECORD_AUDIO")
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            releaseMediaPlayer();
                            if (recordDialog != null && recordDialog.isShowing()) {
                                recordDialog.finishRecord();
                                recordDialog = null;
                            }

                            recPath = FileUtils.getRecordPath().getPath() + "/" + TimeUtils.getTime() + ".mp3";
                            recordDialog = new RecordDialog(NBDebugActivity.this);
                            recordDialog.setOnFinishedRecordListener(() -> {
                                if (fileList == null) {
                                    fileList = new ArrayList<>();
                                }
                                fileList.add(recPath);
                                File file = new File(recPath);
                                Uri fileUri = FileProvider.getUriForFile(NBDebugActivity.this,
                                        getPackageName() + ".fileprovider", file);
                                mediaPlayer = MediaPlayer.create(NBDebugActivity.this, fileUri);
                                int duration = mediaPlayer.getDuration();
                                releaseMediaPlayer();
                                excJsCallback("recordCallback", recPath, String.valueOf(duration));
                            });
                            recordDialog.show();
                            recordDialog.startRecording(recPath);
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            ToastUtil.show(NBDebugActivity.this, "录音权限禁用!");
                        }
                    }));
        }

        @JavascriptInterface
        @Override
        public void voiceToText() {
            runOnUiThread(() -> XXPermissions.with(NBDebugActivity.this)
                    .permission("android.permission.RECORD_AUDIO")
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            releaseMediaPlayer();
                            if (recordDialog != null && recordDialog.isShowing()) {
                                recordDialog.finishRecord();
                                recordDialog = null;
                            }
                            String filename = FileUtils.getRecordPath().getPath() + "/" + TimeUtils.getTime() + ".mp3";
                            recordDialog = new RecordDialog(NBDebugActivity.this);
                            recordDialog.setOnFinishedRecordListener(() -> {
                                releaseMediaPlayer();
                                Message message = mHandler.obtainMessage(MSG_VOICE_TO_TEXT);
                                message.obj = filename;
                                mHandler.sendMessageDelayed(message, 200);
                            });
                            recordDialog.show();
                            recordDialog.startRecording(filename);
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            ToastUtil.show(NBDebugActivity.this, "录音权限禁用!");
                        }
                    }));
        }

        /**
         * 下载升级文件
         *
         * @param type             cpu1 // cpu2 // nbfw //app
         */
        @JavascriptInterface
        @Override
        public void downloadUpgradeFile(String type, String url, String md5, String communicateType) {
            LogUtils.d(TAG, "downloadUpgradeFile ================================== " + url + " // " + md5);
            File updateFile = null;
            if (type.equalsIgnoreCase("cpu1")) {
                updateFile = new File(getExternalFilesDir(null), "frank_cpu1.bin");
            } else if (type.equalsIgnoreCase("cpu2")) {
                updateFile = new File(getExternalFilesDir(null), "frank_cpu2.bin");
            } else if (type.equalsIgnoreCase("nbfw")) {
                updateFile = new File(getExternalFilesDir(null), "frank_nbfw.bin");
            } else if(type.equalsIgnoreCase("app")){   //应用内部
                Message message = mHandler.obtainMessage(MSG_UPGDATE_APP);
                message.obj = url;
                message.sendToTarget();
                return;
            }
            if (updateFile.exists()) {
                String nMd5 = Md5Util.getFileHalfMd5(updateFile, communicateType);
                if (nMd5.equals(md5)) {
                    //比较md5 成功，返回路径
                    if (type.equalsIgnoreCase("cpu1")) {
                        updateFileCpu1 = updateFile;
                    } else if (type.equalsIgnoreCase("cpu2")) {
                        updateFileCpu2 = updateFile;
                    } else if (type.equalsIgnoreCase("nbfw")) {
                        updateFileNBFW = updateFile;
                    }
                    excJsCallback("downloadUpgradeFileCallback", "0", "success!");
                } else {
                    downloadfile(type, url, md5, communicateType);
                }
            } else {
                downloadfile(type, url, md5, communicateType);
            }
        }

        /**
         * Any type other than cpu1 or cpu2 is saved as the nbfw file and, on success, set as
         * updateFileNBFW. The page gets 0 on MD5 match, -1 on mismatch, -2 if the file is missing
         * after download, and -3 on download error.
         */
        private void downloadfile(String type, String url, String md5, String communicateType) {
            DownloadUtil downloadUtil = new DownloadUtil();
            String downloadFilename = "frank_nbfw.bin";
            if (type.equalsIgnoreCase("cpu1")) {
                downloadFilename = "frank_cpu1.bin";
            } else if (type.equalsIgnoreCase("cpu2")) {
                downloadFilename = "frank_cpu2.bin";
            }

            File saveFile = new File(getExternalFilesDir(null), downloadFilename);
            downloadUtil.startDownload(url, saveFile, new DownloadListener() {
                @Override
                public void onProgress(int i) {

                }

                @Override
                public void onComplete(File file) {
                    if (file.exists()) {
                        String nmd5 = Md5Util.getFileHalfMd5(file, communicateType);
                        if (nmd5.equals(md5)) {
                            //比较md5 成功，返回路径
                            if (type.equalsIgnoreCase("cpu1")) {
                                updateFileCpu1 = file;
                            } else if (type.equalsIgnoreCase("cpu2")) {
                                updateFileCpu2 = file;
                            } else {
                                updateFileNBFW = file;
                            }
                            excJsCallback("downloadUpgradeFileCallback", "0", "success!");
                        } else {
                            excJsCallback("downloadUpgradeFileCallback", "-1", "md5 not match!");
                        }
                    } else {
                        excJsCallback("downloadUpgradeFileCallback", "-2", "file save failure!");
                    }

                }

                @Override
                public void onError() {
                    excJsCallback("downloadUpgradeFileCallback", "-3", "download failed!");
                }
            });
        }

        /**
         * 上传已采集的文件
         */
        @JavascriptInterface
        @Override
        public void uploadResource(String param) {
            LogUtils.d(TAG, "uploadResource ================================== ");
            try{
                String decryECB = DESUtil.decryECB(param);
                JSONObject jsonObject = new JSONObject(decryECB);
                String bucketName = jsonObject.optString("bucketName", AliYunConfig.ALIYUN_BUCKETNAME);
                String objectKey = jsonObject.optString("objectKey", AliYunConfig.ALIYUN_OBJKEY);
                FrankFileUploadUtil uploadUtil = new FrankFileUploadUtil(rfId, bucketName, objectKey, fileList);
                uploadUtil.uploadFile(new FrankFileUploadUtil.FrankFileUploadCallback() {
                    @Override
                    public void onUploadFinish() {
                        fileList.clear();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        @Override
        public void deleteResource(String param) {
            LogUtils.d(TAG, "deleteResource ================================== " + param);
            File file = new File(param);
            boolean exist = file.exists();
            boolean delete = false;
            if (exist && fileList != null) {
                for (String filename : fileList) {
                    if (filename.equals(param)) {
                        fileList.remove(filename);
                        delete = file.delete();
                        break;
                    }
                }
            }
            excJsCallback("deleteResourceCallback", delete ? "0" : "-1", delete ? "success!" : "delete failure!");
        }

        @SuppressLint("NonConstantResourceId")
        @JavascriptInterface
        @Override
        public void showFileDetail(String param) {
            if (!TextUtils.isEmpty(lastVoicePath) && lastVoicePath.equals(param)) {
                releaseMediaPlayer();
                return;
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                releaseMediaPlayer();
            }
            File file = new File(param);
            if (!file.exists()) {
                return;
            }
            if (FileUtils.isRecord(param)) {
                Uri fileUri = FileProvider.getUriForFile(NBDebugActivity.this,
                        getPackageName() + ".fileprovider", file);
                mediaPlayer = MediaPlayer.create(NBDebugActivity.this, fileUri);
                mediaPlayer.setOnCompletionListener(mediaPlayer -> releaseMediaPlayer());
                mediaPlayer.start();
                lastVoicePath = param;
            } else {
                Intent intent = new Intent(NBDebugActivity.this, ImagePreviewActivity.class);
                intent.putExtra("imagePath", param);
                startActivity(intent);
            }
        }

        /**
         * Window changes must happen on the main thread, so the color is handed to mHandler.
         */
        @JavascriptInterface
        @Override
        public void setStatusBarColor(String color) {
            Message message = mHandler.obtainMessage(MSG_SET_STATUSBAR_COLOR);
            message.obj = color;
            message.sendToTarget();
        }

        @JavascriptInterface
        @Override
        public void setUseNativeToolbar(boolean isUse) {
            Message message = mHandler.obtainMessage(MSG_HIDE_TOOLBAR);
            message.obj = isUse;
            message.sendToTarget();
        }

        @JavascriptInterface
        @Override
        public void finishActivity() {
            mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
        }

        @JavascriptInterface
        @Override
        public void showChart() {
            showFrankChart();
        }

        /**
         * Returns the cached value, not a fresh read; MSG_REMOTE_RSSI polling keeps it current.
         */
        @JavascriptInterface
        @Override
        public void getBleRssi() {
            excJsCallback("RFBluetooth.remoteRssiCallback", String.valueOf(remoteRssi));
        }

        @JavascriptInterface
        @Override
        public void getAppInfo() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appVersionCode", CommonUtil.getVersionCode(NBDebugActivity.this));
                jsonObject.put("appVersionName", CommonUtil.getVersionName(NBDebugActivity.this));
                jsonObject.put("appNBVersionCode", NB_MODULE_VERSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            excJsCallback("appInfoCallback", jsonObject.toString());
        }

        @JavascriptInterface
        @Override
        public void startBleScan() {
            isStopScan = false;
            if (broadcastScanRuleConfig == null) {
                broadcastScanRuleConfig = new BleScanRuleConfig.Builder()
                        .setAutoConnect(false)
                        .setScanTimeOut(-1)
                        .setAutoFilterSameDevice(false)
                        .build();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = format.parse("2018-01-01 00:00:00");
                    startTime = date.getTime();
                } catch (ParseException e) {
                }
            }
            BleManager.getInstance().initScanRule(broadcastScanRuleConfig);
            BleManager.getInstance().scan(scanCallback);
        }

        @JavascriptInterface
        @Override
        public void stopBleScan() {
            // Setting isStopScan before cancelling keeps onScanFinished from restarting the scan.
            isStopScan = true;
            BleManager.getInstance().cancelScan();
        }

        @JavascriptInterface
        @Override
        public void cancelReconnectBle() {
            isStopNBBleReconnect = true;
            mHandler.removeMessages(MSG_REMOTE_RSSI);
            //断开蓝牙
            try {
                if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                    if (frankByNotify) {
                        BleManager.getInstance().stopNotify(mBleDevice, frank_uuid_service, frank_uuid_notify);
                    } else {
                        BleManager.getInstance().stopIndicate(mBleDevice, frank_uuid_service, frank_uuid_indicate);
                    }
                    BleManager.getInstance().disconnect(mBleDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /** ======================================================================================== **/

    /**
     * SerialParseResult回调接口方法
     * @param isFromFrank   数据来源
     * @param session       会话ID
     * @param mode          返回方式
     * @param code          返回码
     * @param result        返回字符串
     */
    @Override
    public void onResult(boolean isFromFrank, final int session, final int mode, final String code, final String result) {
        Message message = mHandler.obtainMessage(MSG_SERIAL_RESULT);
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putString("result", result);
        bundle.putString("session", String.valueOf(session));
        bundle.putString("mode", String.valueOf(mode));
        String method = "";
        if(TextUtils.isEmpty(jsCallbackMap.get(session))){  //未匹配到方法
            if(isFromFrank){    //Frank直连方式
                method = "RFBluetooth.sendCommandCallback";
                bundle.putString("jscallback", method);
            }
        }else{
            bundle.putString("jscallback", jsCallbackMap.get(session));
        }
        message.setData(bundle);
        message.sendToTarget();

        //Chart 数据更新
        try{
            if(sbfADC != null){
                if(result.contains("}")){
                    sbfADC.append(result, 0, result.lastIndexOf("}"));
                    adcPointsStr = sbfADC.toString().trim();
                    sbfADC = null;
                    Intent adcIntent = new Intent("com.milevia.aisc.action_new_chart_data");
                    adcIntent.putExtra("adcPointsStr", adcPointsStr);
                    adcIntent.setPackage("com.milevia.aisc");
                    sendBroadcast(adcIntent);
                }else if(result.startsWith(" ") || CommonUtil.isStartWithNumber(String.valueOf(result.charAt(0)))) {
                    sbfADC.append(result);
                }
            }
            // The tag is the text between the first space and the first colon, so "[log]imsemi
            // fft: {7 8 9}" gives tag "fft" and points "7 8 9" in a single line. Any parse
            // exception is caught below and only printed.
            if (result.startsWith("[log]imsemi")) {
                int startIndex = result.indexOf(" ");
                int endIndex = result.indexOf(":");
                String tag = result.substring(startIndex + 1, endIndex);
                if(tag.equalsIgnoreCase("adc")){ //ADC
                    sbfADC = new StringBuffer();
                    sbfADC.append(result.substring(result.indexOf("{") + 1));
                }else if (tag.equalsIgnoreCase("fft")) {    //FFT
                    fftPointsStr = result.substring(result.indexOf("{") + 1, result.lastIndexOf("}")).trim();
                    Intent fftIntent = new Intent("com.milevia.aisc.action_new_chart_data");
                    fftIntent.putExtra("fftPointsStr", fftPointsStr);
                    fftIntent.setPackage("com.milevia.aisc");
                    sendBroadcast(fftIntent);
                } else if (tag.equalsIgnoreCase("fft2")) {  //FFT2
                    fft2PointsStr = result.substring(result.indexOf("{") + 1, result.lastIndexOf("}")).trim();
                    Intent fft2Intent = new Intent("com.milevia.aisc.action_new_chart_data");
                    fft2Intent.putExtra("fft2PointsStr", fft2PointsStr);
                    fft2Intent.setPackage("com.milevia.aisc");
                    sendBroadcast(fft2Intent);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * All message handling runs on the main looper. onDestroy clears every pending message so no
     * heartbeat, poll or reconnect fires after teardown.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Any serial result cancels the pending timeout. readSerial replies become the new
                // rfId; auth replies are decoded from hex to text. Other replies go to the
                // bundle's callback or, failing that, jsCallback, and sendCommandCallback
                // additionally gets the mode and a URL-encoded result.
                case MSG_SERIAL_RESULT:
                    removeMessages(MSG_RESULT_TIMEOUT);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        try {
                            String code = bundle.getString("code");
                            String result = bundle.getString("result");
                            String session = bundle.getString("session");
                            String mode = bundle.getString("mode");
                            String method = bundle.getString("jscallback");
                            LogUtils.d(TAG, "串口接收数据 -> jscallback=" + jsCallback + "; code=" + code + ";content=" + result +";method=" + method + ";session="+session+";mode="+mode);
                            if (jsCallback.equals("RFID.readSerialCallback")) {
                                rfId = result;
                                excJsCallback(jsCallback, session, code, result);
                            } else if(jsCallback.equals("RFID.authCallback")){
                                byte[] authBytes = HexUtil.hexStringToBytes(result);
                                String strResult = new String(authBytes);
                                excJsCallback(jsCallback, session, code, strResult);
                            } else {
                                if(TextUtils.isEmpty(method)){
                                    method = jsCallback;
                                }
                                if(method.equals("RFBluetooth.sendCommandCallback")){
                                    excJsCallback(method, session, mode, code, URLEncoder.encode(result));
                                }else{
                                    excJsCallback(method, session, code, result);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_BLE_SCAN: //开始蓝牙搜索
                    startScanBle();
                    break;
                // The error code depends on what is pending: BLE_ERROR_CONNECT_TIMEOUT while
                // connectBluetooth is waiting, COMMAND_TIMEOUT for anything else.
                case MSG_RESULT_TIMEOUT:
                    if (jsCallback.equals("RFBluetooth.connectBluetoothCallback")) {
                        LogUtils.d(TAG, "蓝牙连接超时 -> jscallback=" + jsCallback);
                        excJsCallback("errorCallback", BLE_ERROR_CONNECT_TIMEOUT);
                    } else {
                        LogUtils.d(TAG, "命令执行超时 -> jscallback=" + jsCallback);
                        excJsCallback("errorCallback", COMMAND_TIMEOUT);
                    }
                    break;
                case MSG_HIDE_TOOLBAR:
                    boolean isUse = (boolean) msg.obj;
                    toolbar_container.setVisibility(isUse ? View.VISIBLE : View.GONE);
                    break;
                // An unparsable color string ends the case right after the draw-bars flag is
                // added, leaving the bar color unchanged. Colors at or above MAX_COLOR also turn
                // on dark status bar icons.
                case MSG_SET_STATUSBAR_COLOR:
                    String color = (String) msg.obj;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    int parseColor;
                    try {
                        parseColor = Color.parseColor(color);
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                    if (parseColor >= MAX_COLOR) {
                        View decorView = getWindow().getDecorView();
                        int visibility = decorView.getSystemUiVisibility();
                        decorView.setSystemUiVisibility(visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    getWindow().setStatusBarColor(parseColor);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) binding.content.getLayoutParams();
                    layoutParams.setMargins(0, -1, 0, 0);
                    binding.content.setLayoutParams(layoutParams);
                    break;
                case MSG_FINISH_ACTIVITY:
                    finish();
                    break;
                // Polls RSSI every 5 s through rssiCallback until removed by
                // closeBluetoothConnect, cancelReconnectBle, a new scan or onDestroy.
                case MSG_REMOTE_RSSI:
                    BleManager.getInstance().readRssi(mBleDevice, rssiCallback);
                    sendEmptyMessageDelayed(MSG_REMOTE_RSSI, 5000);
                    break;
                // Falls back to rfId and bleName when the message carries no MAC or name.
                case MSG_CONNECT_SUCCESS:
                    removeMessages(MSG_RESULT_TIMEOUT);
                    Bundle bleBundle = msg.getData();
                    String mac = bleBundle.getString("mac", rfId);
                    String name = bleBundle.getString("name", bleName);
                    LogUtils.d(TAG, "蓝牙连接成功 -> jscallback=" + jsCallback + "; mac="+ mac + ";name=" + name);
                    excJsCallback("RFBluetooth.connectBluetoothCallback", mac, name);
                    break;
                // Sends a heartbeat every 5 s, the first 2 s after auth. It is stopped by auth
                // failure, FRANK disconnect, connect failure and notify failure, and timeouts are
                // reported by GeobleParser.
                case MSG_HEART_BEAT:
                    if(geobleWriter != null){
                        byte[] bytes = geobleWriter.createHeardbeatData();
                        geobleWriter.write(isNotifyOpen, bytes, mBleDevice);
                    }
                    sendEmptyMessageDelayed(MSG_HEART_BEAT, 5000);
                    break;
                // Reader reconnect after READER_BLE_CONNECT_TIME. Duplicates are removed first so
                // only one attempt is pending.
                case MSG_RECONNECT_READER_BLE:
                    removeMessages(MSG_RECONNECT_READER_BLE);
                    connectBle(readerBleDevice);
                    break;
                case MSG_VOICE_TO_TEXT:
                    String path = msg.obj.toString();
                    getTextByVoice(path);
                    break;
                // nbUpdateState 0 starts DownLoadService with the URL and sets it to 1; 1 only
                // asks the user to wait; any other value is treated as downloaded. The APK name is
                // then built from the version code, for example version 37 gives "aisc_37.2.apk",
                // and installed or the install permission is requested. Storing the name lets
                // onResume retry after the permission screen.
                case MSG_UPGDATE_APP:
                    if (AppConstants.nbUpdateState == 0) {
                        String url = (String) msg.obj;
                        if (TextUtils.isEmpty(url)) {
                            ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.download_url_cannot_empty));
                            // Returning here leaves handleMessage just as break would, after the
                            // toast.
                            return;
                        }
                        Intent intent = new Intent(NBDebugActivity.this, DownLoadService.class);
                        intent.putExtra("version", CommonUtil.getVersionCode(NBDebugActivity.this));
                        intent.putExtra("nb_version", 2);
                        intent.putExtra("url", url);
                        startService(intent);
                        AppConstants.nbUpdateState = 1;
                        ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.downloading));
                    } else if (AppConstants.nbUpdateState == 1) {
                        ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.wait_download));
                    } else{
                        String apkName = "aisc_" + CommonUtil.getVersionCode(NBDebugActivity.this) + ".2.apk";
                        AppConstants.updateFileName = apkName;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (getPackageManager().canRequestPackageInstalls()) {
                                //下载完成安装APK
                                CommonUtil.install(NBDebugActivity.this, apkName);
                            } else {
                                //请求安装未知应用来源的权限
                                Uri packageURL = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURL);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else {
                            //下载完成安装APK
                            CommonUtil.install(NBDebugActivity.this, apkName);
                        }

                    }
                    break;
            }
        }
    };

    //蓝牙连接状态监听
    /* =================================BleGattCallback================================================= */

    private BleGattCallback frankBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException e) {
            LogUtils.d(TAG, "onConnectFail -->> " + e.toString());
            if (isDestroy) {
                return;
            }
            mHandler.removeMessages(MSG_HEART_BEAT);
            if (bleReConnectCount < BLE_RECONNECT_COUNT) {
                bleReConnectCount++;
                connectBle(bleDevice);
            } else {
                //连接超时，返回失败
                excJsCallback("errorCallback", BLE_ERROR_CONNECT_FAIL);
                if (jsCallback.equals("RFBluetooth.connectBluetoothCallback")) {
                    mHandler.removeMessages(MSG_RESULT_TIMEOUT);
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int i) {
            if (isDestroy) {
                try {
                    if (frankByNotify) {
                        BleManager.getInstance().stopNotify(bleDevice, frank_uuid_service, frank_uuid_notify);
                    } else {
                        BleManager.getInstance().stopIndicate(bleDevice, frank_uuid_service, frank_uuid_indicate);
                    }
                    BleManager.getInstance().disconnect(bleDevice);
                } catch (Exception ignored) {
                }
                return;
            }
            ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.connect_success) + "-" + bleDevice.getName());
            List<BluetoothGattService> services = gatt.getServices();
            mBleDevice = bleDevice;
            if (services != null && services.size() > 0) {
                BluetoothGattService service = services.get(services.size() - 1);
                frank_uuid_service = service.getUuid().toString();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // For FRANK, frank_uuid_indicate also accepts notify-only characteristics,
                    // unlike the reader code. openIndicate still prefers frank_uuid_notify when
                    // one was found.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
                           || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        frank_uuid_indicate = characteristic.getUuid().toString();
                    }
                    if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
                        frank_uuid_notify = characteristic.getUuid().toString();
                    }
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        frank_uuid_write = characteristic.getUuid().toString();
                    }
                }
                setMtu(bleDevice);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int i) {
            if (isDestroy) {
                return;
            }
            isNotifyOpen = false;
            if (geobleParser != null) {
                geobleParser.resetData();
            }
            mHandler.removeMessages(MSG_HEART_BEAT);
            if (isActiveDisConnected) { //主动断开
                LogUtils.d(TAG, "主动断开");
                if (jsCallback.equals("RFBluetooth.closeConnectCallback")) {
                    excJsCallback("RFBluetooth.closeConnectCallback", "0", "Close ble success");
                    if (jsCallback.equals("RFBluetooth.closeConnectCallback")) {
                        mHandler.removeMessages(MSG_RESULT_TIMEOUT);
                    }
                } else {
                    String bleMac = null;
                    if (!TextUtils.isEmpty(rfId) && rfId.length() > 14) {
                        String macStr = rfId.substring(2, 14);
                        bleMac = CommonUtil.getBleMac(macStr);
                    }
                    if (!TextUtils.isEmpty(bleMac) && bleDevice.getMac().equalsIgnoreCase(bleMac)) {
                        ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.bluethooth_disconnect));
                        if (bleReConnectCount < BLE_RECONNECT_COUNT) {
                            bleReConnectCount++;
                            connectBle(bleDevice);
                        } else {
                            excJsCallback("errorCallback", BLE_ERROR_DISCONNECT);
                        }
                    }
                }
            } else { //异常断开
                LogUtils.d(TAG, "异常断开");
                ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.bluethooth_disconnect));
                if (bleReConnectCount < BLE_RECONNECT_COUNT) {
                    bleReConnectCount++;
                    connectBle(bleDevice);
                } else {
                    excJsCallback("errorCallback", BLE_ERROR_DISCONNECT);
                }
            }
        }
    };

    /**
     * GATT callbacks for the reader link. Failures and disconnects schedule an unlimited reconnect
     * every READER_BLE_CONNECT_TIME ms, and toasts are shown only when no USB serial port is open
     * to take over.
     */
    private BleGattCallback readerBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException e) {
            LogUtils.d(TAG, "onConnectFail -->> " + e.toString());
            if (isDestroy) {
                return;
            }
            isReaderBleDisconnection = true;
            if(usbService == null || usbService.getSerialPort() == null){
                ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.reader_ble_connect_faliure));
            }
            mHandler.removeMessages(MSG_RECONNECT_READER_BLE);
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_READER_BLE, READER_BLE_CONNECT_TIME);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int i) {
            if (isDestroy) {
                try {
                    if (readerByNotify) {
                        BleManager.getInstance().stopNotify(bleDevice, reader_uuid_service, reader_uuid_notify);
                    } else {
                        BleManager.getInstance().stopIndicate(bleDevice, reader_uuid_service, reader_uuid_indicate);
                    }
                    BleManager.getInstance().disconnect(bleDevice);
                } catch (Exception ignored) {
                }
                return;
            }
            ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.connect_success) + "-" + bleDevice.getName());
            List<BluetoothGattService> services = gatt.getServices();
            reIndicateCount = 0;
            // The connected instance replaces the one passed in, and isReaderBleDisconnection is
            // cleared so reader commands write instead of reconnecting.
            readerBleDevice = bleDevice;
            isReaderBleDisconnection = false;
            if (services != null && services.size() > 0) {
                BluetoothGattService service = services.get(services.size() - 1);
                reader_uuid_service = service.getUuid().toString();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        reader_uuid_indicate = characteristic.getUuid().toString();
                    }
                    if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
                        reader_uuid_notify = characteristic.getUuid().toString();
                    }
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        reader_uuid_write = characteristic.getUuid().toString();
                    }
                }
                setMtu(bleDevice);
            }
        }

        @Override
        public void onDisConnected(boolean b, BleDevice bleDevice, BluetoothGatt gatt, int i) {
            if (isDestroy) {
                return;
            }
            isReaderBleDisconnection = true;
            if(usbService == null || usbService.getSerialPort() == null){
                ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.reader_ble_disconnect));
            }
            if (serialParser != null) {
                serialParser.resetData();
            }
            mHandler.removeMessages(MSG_RECONNECT_READER_BLE);
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_READER_BLE, READER_BLE_CONNECT_TIME);
        }
    };

    /**
     * A failed read still reports, repeating the last known value so the page always gets an
     * answer.
     */
    private BleRssiCallback rssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiFailure(BleException e) {
            excJsCallback("RFBluetooth.remoteRssiCallback", String.valueOf(remoteRssi));
        }

        @Override
        public void onRssiSuccess(int rssi) {
            remoteRssi = rssi;
            excJsCallback("RFBluetooth.remoteRssiCallback", String.valueOf(remoteRssi));
        }
    };


    /**
     * 按rfid推算出的MAC直接连接Frank设备，
     * 失败时扫描广播，匹配rfid后再连接
     */
    private void startScanBle() {
        if (!BleManager.getInstance().isBlueEnable()) {
            ToastUtil.show(this, getResources().getString(R.string.no_ble_permission));
            excJsCallback("errorCallback", BLE_ERROR_WITHOUT_PERMISSION);
            if (jsCallback.equals("RFBluetooth.connectBluetoothCallback")) {
                mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            }
            return;
        }

        try{
            String bleMac = CommonUtil.getBleMac(rfId.substring(2, 14));
            BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(bleMac);
            // A device built from an address has no scan data, so the first RSSI reported is 0
            // until a poll succeeds.
            BleDevice bleDevice = new BleDevice(device, 0, null, 0);
            bleDevice.setName("FRANK");
            bleDevice.setMac(bleMac);
            remoteRssi = bleDevice.getRssi();
            connectBle(bleDevice);
            excJsCallback("RFBluetooth.remoteRssiCallback", String.valueOf(remoteRssi));
            mHandler.removeMessages(MSG_REMOTE_RSSI);
            mHandler.sendEmptyMessageDelayed(MSG_REMOTE_RSSI, 5000);
        }catch (Exception e){
            e.printStackTrace();
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean b) {
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    LogUtils.d(TAG, "onScanning -->> " + bleDevice.getName());
                    byte[] scanRecord = bleDevice.getScanRecord();
                    byte[] mNameBytes = new byte[6];
                    System.arraycopy(scanRecord, 5, mNameBytes, 0, 6);
                    bleName = new String(mNameBytes);
                    byte[] devByte = new byte[8];
                    System.arraycopy(scanRecord, 12, devByte, 0, 8);
                    String mac = HexUtil.formatHexString(devByte);
                    LogUtils.d(TAG, "mac=" + mac + " // rfid=" + rfId + " // rssi=" + bleDevice.getRssi());
                    if (!TextUtils.isEmpty(rfId) && rfId.equalsIgnoreCase(mac)) {
                        remoteRssi = bleDevice.getRssi();
                        //连接设备
                        BleManager.getInstance().cancelScan();
                        connectBle(bleDevice);
                        excJsCallback("RFBluetooth.remoteRssiCallback", String.valueOf(remoteRssi));
                        mHandler.removeMessages(MSG_REMOTE_RSSI);
                        mHandler.sendEmptyMessageDelayed(MSG_REMOTE_RSSI, 5000);
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {

                }
            });
        }

    }


    /**
     * Devices whose name starts with "READER" use the reader callbacks; everything else is treated
     * as FRANK. A FRANK connect is skipped while isStopNBBleReconnect is set, which is how
     * cancelReconnectBle stops all retries.
     */
    private void connectBle(BleDevice bleDevice) {
        if (isDestroy) { //销毁页面不连接
            return;
        }
        if(bleDevice.getName().startsWith("READER")){
            BleManager.getInstance().connect(bleDevice, readerBleGattCallback);
        }else{
            if(isStopNBBleReconnect){
                return;
            }
            BleManager.getInstance().connect(bleDevice, frankBleGattCallback);
        }
    }

    /**
     * Both outcomes continue to openIndicate, so a refused MTU only leaves the default write split
     * size.
     */
    private void setMtu(BleDevice bleDevice) {
        BleManager.getInstance().setMtu(bleDevice, MTU, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException e) {
                LogUtils.d(TAG, "onSetMTUFailure --> " + e.toString());
                openIndicate(bleDevice);
            }

            @Override
            public void onMtuChanged(int mtu) {
                LogUtils.d(TAG, "onMtuChanged --> " + mtu);
                BleManager.getInstance().setSplitWriteNum(mtu - 3);
                openIndicate(bleDevice);
            }
        });
    }

    /**
     * Adapters that let indicate and notify channels share one success, failure and data handler
     * per device type. The rest of the code then depends only on which device type is involved.
     */
    private BleIndicateCallback readerBleIndicateCallback = new BleIndicateCallback() {
        @Override
        public void onIndicateSuccess() {
            onReaderNotifySuccess();
        }

        @Override
        public void onIndicateFailure(BleException e) {
            onReaderNotifyFailure(e);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            onReaderCharacteristicChanged(data);
        }
    };

    private BleIndicateCallback frankBleIndicateCallback = new BleIndicateCallback() {
        @Override
        public void onIndicateSuccess() {
            onFrankNotifySuccess();
        }

        @Override
        public void onIndicateFailure(BleException e) {
            onFrankNotifyFailure(e);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            onFrankCharacteristicChanged(data);
        }
    };

    private BleNotifyCallback readerBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            onReaderNotifySuccess();
        }

        @Override
        public void onNotifyFailure(BleException e) {
            onReaderNotifyFailure(e);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            onReaderCharacteristicChanged(data);
        }
    };

    private BleNotifyCallback frankBleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            onFrankNotifySuccess();
        }
        @Override
        public void onNotifyFailure(BleException e) {
            onFrankNotifyFailure(e);
        }
        @Override
        public void onCharacteristicChanged(byte[] data) {
            onFrankCharacteristicChanged(data);
        }
    };

    /**
     * Points the shared writer at the reader's UUIDs, then sends reader auth for a known rfId with
     * the default reader session. A USB write is used only when no reader BLE device is set.
     */
    private void onReaderNotifySuccess() {
        isNotifyOpen = true;
        geobleWriter = GeobleWriter.getInstance();
        geobleWriter.setBuilder(new GeobleWriter.Builder()
                .setContext(this)
                .setUuid_Server(reader_uuid_service)
                .setUuid_write(reader_uuid_write));
        if (!TextUtils.isEmpty(rfId)) {
            byte[] dataBytes = serialWriter.createAuthData(rfId, ErrorConstants.AUTH_READER_DEF_SESSION);
            if (readerBleDevice != null) {
                if(geobleWriter != null)
                    geobleWriter.write(true, dataBytes, readerBleDevice);
            } else  if(usbService != null) {
                usbService.write(dataBytes);
            }
        }
    }

    /**
     * While the reader is still connected and known to BleManager, reopening is tried up to
     * BLE_REINDICATE_COUNT times. After that, or once disconnected, a delayed full reconnect is
     * scheduled.
     */
    private void onReaderNotifyFailure(BleException e) {
        if(!isReaderBleDisconnection && reIndicateCount < BLE_REINDICATE_COUNT &&
                BleManager.getInstance().getBleBluetooth(readerBleDevice) != null){
            reIndicateCount++;
            openIndicate(readerBleDevice);
        }else{
            mHandler.removeMessages(MSG_RECONNECT_READER_BLE);
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_READER_BLE, READER_BLE_CONNECT_TIME);
        }
        if(usbService == null || usbService.getSerialPort() == null) {
            ToastUtil.show(NBDebugActivity.this, getResources().getString(R.string.ble_tips));
        }
    }

    /**
     * Reader BLE data is parsed like USB data (isFromFrank false) and uploaded to the log under
     * rfId.
     */
    private void onReaderCharacteristicChanged(byte[] data) {
        serialParser.parseData(data, false);
        NBUploadLogUtil.uploadNBlog(rfId, "蓝牙接收数据", data);
    }

    /**
     * Points the shared writer at the FRANK UUIDs and sends the device auth frame. GeobleParser's
     * onAuthResult then either starts the heartbeat or drops the link.
     */
    private void onFrankNotifySuccess(){
        isNotifyOpen = true;
        geobleWriter = GeobleWriter.getInstance();
        geobleWriter.setBuilder(new GeobleWriter.Builder()
                .setContext(this)
                .setUuid_Server(frank_uuid_service)
                .setUuid_write(frank_uuid_write));
        //蓝牙连接成功之后发送鉴权
		byte[] authBytes = geobleWriter.createAuthData();
        geobleWriter.write(isNotifyOpen, authBytes, mBleDevice);
        NBUploadLogUtil.uploadNBlog(rfId, "鉴权", authBytes);
    }

    /**
     * Uses the shared reconnect budget. A still-connected device gets its notifications reopened;
     * otherwise a disconnect is issued. Once the budget is spent, BLE_ERROR_OPENNOTIFY is reported
     * and a pending connect timeout is cancelled.
     */
    private void onFrankNotifyFailure(BleException e){
        isNotifyOpen = false;
        if (isDestroy) {
            return;
        }
        mHandler.removeMessages(MSG_HEART_BEAT);
        if (bleReConnectCount < BLE_RECONNECT_COUNT) {
            bleReConnectCount++;
            if (BleManager.getInstance().isConnected(mBleDevice) && BleManager.getInstance().getBleBluetooth(mBleDevice) != null) {
                openIndicate(mBleDevice);
            } else {
                BleManager.getInstance().disconnect(mBleDevice);
            }
        } else {
            excJsCallback("errorCallback", BLE_ERROR_OPENNOTIFY);
            if (jsCallback.equals("RFBluetooth.connectBluetoothCallback")) {
                mHandler.removeMessages(MSG_RESULT_TIMEOUT);
            }
        }
    }

    /**
     * Raw FRANK data goes to GeobleParser, which reassembles frames and reports through
     * geobleParseResult.
     */
    private void onFrankCharacteristicChanged(byte[] data) {
        LogUtils.d(TAG, "onCharacteristicChanged ==>> " + HexData.hexToString(data));
        geobleParser.parseData(data);
        NBUploadLogUtil.uploadNBlog(rfId, "蓝牙接收数据", data);
    }


    /**
     * Turns FRANK broadcast frames in advertisements into JSON for the page. Records shorter than
     * 19 bytes and exact repeats of the last forwarded record are skipped. Each 0xAA byte with at
     * least 20 bytes left is tried as a frame start.
     */
    private BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean b) {

        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            if (bleDevice.getScanRecord().length < 19) {
                return;
            }
            byte[] scanRecord = bleDevice.getScanRecord();
            if(!TextUtils.isEmpty(lastScanData) && lastScanData.equals(HexUtil.formatHexString(scanRecord))){
                return;
            }
            try{
                for(int i = 0; i < scanRecord.length; i++){
                    if(HexUtil.byteToHexString(scanRecord[i]).equals("AA")){
                        if(i + 19 < scanRecord.length){
                            // The byte two after the marker minus 2 gives the frame length counted
                            // from the marker, and the 2 bytes right after it hold the CRC. For
                            // example 0x14 gives len 18, with the CRC at i+18 and i+19. A CRC
                            // mismatch moves on to the next 0xAA.
                            int len = CommonUtil.byte2int(scanRecord[i + 2]) - 2;
                            byte[] dataByte = new byte[len];
                            System.arraycopy(scanRecord, i, dataByte, 0, dataByte.length);
                            byte[] crcBytes = new byte[2];
                            System.arraycopy(scanRecord, i + len, crcBytes, 0, 2);
                            if(CRC16Util.getCRC1021(dataByte) != CommonUtil.byteArray2int(crcBytes)){
                                continue;
                            }
                            // Byte 1 splits into its two hex digits, so 0x21 gives ver "2" and cmd
                            // "1". The 8 bytes from offset 3 are the device id in hex.
                            String verCmdStr = HexUtil.byteToHexString(dataByte[1]);
                            String ver = String.valueOf(verCmdStr.charAt(0));
                            String cmd = String.valueOf(verCmdStr.charAt(1));
                            byte[] macBytes = new byte[8];
                            System.arraycopy(dataByte, 3, macBytes, 0, 8);
                            String mac = HexUtil.formatHexString(macBytes);
                            // Byte 11 as an 8-character binary string: the first bit is
                            // space_state, the next three radar_state and the three after that
                            // cur_radar_state; the last bit is unused. For example "10110100"
                            // gives 1, 3 and 2.
                            String sRadar = CommonUtil.toBinary(CommonUtil.byte2int(dataByte[11]), 8);
                            String space_state = String.valueOf(sRadar.charAt(0));  //车位空闲状态
                            int radar_state = Integer.parseInt(sRadar.substring(1, 4), 2);  //雷达状态
                            int cur_radar_state = Integer.parseInt(sRadar.substring(4, 7), 2);  //当前车位状态
                            // Bytes 12 to 15 are reversed before CommonUtil.byteArray2int. The
                            // result is a seconds offset from startTime, so 3600 gives a
                            // check_time one hour after the base time.
                            byte[] consumeTimeBytes = new byte[]{dataByte[15], dataByte[14], dataByte[13], dataByte[12]};
                            int consumeTime = CommonUtil.byteArray2int(consumeTimeBytes); //车辆压住月牙时间偏移(s)
                            int consumeTimeLen = CommonUtil.byte2int(dataByte[16]);  //车辆停留时间
                            String checkTime = CommonUtil.parseTime(startTime + consumeTime * 1000L);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("ver", ver);
                                jsonObject.put("cmd", cmd);
                                jsonObject.put("mac", mac);
                                jsonObject.put("rssi", bleDevice.getRssi());
                                jsonObject.put("space_state", Integer.parseInt(space_state, 2));
                                jsonObject.put("radar_state", radar_state);
                                jsonObject.put("cur_radar_state", cur_radar_state);
                                jsonObject.put("consume_time", consumeTimeLen);
                                jsonObject.put("check_time", checkTime);
                                jsonObject.put("receive_time", CommonUtil.parseTime(System.currentTimeMillis()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Recorded only after a frame passed its CRC, so a record that never
                            // parsed is tried again when it repeats.
                            lastScanData = HexUtil.formatHexString(scanRecord);
                            excJsCallback("RFBluetooth.ScanCallback", jsonObject.toString());
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            if (!isStopScan) {
                BleManager.getInstance().scan(scanCallback);
            }
        }
    };

    /**
     * Prefers notify whenever a notify characteristic was found and otherwise uses indicate. The
     * choice is remembered in readerByNotify or frankByNotify so the matching stop call is used
     * later.
     */
    private void openIndicate(BleDevice bleDevice) {
        if(bleDevice.getName().startsWith("READER")){
            if (reader_uuid_notify == null || reader_uuid_notify.isEmpty()) {
                readerByNotify = false;
                BleManager.getInstance().indicate(bleDevice, reader_uuid_service, reader_uuid_indicate, readerBleIndicateCallback);
            } else {
                readerByNotify = true;
                BleManager.getInstance().notify(bleDevice, reader_uuid_service, reader_uuid_notify, readerBleNotifyCallback);
            }
        }else{
            if (frank_uuid_notify == null || frank_uuid_notify.isEmpty()) {
                frankByNotify = false;
                BleManager.getInstance().indicate(bleDevice, frank_uuid_service, frank_uuid_indicate, frankBleIndicateCallback);
            } else {
                frankByNotify = true;
                BleManager.getInstance().notify(bleDevice, frank_uuid_service, frank_uuid_notify, frankBleNotifyCallback);
            }
        }
    }


    //=================================升级相关====================================================================

    @Override
    public void requestFileHeaderCpu1(byte session) {
        if (updateFileCpu1 == null) {
            return;
        }
        if (!updateFileCpu1.exists()) {
            return;
        }
        if (upgradeFileInfoCpu1 == null) {
            upgradeFileInfoCpu1 = new UpgradeFileInfo();
        }
        if (!upgradeFileInfoCpu1.load(updateFileCpu1.getPath())) {
            return;
        }
        upgradeFileInfoCpu1.setAppType(UpgradeFileInfo.AppType.FRANKAPP);
        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, upgradeFileInfoCpu1.header, Geo_Config.CMD_FRANK_ASK_HEADER, session);
        LogUtils.d(TAG, "requestFileHeaderCpu1 -->> " + HexData.hexToString(data_buffer));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }

    }

    @Override
    public void requestUpdateDataCpu1(byte session, byte[] bAddr) {
        if (upgradeFileInfoCpu1 == null) {
            return;
        }
        RequestAddr requestAddr = new RequestAddr(bAddr, 0);
        // Requests outside [base, base + filesize] are ignored. A request exactly at the end
        // passes and yields an empty chunk.
        if (requestAddr.addr < upgradeFileInfoCpu1.addr || requestAddr.addr > upgradeFileInfoCpu1.addr + upgradeFileInfoCpu1.filesize) {
            return;
        }
        int addr = (int) (requestAddr.addr - upgradeFileInfoCpu1.addr);
        // Chunks are 512 bytes except the last. With filesize 1300, a request at base + 1024 gives
        // offset 1024 and size 276; the reported progress is 1024 * 100 / 1300, truncated to 78.
        int size = 512;
        if (addr + size < upgradeFileInfoCpu1.filesize) {
            size = 512;
        } else {
            size = upgradeFileInfoCpu1.filesize - addr;
        }
        // Progress is the share of the file before this chunk, so data requests alone never report
        // 100; completion comes from upgradeResultCallback.
        int finish = (int) (addr / (float) upgradeFileInfoCpu1.filesize * 100.0);


        // The chunk repeats the 4 requested address bytes ahead of the data so the device can
        // match it to its request.
        byte[] b_data = new byte[4 + size];
        System.arraycopy(requestAddr.bAddr, 0, b_data, 0, 4);
        System.arraycopy(upgradeFileInfoCpu1.data, addr, b_data, 4, size);

        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, b_data, Geo_Config.CMD_FRANK_ASK_DATA, session);
        LogUtils.d(TAG, "requestUpdateDataCpu1 -->> " + finish + " // " + HexData.hexToString(data_buffer));

        excJsCallback("upgradeProgressCallback", String.valueOf(finish));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }
    }

    @Override
    public void onUpdateResultCpu1(byte session, int result) {
        excJsCallback("upgradeResultCallback", String.valueOf(result), "update finished!");
    }

    @Override
    public void requestFileHeaderCpu2(byte session) {
        // Same flow as CPU1, except that the file is loaded with loadCpu2 and the CPU2 header and
        // data commands are used.
        if (updateFileCpu2 == null) {
            return;
        }
        if (!updateFileCpu2.exists()) {
            return;
        }
        if (upgradeFileInfoCpu2 == null) {
            upgradeFileInfoCpu2 = new UpgradeFileInfo();
        }
        if (!upgradeFileInfoCpu2.loadCpu2(updateFileCpu2.getPath())) {
            return;
        }
        upgradeFileInfoCpu2.setAppType(UpgradeFileInfo.AppType.CPU2);
        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, upgradeFileInfoCpu2.header, Geo_Config.CMD_FRANK_ASK_HEADER_CPU2, session);
        LogUtils.d(TAG, "requestFileHeaderCpu2 -->> " + HexData.hexToString(data_buffer));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }
    }


    @Override
    public void requestUpdateDataCpu2(byte session, byte[] bAddr) {
        if (upgradeFileInfoCpu2 == null) {
            return;
        }
        RequestAddr requestAddr = new RequestAddr(bAddr, 0);
        if (requestAddr.addr < upgradeFileInfoCpu2.addr || requestAddr.addr > upgradeFileInfoCpu2.addr + upgradeFileInfoCpu2.filesize) {
            return;
        }
        int addr = (int) (requestAddr.addr - upgradeFileInfoCpu2.addr);
        int size = 512;
        if (addr + size < upgradeFileInfoCpu2.filesize) {
            size = 512;
        } else {
            size = upgradeFileInfoCpu2.filesize - addr;
        }
        int finish = (int) (addr / (float) upgradeFileInfoCpu2.filesize * 100.0);

        byte[] b_data = new byte[4 + size];
        System.arraycopy(requestAddr.bAddr, 0, b_data, 0, 4);
        System.arraycopy(upgradeFileInfoCpu2.data, addr, b_data, 4, size);

        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, b_data, Geo_Config.CMD_FRANK_ASK_DATA_CPU2, session);
        LogUtils.d(TAG, "requestUpdateDataCpu2 -->> " + finish + " // " + HexData.hexToString(data_buffer));
        excJsCallback("upgradeProgressCallback", String.valueOf(finish));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }
    }


    @Override
    public void onUpdateResultCpu2(byte session, int result) {
        excJsCallback("upgradeResultCallback", String.valueOf(result), "update finished!");
    }


    @Override
    public void requestFileHeaderNBFW(byte session) {
        // NBFW loads with the same load() as CPU1 but is tagged AppType.CPU2 and uses the NBFW
        // commands.
        if (updateFileNBFW == null) {
            return;
        }
        if (!updateFileNBFW.exists()) {
            return;
        }
        if (upgradeFileInfoNBFW == null) {
            upgradeFileInfoNBFW = new UpgradeFileInfo();
        }
        if (!upgradeFileInfoNBFW.load(updateFileNBFW.getPath())) {
            return;
        }

        upgradeFileInfoNBFW.setAppType(UpgradeFileInfo.AppType.CPU2);

        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, upgradeFileInfoNBFW.header, Geo_Config.CMD_FRANK_ASK_HEADER_NBFW, session);
        LogUtils.d(TAG, "requestFileHeaderNBFW -->> " + HexData.hexToString(data_buffer));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }
    }

    @Override
    public void requestUpdateDataNBFW(byte session, byte[] bAddr) {
        if (upgradeFileInfoNBFW == null) {
            return;
        }
        RequestAddr requestAddr = new RequestAddr(bAddr, 0);
        if (requestAddr.addr < upgradeFileInfoNBFW.addr || requestAddr.addr > upgradeFileInfoNBFW.addr + upgradeFileInfoNBFW.filesize) {
            return;
        }
        int addr = (int) (requestAddr.addr - upgradeFileInfoNBFW.addr);
        int size = 512;
        if (addr + size < upgradeFileInfoNBFW.filesize) {
            size = 512;
        } else {
            size = upgradeFileInfoNBFW.filesize - addr;
        }
        int finish = (int) (addr / (float) upgradeFileInfoNBFW.filesize * 100.0);

        byte[] b_data = new byte[4 + size];
        System.arraycopy(requestAddr.bAddr, 0, b_data, 0, 4);
        System.arraycopy(upgradeFileInfoNBFW.data, addr, b_data, 4, size);

        byte[] data_buffer = Geo_Config.pack_geo_head(rfId, b_data, Geo_Config.CMD_FRANK_ASK_DATA_NBFW, session);
        LogUtils.d(TAG, "requestUpdateDataNBFW -->> " + finish + " // " + HexData.hexToString(data_buffer));

        excJsCallback("upgradeProgressCallback", String.valueOf(finish));
        if(geobleWriter != null){
            byte[] writeBytes = geobleWriter.createSerialData(data_buffer);
            geobleWriter.write(isNotifyOpen, writeBytes, mBleDevice);
        }
    }

    @Override
    public void onUpdateResultNBFW(byte session, int result) {
        excJsCallback("upgradeResultCallback", String.valueOf(result), "update finished!");
    }


    /**
     * Opens the chart screen (tablet or phone layout) with whichever of the ADC, FFT and FFT2
     * point sets are present, each split on single spaces into a string list. Nothing opens when
     * all three are empty.
     */
    private void showFrankChart() {
        if (TextUtils.isEmpty(adcPointsStr) && TextUtils.isEmpty(fftPointsStr) && TextUtils.isEmpty(fft2PointsStr)) {
            ToastUtil.show(this, getResources().getString(R.string.no_chart_data));
            return;
        }
        Intent intentChart;
        if (CommonUtil.isPad(this)) {
            intentChart = new Intent(this, ChartPadActivity.class);
        } else {
            intentChart = new Intent(this, ChartActivity.class);
        }
        if (!TextUtils.isEmpty(adcPointsStr)) {
            String[] adcPoints = adcPointsStr.split(" ");
            if (adcPoints != null && adcPoints.length > 0) {
                ArrayList<String> adcPointsList = new ArrayList<>();
                for (String adcPoint : adcPoints) {
                    adcPointsList.add(adcPoint);
                }
                intentChart.putStringArrayListExtra("adcPoints", adcPointsList);
            }
        }
        if (!TextUtils.isEmpty(fftPointsStr)) {
            String[] fftPoints = fftPointsStr.split(" ");
            if (fftPoints != null && fftPoints.length > 0) {
                ArrayList<String> fftPointsList = new ArrayList<>();
                for (String fftPoint : fftPoints) {
                    fftPointsList.add(fftPoint);
                }
                intentChart.putStringArrayListExtra("fftPoints", fftPointsList);
            }
        }
        if(!TextUtils.isEmpty(fft2PointsStr)){
            String[] fft2Points = fft2PointsStr.split(" ");
            if (fft2Points != null && fft2Points.length > 0) {
                ArrayList<String> fft2PointsList = new ArrayList<>();
                for (String fft2Point : fft2Points) {
                    fft2PointsList.add(fft2Point);
                }
                intentChart.putStringArrayListExtra("fft2Points", fft2PointsList);
            }
        }
        startActivity(intentChart);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        releaseMediaPlayer();
        if (BleManager.getInstance().getScanSate() != BleScanState.STATE_IDLE) {
            BleManager.getInstance().cancelScan();
        }
        if (readerBleDevice != null) {
            if (readerByNotify) {
                BleManager.getInstance().stopNotify(readerBleDevice, reader_uuid_service, reader_uuid_notify);
            } else {
                BleManager.getInstance().stopIndicate(readerBleDevice, reader_uuid_service, reader_uuid_indicate);
            }
            readerBleDevice = null;
        }
        //断开frank蓝牙
        if (mBleDevice != null) {
            if (frankByNotify) {
                BleManager.getInstance().stopNotify(mBleDevice, frank_uuid_service, frank_uuid_notify);
            } else {
                BleManager.getInstance().stopIndicate(mBleDevice, frank_uuid_service, frank_uuid_indicate);
            }
            BleManager.getInstance().disconnect(mBleDevice);
            mBleDevice = null;
        }

        if (locationClient != null) {
            locationClient.stopAssistantLocation();
        }
        stopService(new Intent(this, UsbService.class));
        serialParser.release();
        geobleParser.release();
        jsCallbackMap.clear();
        mHandler.removeCallbacksAndMessages(null);
        agentWeb.getWebLifeCycle().onDestroy();
        ToastUtil.cancel();
        agentWeb = null;
    }


}
