/*
 * Lets the user pick a gate device over Bluetooth Low Energy and hand it to GateConfigActivity
 * under the "device" extra, either from a name-filtered scan list or from a scanned QR code.
 * initData registers the result launchers and then calls checkPermission, whose callback sets
 * hasPermission and continues to onPermissionGrantedResult. That method either asks the system to
 * turn Bluetooth on or goes straight to startScan. Pull-to-refresh and the adapter-on broadcast
 * both re-enter this chain. The scan callbacks fill bleList, which BleListAdapter reads directly,
 * so every list change is followed by notifyDataSetChanged.
 */
package com.milevia.aisc.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.databinding.ActivityChooseGateBleBinding;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.module.scan.ScanActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseGTBleActivity extends BaseActivity {
    /**
     * Created in getRootView and used later for the list view and the empty placeholder, so
     * getRootView must run before initData.
     */
    private ActivityChooseGateBleBinding binding;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Opens the QR scan screen; its result is parsed into a MAC address and a device in initData.
     */
    private ActivityResultLauncher<Intent> sacnQrcodeLauncher;
    /**
     * Launches the system enable-Bluetooth request; the callback checks the adapter's real state
     * rather than the result code.
     */
    private ActivityResultLauncher<Intent> bleLaunch;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private BleListAdapter bleListAdapter;
    private List<BleDevice> bleList;
    private TextView tv_back;
    /**
     * Written only by the permission callback, then read by the adapter-on receiver and by
     * onDestroy.
     */
    private boolean hasPermission;
    /**
     * Keeps initBleScanRule to one call per activity instance.
     */
    private boolean isInitScanRule;


    @Override
    public View getRootView() {
        binding = ActivityChooseGateBleBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        // tv_back and refreshLayout are looked up by id rather than through binding, and
        // initAction depends on both being set here first.
        tv_back = findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        setTvTitle(getResources().getString(R.string.ble_connect));
    }

    @Override
    public void initAction() {
        tv_back.setOnClickListener(view -> finish());
        // A refresh goes through checkPermission, so permissions are asked for again before every
        // rescan.
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(true);
            checkPermission();
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        BleManager.getInstance().init(App.getApp());
        // Returning here means no launcher is registered and no permission is requested.
        if (!BleManager.getInstance().isSupportBle()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.device_not_support_ble), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Starts empty with the placeholder shown; the first scanned device hides it, and each new
        // scan shows it again when it clears the list.
        bleList = new ArrayList<>();
        bleListAdapter = new BleListAdapter();
        binding.bleListview.setAdapter(bleListAdapter);
        binding.tvEmpty.setVisibility(View.VISIBLE);
        sacnQrcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled scan, a failed scan or a missing result Intent is ignored silently.
            if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null)
                return;
            if (result.getData().hasExtra("scanResult")) {
                String content = result.getData().getStringExtra("scanResult");
                try {
                    String mac = CommonUtil.getBleMac(content);
                    // getRemoteDevice throws IllegalArgumentException for a malformed address, and
                    // the catch below turns that into a toast.
                    BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
                    // Wraps the device with zero signal values and no scan record, because it came
                    // from the code rather than from a scan.
                    BleDevice scanResult = new BleDevice(device, 0, null, 0);
                    // Uses the same name that the scan rule filters on.
                    scanResult.setName("LFGATE");
                    scanResult.setMac(mac);
                    // Any running scan is stopped before leaving for the configuration screen.
                    BleManager.getInstance().cancelScan();
                    Intent intent = new Intent(this, GateConfigActivity.class);
                    intent.putExtra("device", scanResult);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(this, "连接失败，请重试");
                }
            }
        });
        bleLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // If the user declines, the adapter stays off and the screen closes.
            if (BleManager.getInstance().isBlueEnable())
                startScan();
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_ble_permission), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> {
                    // More than one entry means the Android 12+ pair was requested, and only
                    // BLUETOOTH_SCAN decides the outcome. For example, {BLUETOOTH_SCAN=true,
                    // BLUETOOTH_CONNECT=false} gives hasPermission true. An empty map falls to the
                    // else branch, where get returns null and the flag becomes false.
                    if (grantResults.size() > 1) {
                        if (Boolean.TRUE.equals(grantResults.get(permission.BLUETOOTH_SCAN))) {
                            hasPermission = true;
                        } else {
                            hasPermission = false;
                        }
                    } else {
                        if (Boolean.TRUE.equals(grantResults.get(permission.ACCESS_FINE_LOCATION))) {
                            hasPermission = true;
                        } else {
                            hasPermission = false;
                        }
                    }
                    onPermissionGrantedResult();
                });
        // Runs only after all three launchers are registered, since the permission callback may
        // use bleLaunch.
        checkPermission();
    }


    /**
     * Has three outcomes: request that Bluetooth be enabled, scan now, or show a toast and close.
     */
    private void onPermissionGrantedResult() {
        if (hasPermission) {
            if (!BleManager.getInstance().isBlueEnable()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                bleLaunch.launch(enableBtIntent);
            } else {
                startScan();
            }
        } else {
            ToastUtil.show(ChooseGTBleActivity.this, "蓝牙权限受限");
            // Stops the spinner here because no scan will run to stop it in onScanFinished.
            refreshLayout.setRefreshing(false);
            finish();
        }
    }

    private void checkPermission() {
        List<String> permissions = new ArrayList<>();
        // Android 12 (API 31) and later use the Bluetooth runtime permissions, and earlier
        // versions need fine location to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(permission.BLUETOOTH_SCAN);
            permissions.add(permission.BLUETOOTH_CONNECT);
        } else {
            permissions.add(permission.ACCESS_FINE_LOCATION);
        }
        requestPermissionLauncher.launch(permissions.toArray(new String[permissions.size()]));
    }

    private void initBleScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "LFGATE")   // 只扫描指定广播名的设备
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(30000)              // 扫描超时时间
                .build();
        // The rule applies to later scans; after the 30000 ms timeout the scan ends and
        // onScanFinished runs.
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void startScan() {
        if (!isInitScanRule) {
            initBleScanRule();
            isInitScanRule = true;
        }
        // If a scan is already running, pull-to-refresh is disabled and the spinner is left on
        // until that scan's onScanFinished resets both.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            ToastUtil.show(this, "正在扫描");
            refreshLayout.setEnabled(false);
            return;
        }
        BleManager.getInstance().scan(new BleScanCallback() {


            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // This is the only place that re-enables pull-to-refresh after startScan disabled
                // it.
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onScanStarted(boolean success) {
                // Old results are dropped at every start, whatever the success flag says.
                bleList.clear();
                bleListAdapter.notifyDataSetChanged();
                binding.tvEmpty.setVisibility(View.VISIBLE);

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (bleDevice == null) return;
                try {
                    binding.tvEmpty.setVisibility(View.GONE);
                    bleList.add(bleDevice);
                    bleListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The camera permission is requested through XXPermissions first, and the QR screen opens
        // only once it is granted.
        if (item.getItemId() == R.id.scan_code) {
            XXPermissions.with(this)
                    .permission(permission.CAMERA)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            sacnQrcodeLauncher.launch(new Intent(ChooseGTBleActivity.this, ScanActivity.class));
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            ToastUtil.show(ChooseGTBleActivity.this, "相机权限禁用!");
                        }
                    });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reacts only to the adapter reaching STATE_ON. A missing EXTRA_STATE defaults to 0, which
     * does not match, so nothing happens.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (blueState == BluetoothAdapter.STATE_ON) {
                    // Scans at once when permission is already held, and otherwise re-runs the
                    // permission chain, which ends in a scan.
                    if (hasPermission) {
                        startScan();
                    } else {
                        checkPermission();
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered when the screen starts and removed when it stops.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Uses ContextCompat so that the export flag is accepted on every API level.
        ContextCompat.registerReceiver(this, bleReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bleReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelScan is skipped when permission was never granted. destroy releases the manager
        // that initData initialised.
        if (hasPermission)
            BleManager.getInstance().cancelScan();
        BleManager.getInstance().destroy();
    }

    /**
     * Reads the outer bleList directly, so the activity must call notifyDataSetChanged after each
     * change to that list.
     */
    private class BleListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bleList == null ? 0 : bleList.size();
        }

        @Override
        public Object getItem(int position) {
            return bleList == null ? null : bleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply list positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, and the holder is stored as the view's tag for
                // reuse.
                convertView = LayoutInflater.from(ChooseGTBleActivity.this).inflate(R.layout.adapter_choose_gate_ble, null);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.tv_mac = convertView.findViewById(R.id.tv_mac);
                holder.btn_connect = convertView.findViewById(R.id.btn_connect);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.tv_name.setText(bleList.get(position).getName());
                // Colons are stripped from the address, so AA:BB:CC:DD:EE:FF is shown as
                // MAC:AABBCCDDEEFF.
                holder.tv_mac.setText("MAC:" + bleList.get(position).getMac().replace(":", ""));
                // The listener is set again on every bind because recycled rows carry an earlier
                // position. It reads bleList at click time.
                holder.btn_connect.setOnClickListener(view -> {
                    //停止扫描查询蓝牙列表       直接跳转配网
                    BleManager.getInstance().cancelScan();
                    Intent intent = new Intent(ChooseGTBleActivity.this, GateConfigActivity.class);
                    intent.putExtra("device", bleList.get(position));
                    startActivity(intent);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tv_name;
            TextView tv_mac;
            Button btn_connect;

        }
    }
}
