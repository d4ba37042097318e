/*
 * Lets the user pick a gate type, connects to the Bluetooth device passed in the intent through
 * the GateBleManager singleton, and reads and writes the gate's parameters as text commands.
 * Device events reach eventCallback, which turns them into messages for mHandler on the main
 * looper, where all dialog and view updates happen. Two shared maps drive the screen:
 * currentParamsMap holds values the device has reported, and changedParamsMap holds values still
 * to be written. Both maps are handed to ParamsAdapter. Nothing connects until the type dialog is
 * confirmed. Pending SET commands go out one at a time, and each reply that echoes a key triggers
 * the next one.
 */
package com.milevia.aisc.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.cjt2325.cameralibrary.util.DeviceUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.milevia.aisc.R;
import com.milevia.aisc.adapters.GridItemDecoration;
import com.milevia.aisc.adapters.ParamsAdapter;
import com.milevia.aisc.configs.GateConfig;
import com.milevia.aisc.databinding.ActivityGateConfigBinding;
import com.milevia.aisc.dialogs.ChooseGateTypeDialog;
import com.milevia.aisc.dialogs.CustomDialog;
import com.milevia.aisc.utils.CaseInsensitiveHashMap;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.FileUtils;
import com.milevia.aisc.utils.GateBleManager;
import com.milevia.aisc.utils.TimeUtils;
import com.milevia.aisc.utils.ToastUtil;

import java.util.Iterator;
import java.util.Map;

public class GateConfigActivity extends BaseActivity {
    private ActivityGateConfigBinding binding;
    private TextView tv_back;
    private InputMethodManager im;
    private BleDevice bleDevice;
    private CustomDialog loadingDialog;
    private ChooseGateTypeDialog chooseGateTypeDialog;
    /**
     * Zero selects the APP.BMODE and APP.ENGINE keys and CONFIG_FILES_ST. Any other value selects
     * AMD, AEG and CONFIG_FILES_HK. It is set only when the gate type dialog is confirmed.
     */
    private int curType;
    private ParamsAdapter paramsAdapter;
    private GateConfig gateConfig;

    enum Model {
        NORMAL, SPECIAL
    }

    /**
     * Toggled from the menu; only controls whether cmdView, the raw command console, is visible.
     */
    private Model curModel = Model.NORMAL;  //正常模式或特殊模式

    /**
     * An empty map means nothing is waiting to be written. The spinner listener fills it, and
     * MSG_STM_RESULT replies drain it key by key.
     */
    private final CaseInsensitiveHashMap<String, String> changedParamsMap = new CaseInsensitiveHashMap<>();   //用户更改过的参数
    /**
     * Responses are merged into this map and it is never cleared here. onAuthSuccess sends the
     * automatic query only while this map is still empty.
     */
    private final CaseInsensitiveHashMap<String, String> currentParamsMap = new CaseInsensitiveHashMap<>();   //当前值


    /**
     * Spinner position p greater than 0 reads entry p-1, so position 0 means no preset. For
     * example, position 3 loads st/pole4.json. The pole_type array's entries after the first must
     * line up with this order, and with CONFIG_FILES_HK.
     */
    private static final String[] CONFIG_FILES_ST = {"st/pole3.json", "st/pole3_5.json", "st/pole4.json",
            "st/pole4_2point4s.json", "st/pole4_5.json", "st/pole5.json", "st/pole3Fence.json", "st/pole3_5Fence.json",
            "st/pole4Fence.json"};
    private static final String[] CONFIG_FILES_HK = {"hk/pole3.json", "hk/pole3_5.json", "hk/pole4.json",
            "hk/pole4_2point4s.json", "hk/pole4_5.json", "hk/pole5.json", "hk/pole3Fence.json", "hk/pole3_5Fence.json",
            "hk/pole4Fence.json"};
    private String[] configFiles;


    /**
     * Message codes that eventCallback, the reset button and the query trigger post to mHandler.
     */
    private static final int MSG_CONNECT_ERR = 3;
    private static final int MSG_AUTH_FAILED = 4;
    private static final int MSG_HEART_BEAT_TIMEOUT = 5;
    private static final int MSG_GET_CURPARAMS = 6;
    private static final int MSG_COMMAND_RESP = 7;
    private static final int MSG_STM_RESULT = 8;
    private static final int MSG_RESET = 9;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted 1200 ms after FLASH CLEAR is sent, so the screen closes shortly after the
                // reset.
                case MSG_RESET:
                    finish();
                    break;

                case MSG_CONNECT_ERR:
                    loadingDialog.cancel();
                    ToastUtil.show(GateConfigActivity.this, "蓝牙连接失败,即将重连");
                    break;

                case MSG_HEART_BEAT_TIMEOUT:
                    binding.cmdView.addErrorMsg("Heart beat timeout!");
                    ToastUtil.show(GateConfigActivity.this, "蓝牙心跳超时,即将重连");
                    break;

                case MSG_AUTH_FAILED:
                    ToastUtil.show(GateConfigActivity.this, "非法设备,鉴权失败");
                    break;

                case MSG_GET_CURPARAMS:
                    // Reuses the query button's handler, which clears pending changes, shows the
                    // loading dialog and sends PRT.
                    binding.btnQuery.performClick();
                    break;

                case MSG_COMMAND_RESP:
                    String responseMsg = msg.obj.toString();
                    binding.cmdView.addResponseMsg(responseMsg);
                    break;

                case MSG_STM_RESULT:
                    responseMsg = msg.obj.toString();
                    // arg1 carries the result code from onStmCommandResult: 0 is logged as a
                    // normal response and anything else as an error. The text is still parsed
                    // afterwards either way.
                    if (msg.arg1 == 0) {
                        binding.cmdView.addResponseMsg(responseMsg);
                    } else {
                        binding.cmdView.addErrorMsg(responseMsg);
                    }
                    // Three reply shapes are handled: text with '=' goes to formatParams, a
                    // btprint reply answers synctime, and anything else goes to formatHKParams.
                    if (responseMsg.contains("=")) {
                        CaseInsensitiveHashMap<String, String> curParams = CommonUtil.formatParams(responseMsg);
                        if (curParams.size() > 0) {
                            //只返回模式或电机参数时,仅关闭加载框
                            if (curParams.size() == 1) {
                                // A single mode or engine key is the echo of a radio-button SET.
                                // Only the dialog closes; currentParamsMap is not updated and the
                                // radio groups are not re-checked.
                                if (curType == 0) {
                                    if (curParams.get("APP.BMODE") != null || curParams.get("APP.ENGINE") != null) {
                                        loadingDialog.cancel();
                                        return;
                                    }
                                } else {
                                    if (curParams.get("AMD") != null || curParams.get("AEG") != null) {
                                        loadingDialog.cancel();
                                        return;
                                    }
                                }
                            }
                            // Merging, not replacing, keeps earlier values for keys this reply did
                            // not mention.
                            currentParamsMap.putAll(curParams);
                        }
                        // With nothing pending this is a query reply. The controls initView
                        // disabled are enabled, the grid is redrawn, and the radio groups follow
                        // the reported values.
                        if (changedParamsMap.size() == 0) {
                            //没有需要设置的值,直接退出
                            loadingDialog.cancel();
                            binding.spinner.setEnabled(true);
                            binding.rb1.setEnabled(true);
                            binding.rb2.setEnabled(true);
                            binding.rb3.setEnabled(true);
                            binding.rbLeft.setEnabled(true);
                            binding.rbRight.setEnabled(true);
                            binding.btnQuery.setEnabled(true);
                            binding.btnSet.setEnabled(true);
                            paramsAdapter.notifyDataSetChanged();

                            // 0, 1 and 2 check rb_1, rb_2 and rb_3. Any other value leaves the
                            // group as it was.
                            if (currentParamsMap.get("APP.BMODE") != null) {
                                String curValue =currentParamsMap.get("APP.BMODE");
                                if (curValue.equals("0")) {
                                    binding.rgMode.check(R.id.rb_1);
                                } else if (curValue.equals("1")) {
                                    binding.rgMode.check(R.id.rb_2);
                                } else if (curValue.equals("2")) {
                                    binding.rgMode.check(R.id.rb_3);
                                }
                            }
                            if (currentParamsMap.get("APP.ENGINE") != null) {
                                String curValue = currentParamsMap.get("APP.ENGINE");

                                // 0 checks rb_right and 1 checks rb_left, matching the values the
                                // rbRight and rbLeft click handlers send.
                                if (curValue.equals("0")) {
                                    binding.rgType.check(R.id.rb_right);
                                } else if (curValue.equals("1")) {
                                    binding.rgType.check(R.id.rb_left);
                                }
                            }
                            return;
                        }
                        // Every echoed key is removed whatever value came back. For example,
                        // pending {A=1, B=2} and reply "A=1" leave {B=2}, so setConfig sends "SET
                        // B=2". A reply naming no pending key makes setConfig resend the same
                        // first entry.
                        for (String k : curParams.keySet()) {
                            changedParamsMap.remove(k);
                        }
                        if (changedParamsMap.size() > 0) {
                            //发送下一条命令
                            setConfig();
                        } else {
                            //保存
                            GateBleManager.getInstance().extractCmd("SAVE\r\n");
                            GateBleManager.getInstance().extractCmd("BEEP SHORT\r\n");

                            loadingDialog.cancel();
                            binding.spinner.setEnabled(true);
                            binding.rb1.setEnabled(true);
                            binding.rb2.setEnabled(true);
                            binding.rb3.setEnabled(true);
                            binding.rbLeft.setEnabled(true);
                            binding.rbRight.setEnabled(true);
                            binding.btnQuery.setEnabled(true);
                            binding.btnSet.setEnabled(true);
                            paramsAdapter.notifyDataSetChanged();
                        }
                    } else if (responseMsg.startsWith("btprint")) { //同步时间
                        // The reply to synctime: only this path re-enables btnSynctime.
                        loadingDialog.cancel();
                        binding.btnSynctime.setEnabled(true);
                        ToastUtil.show(GateConfigActivity.this, "同步成功");
                    } else {
                        CaseInsensitiveHashMap<String, String> curParams = CommonUtil.formatHKParams(responseMsg);
                        if (curParams.size() > 0) {
                            currentParamsMap.putAll(curParams);
                        } else {
                            // An empty parse is ignored, so the loading dialog stays open until a
                            // parseable reply arrives.
                            return;
                        }
                        loadingDialog.cancel();
                        binding.spinner.setEnabled(true);
                        binding.rb1.setEnabled(true);
                        binding.rb2.setEnabled(true);
                        binding.rb3.setEnabled(true);
                        binding.rbLeft.setEnabled(true);
                        binding.rbRight.setEnabled(true);
                        binding.btnQuery.setEnabled(true);
                        binding.btnSet.setEnabled(true);
                        paramsAdapter.notifyDataSetChanged();

                        // Same mapping as the APP.BMODE and APP.ENGINE branch above, but for the
                        // AMD and AEG keys.
                        if (currentParamsMap.get("AMD") != null) {
                            String curValue =currentParamsMap.get("AMD");
                            if (curValue.equals("0")) {
                                binding.rgMode.check(R.id.rb_1);
                            } else if (curValue.equals("1")) {
                                binding.rgMode.check(R.id.rb_2);
                            } else if (curValue.equals("2")) {
                                binding.rgMode.check(R.id.rb_3);
                            }
                        }
                        if (currentParamsMap.get("AEG") != null) {
                            String curValue = currentParamsMap.get("AEG");
                            if (curValue.equals("0")) {
                                binding.rgType.check(R.id.rb_right);
                            } else if (curValue.equals("1")) {
                                binding.rgType.check(R.id.rb_left);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Each callback only posts a message, leaving all UI work to mHandler.
     */
    private final GateBleManager.EventCallback eventCallback = new GateBleManager.EventCallback() {
        @Override
        public void onConnectFailed() {
            //连接失败,提示重连
            mHandler.sendEmptyMessage(MSG_CONNECT_ERR);
        }

        @Override
        public void onHeartBeatTimeout() {  //心跳包超时,提示重连
            mHandler.sendEmptyMessage(MSG_HEART_BEAT_TIMEOUT);
        }

        @Override
        public void onAuthSuccess() {
            //认证通过,发送PRT命令
            if (currentParamsMap.size() == 0) {
                mHandler.sendEmptyMessage(MSG_GET_CURPARAMS);
            }
        }

        @Override
        public void onAuthFailed() {
            mHandler.sendEmptyMessage(MSG_AUTH_FAILED);
        }

        @Override
        public void onBleCommandResult(String result) {
            //更新日志
            Message message = mHandler.obtainMessage(MSG_COMMAND_RESP);
            message.obj = result;
            message.sendToTarget();
        }

        @Override
        public void onStmCommandResult(String result, int resCode) {
            // 执行完stm命令后的结果回调,更新日志及参数
            Message message = mHandler.obtainMessage(MSG_STM_RESULT);
            message.obj = result;
            message.arg1 = resCode;
            message.sendToTarget();
        }
    };

    @Override
    public View getRootView() {
        // Assigns binding, which initView, the handlers and the listeners all read.
        binding = ActivityGateConfigBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        setTvTitle("道闸配置");
        tv_back = findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);

        binding.paramsList.setLayoutManager(new GridLayoutManager(this, 2));
        binding.paramsList.addItemDecoration(new GridItemDecoration(DeviceUtil.dpToPix(this, 10)));
        // A limit of 0 for view type 0 stops item views from being reused between rows.
        binding.paramsList.getRecycledViewPool().setMaxRecycledViews(0, 0); //禁止复用item

        // Text entered in the console is written to the device as typed, bypassing the
        // pending-change flow.
        binding.cmdView.setOnEditorListener(content -> GateBleManager.getInstance().writeCommand(content));

        binding.spinner.setDropDownVerticalOffset(DeviceUtil.dpToPix(this, 40));
        binding.spinner.setDropDownHorizontalOffset(DeviceUtil.dpToPix(this, 8));

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.pole_type, android.R.layout.simple_list_item_activated_1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinner.setAdapter(adapter);

        // These stay disabled until a parsed query reply enables them in mHandler.
        binding.spinner.setEnabled(false);
        binding.rb1.setEnabled(false);
        binding.rb2.setEnabled(false);
        binding.rb3.setEnabled(false);
        binding.rbLeft.setEnabled(false);
        binding.rbRight.setEnabled(false);
    }

    @Override
    public void initAction() {
        tv_back.setOnClickListener(v -> finish());

        // Sends synctime with the current date-time in quotes. The button stays disabled until the
        // btprint reply arrives.
        binding.btnSynctime.setOnClickListener(view -> {
            //同步时间
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (!BleManager.getInstance().isConnected(bleDevice)) {
                ToastUtil.show(this, "蓝牙未连接,请稍后再试");
                return;
            }
            loadingDialog.setMsg("同步中...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd("synctime " + "\"" + TimeUtils.getDateTime() + "\"\r\n");
            binding.btnSynctime.setEnabled(false);
        });

        binding.btnQuery.setOnClickListener(view -> {
            //查询
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (!BleManager.getInstance().isConnected(bleDevice)) {
                ToastUtil.show(this, "蓝牙未连接,请稍后再试");
                return;
            }
            // Resetting the spinner and clearing pending changes makes the coming PRT reply take
            // the no-pending branch in mHandler, so it updates values instead of chaining SETs.
            binding.spinner.setSelection(0);
            changedParamsMap.clear();
            loadingDialog.setMsg("查询中...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd("PRT\r\n");
            binding.btnQuery.setEnabled(false);
        });

        binding.btnSet.setOnClickListener(view -> {
            //设置
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (!BleManager.getInstance().isConnected(bleDevice)) {
                ToastUtil.show(this, "蓝牙未连接,请稍后再试");
                return;
            }

            // Does nothing when no change is pending. An empty value blocks sending, because "SET
            // KEY=" would go out otherwise.
            if (changedParamsMap.size() > 0) {
                if (changedParamsMap.containsValue("")) {
                    ToastUtil.show(this, "值不能为空");
                    return;
                }
                loadingDialog.setMsg("正在设置...");
                loadingDialog.show();
                // Only the first SET is sent here; the rest follow from MSG_STM_RESULT as each key
                // is echoed back.
                setConfig();
                binding.btnSet.setEnabled(false);
            }
        });

        binding.btnReset.setOnClickListener(view -> {  //恢复默认设置
            // Sent without the connection check the other buttons make; the screen then closes via
            // MSG_RESET.
            GateBleManager.getInstance().extractCmd("FLASH CLEAR\r\n");
            binding.btnReset.setEnabled(false);
            ToastUtil.show(this, "恢复出厂设置,页面即将关闭");
            mHandler.sendEmptyMessageDelayed(MSG_RESET, 1200);
        });

        // Each mode or engine button sends a single SET directly, without touching
        // changedParamsMap, so the pending chain is not disturbed.
        binding.rb1.setOnClickListener(view -> {
            loadingDialog.setMsg("正在设置...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd(curType == 0 ? "SET APP.BMODE=0\r\n" : "SET AMD=0\r\n");
        });
        binding.rb2.setOnClickListener(view -> {
            loadingDialog.setMsg("正在设置...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd(curType == 0 ? "SET APP.BMODE=1\r\n" : "SET AMD=1\r\n");
        });
        binding.rb3.setOnClickListener(view -> {
            loadingDialog.setMsg("正在设置...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd(curType == 0 ? "SET APP.BMODE=2\r\n" : "SET AMD=2\r\n");
        });

        binding.rbLeft.setOnClickListener(view -> {
            loadingDialog.setMsg("正在设置...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd(curType == 0 ? "SET APP.ENGINE=1\r\n" : "SET AEG=1\r\n");
        });
        binding.rbRight.setOnClickListener(view -> {
            loadingDialog.setMsg("正在设置...");
            loadingDialog.show();
            GateBleManager.getInstance().extractCmd(curType == 0 ? "SET APP.ENGINE=0\r\n" : "SET AEG=0\r\n");
        });

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The screen cannot work without a device, so a missing "device" extra closes it at once.
        bleDevice = getIntent().getParcelableExtra("device");  //传过来的蓝牙
        if (bleDevice == null) {
            finish();
            return;
        }

        im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        loadingDialog = new CustomDialog(this);

        chooseGateTypeDialog = new ChooseGateTypeDialog(this);
        chooseGateTypeDialog.setConfirmCallback(gateType -> {
            // A gate type of -1 from the dialog closes the screen. Any other value sets up the
            // screen for that type and starts connecting.
            if (gateType == -1) {
                finish();
            } else {
                curType = gateType;
                //根据类型初始化
                gateConfig = new GateConfig();
                gateConfig.initParamsList(curType);
                // The spinner listener is attached only once curType is known, because it reads
                // configFiles and paramsAdapter.
                setSpinnerListener(); //设置杆长监听器

                configFiles = curType == 0 ? CONFIG_FILES_ST : CONFIG_FILES_HK;
                paramsAdapter = new ParamsAdapter(this, changedParamsMap, currentParamsMap);
                binding.paramsList.setAdapter(paramsAdapter);

                //连接蓝牙
                GateBleManager.getInstance().init(bleDevice, curType);
                GateBleManager.getInstance().setEventCallback(eventCallback);
                GateBleManager.getInstance().connect();
                loadingDialog.show();
                loadingDialog.setMsg("蓝牙连接中...");
            }
        });
        chooseGateTypeDialog.show();
    }

    /**
     * When a preset is picked, the pending map is rebuilt as the difference between that preset
     * and the reported values.
     */
    private void setSpinnerListener() {
        binding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                changedParamsMap.clear();
                if (position > 0) {
                    String content = FileUtils.getAssetsFile(GateConfigActivity.this, configFiles[position - 1]);
                    CaseInsensitiveHashMap<String, String> modelParamsMap = JSON.parseObject(content, CaseInsensitiveHashMap.class);
                    for (Map.Entry<String, String> entry : modelParamsMap.entrySet()) {
                        // A key is queued when its reported value differs, or when it is
                        // unreported and the preset gives a value. For example, reported X=5 with
                        // preset X=5 is skipped, while preset X=6 queues X=6.
                        if (currentParamsMap.get(entry.getKey()) != null &&
                                !currentParamsMap.get(entry.getKey()).equals(entry.getValue())) {
                            changedParamsMap.put(entry.getKey(), entry.getValue());
                        }else if(currentParamsMap.get(entry.getKey()) ==null && entry.getValue() !=null) {
                            changedParamsMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                // Also runs for position 0, so choosing no preset clears the grid's pending marks.
                paramsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sends at most the first entry in iteration order, keeping only one SET outstanding. Does
     * nothing when the map is empty. mHandler removes echoed keys and calls this again.
     */
    private void setConfig() { //发送set命令
        Iterator<Map.Entry<String, String>> iterator = changedParamsMap.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            GateBleManager.getInstance().extractCmd("SET " + entry.getKey() + "=" + entry.getValue() + "\r\n");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.model, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The model item toggles the console and returns true. The update item opens
        // GateUpgradeActivity with curType and then falls through to super.
        if (item.getItemId() == R.id.model) {
            if (curModel == Model.NORMAL) {
                curModel = Model.SPECIAL;
                item.setIcon(R.drawable.ic_baseline_settings_24);
                binding.cmdView.setVisibility(View.VISIBLE);
            } else {
                curModel = Model.NORMAL;
                item.setIcon(R.drawable.ic_baseline_edit_24);
                binding.cmdView.setVisibility(View.INVISIBLE);
            }
            im.hideSoftInputFromWindow(binding.btnQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        } else if (item.getItemId() == R.id.update) {
            Intent intent = new Intent(this, GateUpgradeActivity.class);
            intent.putExtra("curType", curType);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels both dialogs, disposes the config and the shared GateBleManager, and drops
        // queued messages, including a delayed MSG_RESET, so no handler case runs against a
        // destroyed screen.
        super.onDestroy();
        if (chooseGateTypeDialog != null) {
            chooseGateTypeDialog.cancel();
        }

        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        if (gateConfig != null) {
            gateConfig.dispose();
        }
        gateConfig = null;
        GateBleManager.getInstance().dispose();
        mHandler.removeCallbacksAndMessages(null);
    }
}
