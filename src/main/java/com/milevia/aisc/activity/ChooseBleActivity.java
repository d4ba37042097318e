/*
 * Lets the user pick and connect one BLE reader from a list that is saved between launches as a
 * JSON string in the file readerble.obj. initData loads that list, registers a Bluetooth state
 * receiver and three result launchers, then asks for the Bluetooth permissions. Once permission is
 * granted and Bluetooth is on, initBleManager sets the scan rule and starts connecting to the
 * first saved entry. Every connection reports to the shared bleGattCallback, which sets each
 * device's connect state (0, 1, 2) for BleListAdapter to draw and saves the list after each
 * success. connectingBleDevice and connectedBleDevice track the pending link and the live link,
 * and the click handlers, receiver, onResume and onDestroy all read them.
 */
package com.milevia.aisc.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.databinding.ActivityChoosebleBinding;
import com.milevia.aisc.dialogs.ChooseDialog;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.FileUtils;
import com.milevia.aisc.utils.LogUtils;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.module.scan.ScanActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 选择蓝牙连接界面：扫描的蓝牙列表 */
public class ChooseBleActivity extends BaseActivity {

  /**
   * Log tag passed to LogUtils in this activity.
   */
  private static final String TAG = "BleChooseActivity";

  /**
   * Key under which FileUtils stores the list as a JSON array string; initData reads it back, and
   * each successful connection or deletion rewrites it.
   */
  private static final String READER_BLE_FILE_NAME = "readerble.obj";

  /**
   * Backs the adapter and the saved file; entries are matched by MAC, and onConnectSuccess swaps
   * in the callback's own object so its state is what gets drawn.
   */
  private List<BleDevice> readerBleList;
  /**
   * Device whose link last succeeded; it is cleared on disconnect, when Bluetooth turns off, on
   * deletion, and by either button of the failure dialog.
   */
  private BleDevice connectedBleDevice;
  /**
   * Device of the latest connect request; connectBle and item clicks cancel it before starting
   * another, and the receiver reconnects it when Bluetooth comes back on.
   */
  private BleDevice connectingBleDevice;
  private String url;
  /**
   * Set in onStop and cleared in onResume; it keeps the failure dialog from opening while the
   * activity is stopped.
   */
  private boolean isActivityStop;
  /**
   * Guards initBleManager, which both the permission launcher and the enable-Bluetooth launcher
   * can reach.
   */
  private boolean isInitBleManager;
  /**
   * MAC text from the last QR scan; startScanBle compares advertised MACs against it and does
   * nothing while it is empty.
   */
  private String bleMac;
  private ActivityChoosebleBinding binding;
  private TextView tv_back;
  private BleListAdapter bleListAdapter;
  private ActivityResultLauncher<Intent> sacnQrcodeLauncher;
  private ActivityResultLauncher<String[]> requestPermissionLauncher;
  private ActivityResultLauncher<Intent> bleLaunch;
  /**
   * Created on the first reported failure and then reused; only its message changes.
   */
  private ChooseDialog dialog;

  @Override
  public View getRootView() {
    binding = ActivityChoosebleBinding.inflate(getLayoutInflater());
    return binding.getRoot();
  }

  @Override
  public void initView() {
    getWindow().setStatusBarColor(Color.BLACK);
    findViewById(R.id.base_toolbar).setBackgroundColor(Color.BLACK);
    tv_back = findViewById(R.id.tv_back);
    tv_back.setVisibility(View.VISIBLE);
    setTvTitle(getResources().getString(R.string.ble_connect));
  }

  @Override
  public void initAction() {
    tv_back.setOnClickListener(view -> finish());
    // The connected device is attached only when the manager still reports it connected, so the
    // debug screen gets either a live link or just the url.
    binding.btnDebug.setOnClickListener(view -> {
      Intent intent = new Intent(ChooseBleActivity.this, NBDebugActivity.class);
      intent.putExtra("url", url);
      if (connectedBleDevice != null && BleManager.getInstance().isConnected(connectedBleDevice)) {
        intent.putExtra("bledevice", connectedBleDevice);
      }
      startActivity(intent);
    });
    // 点击 item 事件
    binding.bleListview.setOnItemClickListener((adapterView, view, i, l) -> {
      // 如果点击的设备已经是连接状态，则直接断开连接
      if (readerBleList.get(i).getConnectState() == 2) {
        BleManager.getInstance().disconnect(readerBleList.get(i));
      } else { // 否则进行连接
        // Any earlier pending attempt is dropped first. Removing its callback keeps a late failure
        // of that attempt from resetting state or opening the dialog, and the redraw clears its
        // spinner. Clicking the device that is already connecting cancels it and restarts it.
        if (connectingBleDevice != null) {
          // 先停掉之前进行的连接
          connectingBleDevice.setConnectState(0); // 改为未连接状态
          BleManager.getInstance().removeConnectGattCallback(connectingBleDevice); // 取消回调，不监听它了
          BleManager.getInstance().disconnect(connectingBleDevice); // 断开它
          bleListAdapter.notifyDataSetChanged();
        }

        // State 1 is set before connect so the spinner appears on the redraw that onStartConnect
        // requests.
        connectingBleDevice = readerBleList.get(i);
        connectingBleDevice.setConnectState(1); // 改为正在进行连接的状态
        BleManager.getInstance().connect(connectingBleDevice, bleGattCallback);
      }
    });
    // item 长按事件
    binding.bleListview.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> contextMenu.add(0, 0, 0, "删除"));
  }

  @SuppressLint("MissingPermission")
  @Override
  public void initData(Bundle savedInstanceState) {
    // url is only passed through to NBDebugActivity.
    if (getIntent() != null && getIntent().hasExtra("url")) {
      url = getIntent().getStringExtra("url");
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // The receiver is registered before the BLE support check, so the unregister in onDestroy
    // matches it even when the activity finishes early.
    ContextCompat.registerReceiver(ChooseBleActivity.this, bleReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

    // 初始化ble
    BleManager.getInstance().init(App.getApp());

    // Without BLE the activity closes here: no launcher is registered, no list is loaded and no
    // permission is requested.
    if (!BleManager.getInstance().isSupportBle()) {
      Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.device_not_support_ble), Toast.LENGTH_SHORT).show();
      ChooseBleActivity.this.finish();
      return;
    }

    // 注册蓝牙开启的launcher
    bleLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      // Runs after the system enable-Bluetooth dialog. It checks the adapter state rather than the
      // result code, so Bluetooth that was turned on by other means also counts.
      if (BleManager.getInstance().isBlueEnable()) {//蓝牙开启成功
        initBleManager();
        startScanBle();
      } else {    //蓝牙开启失败：取消权限、或者拒绝开启蓝牙
        Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.no_ble_permission), Toast.LENGTH_SHORT).show();
        ChooseBleActivity.this.finish();
      }
    });

    // 注册申请权限的launcher
    requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
      // The map holds one entry per requested permission, so two entries mean the API 31+ request
      // from requestPermission; in that case only BLUETOOTH_SCAN is checked.
      if (result.size() > 1) {//安卓12 蓝牙权限需要2个（如果有新的权限需求需要更改这里
        if (!result.get(Manifest.permission.BLUETOOTH_SCAN)) {
          ToastUtil.show(this, getResources().getString(R.string.no_ble_permission));
          ChooseBleActivity.this.finish();
        } else {
          if (!BleManager.getInstance().isBlueEnable()) {//是否开启蓝牙
            // When Bluetooth is off, the enable request goes through bleLaunch, whose callback
            // then runs the same init and scan.
            bleLaunch.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
          } else {
            initBleManager();
            startScanBle();
          }
        }
      } else { //安卓12以下 蓝牙权限需要1个（如果有新的权限需求需要更改这里
        // Below API 31 the single entry is ACCESS_FINE_LOCATION.
        if (!result.get(Manifest.permission.ACCESS_FINE_LOCATION)) {
          ToastUtil.show(this, getResources().getString(R.string.no_ble_permission));
          ChooseBleActivity.this.finish();
        } else {
          if (!BleManager.getInstance().isBlueEnable()) {//是否开启蓝牙
            bleLaunch.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
          } else {
            initBleManager();
            startScanBle();
          }
        }
      }
    });

    // 注册Ble扫描二维码的launcher
    sacnQrcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      if (result != null) {
        if (result.getResultCode() == RESULT_OK) {
          // The scan screen returns the code text in the scanResult extra; a cancelled scan or a
          // missing extra is ignored without any message.
          if (result.getData() != null && result.getData().hasExtra("scanResult")) {
            bleMac = result.getData().getStringExtra("scanResult");
            LogUtils.d(TAG, "scan mac result -->> " + bleMac);
            try {
              // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
              // lands in the catch below and runs the permission request again.
              String newMac = CommonUtil.getBleMac(bleMac); // 进行一次转换
              BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(newMac); // 创建蓝牙设备
              // The device is built directly from the address with no scan record, so it is
              // connected without being found by a scan; connectBle adds it to the list.
              BleDevice device = new BleDevice(remoteDevice, 0, null, 0);
              device.setName("READER");
              device.setMac(newMac);
              connectBle(device);
            } catch (Exception e) {
              e.printStackTrace();
              // 重新请求权限
              requestPermission();
            }
          }
        }
      }
    });

    // Entries loaded from the file start in state 0 whatever state was saved with them.
    readerBleList = new ArrayList<>(); // 初始化 readerBleList
    // 判断是否已保存了，如果已保存，则复制到本地缓存集合中
    List<BleDevice> bleDeviceList = parseJsonStrToList((String) FileUtils.getObj(READER_BLE_FILE_NAME));
    if (bleDeviceList.size() > 0) {
      for (BleDevice item : bleDeviceList) {
        item.setConnectState(0); // 未连接的状态
        readerBleList.add(item);
      }
    }
    bleListAdapter = new BleListAdapter();
    binding.bleListview.setAdapter(bleListAdapter);

    // Everything that uses the radio waits for the result of this permission request.
    requestPermission();
  }

  /**
   * 申请权限
   */
  private void requestPermission() {
    // API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier versions need fine
    // location. The permission callback branches on the number of entries, so adding a permission
    // here means changing that check too.
    List<String> permissions = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 31) {
      permissions.add(Manifest.permission.BLUETOOTH_SCAN);
      permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    } else {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    requestPermissionLauncher.launch(permissions.toArray(new String[permissions.size()]));
  }

  /**
   * Draws one row per readerBleList entry and maps each device's connect state to an icon.
   */
  private class BleListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return readerBleList == null ? 0 : readerBleList.size();
    }

    @Override
    public Object getItem(int position) {
      return readerBleList == null ? null : readerBleList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so ids shift whenever a row is removed.
      return position;
    }

    @SuppressLint("MissingPermission")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Rows are recycled: a view is inflated only when none is passed in, and the holder caches
      // its child views in the view's tag.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(ChooseBleActivity.this).inflate(R.layout.adapter_choose_ble, null);
        holder.tv_name = convertView.findViewById(R.id.tv_name);
        holder.tv_mac = convertView.findViewById(R.id.tv_mac);
        holder.iv_ble_state = convertView.findViewById(R.id.iv_ble_state);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      try {
        holder.tv_name.setText(readerBleList.get(position).getName());
        // Colons are removed for display, for example AA:BB:CC:DD:EE:FF is shown as
        // MAC:AABBCCDDEEFF.
        holder.tv_mac.setText("MAC:" + readerBleList.get(position).getMac().replace(":", ""));
        // 连接状态的动画
        switch (readerBleList.get(position).getConnectState()) {
          // A recycled row may still carry another device's spinner, so states 0 and 2 cancel and
          // clear any animation; an unknown state is drawn like 0.
          case 0:
          default:
            holder.iv_ble_state.setImageResource(R.drawable.ic_unchecked);
            if (holder.iv_ble_state.getAnimation() != null) {
              holder.iv_ble_state.getAnimation().cancel();
            }
            holder.iv_ble_state.clearAnimation();
            break;

          // State 1 builds a new rotation on every bind: one full turn around the view's centre
          // (pivot 0.5, 0.5 of its own size) every 800 ms, linear and endless.
          case 1: { // 连接中，动画0.8秒转一圈
            RotateAnimation animation =
                new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f); // RELATIVE_TO_SELF标识的是相对于自己的  
            animation.setDuration(800); // 设置动画持续时间
            animation.setInterpolator(new LinearInterpolator()); // 动画的持续变化，此动画为线性变化 
            animation.setRepeatCount(Animation.INFINITE); // 设置为无限循环
            holder.iv_ble_state.setAnimation(animation);
            holder.iv_ble_state.setImageResource(R.drawable.ic_connecting);
            animation.start();
          }
          break;

          case 2:
            holder.iv_ble_state.setImageResource(R.drawable.ic_checked);
            if (holder.iv_ble_state.getAnimation() != null) {
              holder.iv_ble_state.getAnimation().cancel();
            }
            holder.iv_ble_state.clearAnimation();
            break;
        }
      } catch (Exception e) {
        // An error while binding one row is logged, and the row is returned as it stands.
        e.printStackTrace();
      }

      return convertView;
    }

    class ViewHolder {
      TextView tv_name; // 名称
      TextView tv_mac; // 蓝牙mac地址
      ImageView iv_ble_state; // 状态
    }
  }

  @SuppressLint("MissingPermission")
  private void initBleManager() {
    // 如果初始了，就不再初始化
    if (isInitBleManager) {
      return;
    }

    // 初始化 BleManager
    BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
        .setDeviceName(true, "READER")
        .setAutoConnect(false)
        .setScanTimeOut(60000)
        .build();
    // The rule limits scans to devices named READER, ends a scan after 60000 ms (one minute) and
    // leaves auto-connect off; isInitBleManager makes sure it is set only once.
    BleManager.getInstance().initScanRule(scanRuleConfig);

    // 优先连接上一次连接的蓝牙设备
    if (readerBleList != null && readerBleList.size() > 0) {
      // Index 0 of the list is tried first. Its state is set to 1 only when Bluetooth is on;
      // otherwise it keeps its loaded state.
      connectingBleDevice = readerBleList.get(0);
      if (BleManager.getInstance().isBlueEnable()) {
        connectingBleDevice.setConnectState(1); // 连接中
        BleManager.getInstance().connect(connectingBleDevice, bleGattCallback); // 连接
      }
    } else {
      // An empty list shows the empty hint, and onStartConnect hides it again.
      binding.tvEmpty.setVisibility(View.VISIBLE);
    }

    // Set even when no connection was started, so a later call neither resets the rule nor retries
    // the first entry.
    isInitBleManager = true;
  }

  // 蓝牙连接回调
  private final BleGattCallback bleGattCallback = new BleGattCallback() {
    @Override // 开始连接
    public void onStartConnect() {
      // Hides the empty hint and redraws, so the state 1 set before connect appears as a spinner.
      binding.tvEmpty.setVisibility(View.GONE);
      bleListAdapter.notifyDataSetChanged();
    }

    @Override // 连接异常
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
      try {
        // State and redraw change for any failed device, even one that is no longer current; only
        // the dialog is limited by the checks below.
        bleDevice.setConnectState(0); // 改为非连接状态
        bleListAdapter.notifyDataSetChanged();
        // Activity 在停止的状态下，就不弹提示框提示连接异常
        if (isActivityStop) {
          return;
        }

        // 如果是这里未连接上或连接的不是这个回调中的蓝牙设备，则不弹提示框
        if (connectingBleDevice == null || !connectingBleDevice.getMac().equals(bleDevice.getMac())) {
          return;
        }

        // The listeners are bound once. onConfirm retries whatever connectingBleDevice holds at
        // the moment of the click, which is not necessarily the device named in the message.
        if (dialog == null) {
          dialog = new ChooseDialog(ChooseBleActivity.this); // 给出一个提示框给消费者
          dialog.setOnBtnClickListener(new ChooseDialog.OnBtnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onConfirm() {
              connectedBleDevice = null;
              if (BleManager.getInstance().isBlueEnable()) {//是否开启蓝牙
                connectingBleDevice.setConnectState(1); // 连接中
                BleManager.getInstance().connect(connectingBleDevice, bleGattCallback); // 连接
              }
            }

            @Override
            public void onCancel() {
              connectedBleDevice = null;
            }
          });
        }

        // 设置提示文本
        String msg = getResources().getString(R.string.reader_connect_failure_tips) + "\nMac=" + bleDevice.getMac() + "; code=" + exception.getCode() + "; msg=" + exception.getDescription();
        // The message joins the localized tip with the MAC and the library's error code and
        // description.
        dialog.setMsg(msg);
        dialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override // 连接成功
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
      // The callback's object gets state 2 and then replaces the list entry with the same MAC
      // (ignoring case), so the adapter draws the object that holds this state.
      bleDevice.setConnectState(2); // 已连接
      // 断开旧的蓝牙连接
      if (connectedBleDevice != null && !connectedBleDevice.getMac().equals(bleDevice.getMac())) {
        // Only one link is kept: an older live device with a different MAC is disconnected here.
        BleManager.getInstance().disconnect(connectedBleDevice);
      }

      // 用已连接的设备替换列表中同 mac 的设备
      for (int x = 0; x < readerBleList.size(); x++) {
        if (readerBleList.get(x).getMac().equalsIgnoreCase(bleDevice.getMac())) {
          readerBleList.remove(x);
          readerBleList.add(x, bleDevice);
          break;
        }
      }

      connectedBleDevice = bleDevice;
      // The list is saved after every success, so the entries and order on disk follow the latest
      // connection.
      bleListAdapter.notifyDataSetChanged();
      // 本地保存
      FileUtils.saveObj(parseListToJsonStr(readerBleList), READER_BLE_FILE_NAME);
    }

    @Override // 断开连接
    public void onDisConnected(boolean b, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int i) {
      // connectedBleDevice is cleared only when the MACs match, so a pending device dropping does
      // not erase the live one.
      bleDevice.setConnectState(0); // 未连接
      bleListAdapter.notifyDataSetChanged();
      // 如果是连接上的设备，则设置为 null
      if (connectedBleDevice != null && bleDevice.getMac().equals(connectedBleDevice.getMac())) {
        connectedBleDevice = null;
      }
    }
  };

  @SuppressLint("MissingPermission")
  private void startScanBle() {
    // Scanning runs only when bleMac holds a QR MAC; otherwise this returns at once.
    if (TextUtils.isEmpty(bleMac)) {
      return;
    }

    BleManager.getInstance()
        .scan(new BleScanCallback() {
          @Override
          public void onScanStarted(boolean b) {
          }

          @Override
          public void onScanning(BleDevice bleDevice) {
            // The name is read from six bytes at offset 5 of the raw advertisement and the MAC
            // from six bytes at offset 12, instead of from getName or getMac.
            byte[] scanRecord = bleDevice.getScanRecord();
            byte[] name = new byte[6];
            System.arraycopy(scanRecord, 5, name, 0, 6);
            String bleName = new String(name);
            LogUtils.d(TAG, "onScanning -->> " + bleDevice.getName());
            // 前缀为 READER 类型的设备
            if (bleName.startsWith("READER")) {
              // 如果 bleDevice 已连接中，则不进行处理
              if (BleManager.getInstance().isConnected(bleDevice)) {
                return;
              }

              byte[] readerbleMac = new byte[6];
              System.arraycopy(scanRecord, 12, readerbleMac, 0, 6);
              LogUtils.d(TAG, "readermac=" + HexUtil.formatHexString(readerbleMac) + " // readerBleMac=" + bleMac);
              // 判断是否扫出二维码中蓝牙 mac 的蓝牙
              if (bleMac.equalsIgnoreCase(HexUtil.formatHexString(readerbleMac))) {
                BleManager.getInstance().cancelScan(); // 停止扫描
                connectBle(bleDevice);
              }
            }
          }

          @Override
          public void onScanFinished(List<BleDevice> list) {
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
    int id = item.getItemId();

    // The scan menu item asks for the camera through XXPermissions before opening ScanActivity,
    // and the result comes back in sacnQrcodeLauncher.
    if (id == R.id.scan_code) {
      XXPermissions.with(ChooseBleActivity.this).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
        @Override
        public void onGranted(List<String> permissions, boolean all) {
          sacnQrcodeLauncher.launch(new Intent(ChooseBleActivity.this, ScanActivity.class));
        }

        @Override
        public void onDenied(List<String> permissions, boolean never) {
          ToastUtil.show(ChooseBleActivity.this, getResources().getString(R.string.no_camera_permission));
        }
      });
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @SuppressLint("MissingPermission")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Id 0 is the delete entry that the long-press context menu listener in initAction adds.
    if (id == 0) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      BleDevice bleDevice = readerBleList.get(info.position);
      // The row is removed before any disconnect, so a later disconnect callback for it only
      // updates an object that is no longer in the list.
      readerBleList.remove(info.position);
      // 删除已连接的蓝牙设备
      if (BleManager.getInstance().isConnected(bleDevice)) {
        BleManager.getInstance().disconnect(bleDevice);
        connectedBleDevice = null;
      } else { // 删除未连接的设备
        bleListAdapter.notifyDataSetChanged();
      }

      // Both references are cleared by MAC, so no reconnect from onResume, the receiver or the
      // dialog can target a deleted device.
      if (connectedBleDevice != null && connectedBleDevice.getMac().equals(bleDevice.getMac())) {
        connectedBleDevice = null;
      }

      if (connectingBleDevice != null && connectingBleDevice.getMac().equals(bleDevice.getMac())) {
        connectingBleDevice = null;
      }

      // 如果刚好删除到一个不剩，则显示提示文本
      if (readerBleList.size() == 0) {
        binding.tvEmpty.setVisibility(View.VISIBLE);
      }

      // 本地保存
      FileUtils.saveObj(parseListToJsonStr(readerBleList), READER_BLE_FILE_NAME);
    }

    // The super call runs even after the delete has been handled.
    return super.onContextItemSelected(item);
  }

  /**
   * Serializes each device through its own toJson into one JSON array string; any failure returns
   * null rather than a partial array.
   */
  private String parseListToJsonStr(List<BleDevice> list) {
    try {
      JSONArray jsonArray = new JSONArray();
      for (BleDevice item : list) {
        jsonArray.put(new JSONObject(item.toJson()));
      }

      return jsonArray.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Reads back the array written by parseListToJsonStr; null, empty or non-array text gives an
   * empty list, never null.
   */
  private List<BleDevice> parseJsonStrToList(String jsonStr) {
    List<BleDevice> bleDevices = new ArrayList<>();
    try {
      if (!TextUtils.isEmpty(jsonStr)) {
        JSONArray jsonArray = new JSONArray(jsonStr); // 把string转为JSON对象
        if (jsonArray.length() > 0) {
          for (int i = 0; i < jsonArray.length(); i++) {
            // Each entry has its own try, so one bad entry is skipped while the rest still load;
            // an empty or malformed mMac makes getRemoteDevice throw and drops only that entry.
            try { // 遍历拿出其中的每一个value对象，再获取里面的mac等信息。
              JSONObject object = jsonArray.getJSONObject(i);
              if (object != null) {
                String mac = object.optString("mMac", "");
                String name = object.optString("mName", "READER");
                int rssi = object.optInt("mRssi", 0);
                int connectState = object.optInt("connectState", 0);
                BluetoothDevice remoteDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
                BleDevice bleDevice = new BleDevice(remoteDevice, rssi, null, 0);

                bleDevice.setMac(mac);
                bleDevice.setName(name);
                bleDevice.setRssi(rssi);
                bleDevice.setConnectState(connectState);
                bleDevices.add(bleDevice);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bleDevices;
  }

  @SuppressLint("MissingPermission")
  private void connectBle(BleDevice bleDevice) {
    // 已有同 mac 的设备则移到末尾，否则从头部增加
    boolean add = false;
    // The break right after remove stops the for-each loop before its iterator sees the changed
    // list. For example, with [A, B, C], scanning B gives [A, C, B], while a new D gives [D, A, B,
    // C].
    for (BleDevice item : readerBleList) {
      if (item.getMac().equals(bleDevice.getMac())) {
        readerBleList.remove(item);
        readerBleList.add(bleDevice);
        add = true;
        break;
      }
    }

    if (!add) { // 如果没重新加的情况下，则从头部增加
      readerBleList.add(0, bleDevice);
    }

    // 先停掉之前进行的连接
    if (connectingBleDevice != null) {
      // A pending attempt, including one on the same MAC, is cancelled and silenced before the new
      // one starts.
      connectingBleDevice.setConnectState(0); // 未连接
      BleManager.getInstance().removeConnectGattCallback(connectingBleDevice); // 取消监听
      BleManager.getInstance().disconnect(connectingBleDevice); // 断开连接
      bleListAdapter.notifyDataSetChanged();
    }

    // 再进行连接
    bleDevice.setConnectState(1); // 改为正在进行连接的状态
    // The new device becomes the one the receiver, the dialog and onDestroy act on.
    connectingBleDevice = bleDevice;
    BleManager.getInstance().connect(connectingBleDevice, bleGattCallback);
  }

  // 蓝牙的监听广播
  private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // A missing state extra reads as 0, which matches neither branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        if (state == BluetoothAdapter.STATE_ON) { // 开启
          // 距上一次开启超过1秒才进行重连操作
          if (connectingBleDevice != null && System.currentTimeMillis() - bleOnTime > 1000) {
            connectingBleDevice.setConnectState(1); // 改为正在进行连接的状态
            BleManager.getInstance().connect(connectingBleDevice, bleGattCallback); // 连接蓝牙
          }
          // The time is stored even when the reconnect was skipped, so events arriving 500 ms
          // apart keep suppressing each other. The first event compares against 0 and always
          // passes.
          bleOnTime = System.currentTimeMillis(); // 记下开的时间
        } else if (state == BluetoothAdapter.STATE_OFF) { // 关闭
          // The same one-second window applies to off events. When it passes, both tracked devices
          // drop to state 0, but only connectedBleDevice is cleared, so connectingBleDevice stays
          // for the reconnect on STATE_ON.
          if (System.currentTimeMillis() - bleOffTime > 1000) {
            if (connectingBleDevice != null) {
              connectingBleDevice.setConnectState(0); // 未连接
            }

            if (connectedBleDevice != null) {
              connectedBleDevice.setConnectState(0); // 未连接
            }

            connectedBleDevice = null;

            // The null check covers an off event that arrives before initData has created the
            // adapter.
            if (bleListAdapter != null) {
              bleListAdapter.notifyDataSetChanged();
            }
          }
          bleOffTime = System.currentTimeMillis(); // 记下关的时间
        }
      }
    }
  };

  /**
   * Times in ms of the last STATE_ON and STATE_OFF events, used only by the receiver's one-second
   * window.
   */
  private long bleOnTime;
  private long bleOffTime;

  @Override
  protected void onResume() {
    super.onResume();
    isActivityStop = false;

    // Only the last live device is reconnected on return; a device the manager still reports as
    // connected but whose state is not 2 is reconnected as well.
    if (connectedBleDevice != null) {
      // 返回时，判断有没有断开连接，无连接则重新连接
      if (BleManager.getInstance().isConnected(connectedBleDevice)) {
        if (connectedBleDevice.getConnectState() != 2) {
          connectedBleDevice.setConnectState(1); // 改为正在进行连接的状态
          BleManager.getInstance().connect(connectedBleDevice, bleGattCallback); // 连接蓝牙
        }
      } else {
        connectedBleDevice.setConnectState(1); // 改为正在进行连接的状态
        BleManager.getInstance().connect(connectedBleDevice, bleGattCallback); // 连接蓝牙
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // onConnectFail reads this flag to skip the dialog while the activity is stopped.
    isActivityStop = true;
  }

  @SuppressLint("MissingPermission")
  @Override
  protected void onDestroy() { // 断开蓝牙连接并释放相关资源
    super.onDestroy();
    // Both tracked devices are disconnected before the manager is destroyed; after that the dialog
    // is cancelled and the receiver registered in initData is released.
    if (connectingBleDevice != null) {
      BleManager.getInstance().disconnect(connectingBleDevice);
    }

    if (connectedBleDevice != null) {
      BleManager.getInstance().disconnect(connectedBleDevice);
    }

    BleManager.getInstance().destroy();

    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }

    unregisterReceiver(bleReceiver);
  }

}
