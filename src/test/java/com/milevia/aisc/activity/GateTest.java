/*
 * Exercises the gate screens against a GateDevice reached through Robolectric's shadow Bluetooth.
 * The list and QR scan open GateConfigActivity; once a gate type is picked it connects, queries
 * the gate and fills a parameter grid. From there the tests cover changes being sent and saved,
 * the console, the link surviving failures, and firmware upgrades fetched from the test server.
 * Every screen goes through open(), which records its controller newest first so closeScreens can
 * destroy them in reverse order. Helpers read the screen as a person would: started drains the
 * started-activity queue, row lays out the grid to reach one parameter's field, and console and
 * input read the message list whose last item is the input line.
 */
package com.milevia.aisc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.milevia.aisc.AppTestRunner;
import com.milevia.aisc.Await;
import com.milevia.aisc.Host;
import com.milevia.aisc.R;
import com.milevia.aisc.Screens;
import com.milevia.aisc.bean.CmdLineBean;
import com.milevia.aisc.configs.GateConfig;
import com.milevia.aisc.dialogs.GateUpgradeDialog;
import com.milevia.module.scan.ScanActivity;
import com.milevia.stubs.devices.GateDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The gate jobs, through the screens as the app opens them, against the gate stand-in. */
@RunWith(AppTestRunner.class)
public class GateTest {

    /**
     * Every GateDevice in these tests uses this address. link() relies on it to find the shadow
     * device whose GATT links it reads.
     */
    private static final String MAC = "C4:7F:0E:2A:61:08";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * New controllers go in at index 0, so closeScreens destroys later screens before the screens
     * that opened them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void allowed() {
        // Granted before each test so the screens' checks for Bluetooth scan, Bluetooth connect
        // and camera permission succeed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Takes every screen through the normal pause, stop and destroy so it ends before the
            // next test starts.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and visible, so the screen is on show when the test
        // gets it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, controller);
        return controller;
    }

    /** The next screen the app started, passing over others. */
    private Intent started(Class<?> type) {
        Intent next;
        // getNextStartedActivity removes each intent it returns. Screens passed over are gone for
        // later calls, and the loop throws once the queue is empty without a match.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** GateConfigActivity as the gate list opens it, with its type dialog showing. */
    private GateConfigActivity config(GateDevice gate) {
        // The BleDevice goes in the "device" extra, the same extra the gate list's connect button
        // sets in the first test.
        BleDevice device = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(gate.address), -58, null, 0);
        return open(GateConfigActivity.class, new Intent(app, GateConfigActivity.class).putExtra("device", device)).get();
    }

    /** The gate type picked in the dialog, then the link up and the first query answered. */
    private GateConfigActivity connected(GateDevice gate, int typeButton, String name, String value) {
        GateConfigActivity activity = config(gate);
        // The latest dialog is the type picker the configuration screen shows on opening. Picking
        // a type and confirming starts the connection.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(typeButton).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        // shown gives null while the grid is empty, and value.equals(null) is false, so the wait
        // lasts until the first query's answer has filled the named row.
        Await.until(() -> value.equals(shown(activity, name)));
        return activity;
    }

    /** A list laid out as the next frame would draw it. */
    private static RecyclerView laidOut(Activity activity, int id) {
        // Measuring and laying out at the list's current size makes it bind holders for the rows
        // now in view, without waiting for a drawn frame.
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /** The value field of a parameter's row in the grid. */
    private static EditText row(GateConfigActivity activity, String name) {
        for (int i = 0; i < GateConfig.gateParamsList.size(); i++) {
            // Names match regardless of case. The row index is taken from
            // GateConfig.gateParamsList, so this helper expects the grid's adapter to use the same
            // order.
            if (GateConfig.gateParamsList.get(i).getParamName().equalsIgnoreCase(name)) {
                ((RecyclerView) activity.findViewById(R.id.paramsList)).scrollToPosition(i);
                // Scrolling only records the target position. The layout that follows binds that
                // row, so findViewHolderForAdapterPosition can return it.
                RecyclerView grid = laidOut(activity, R.id.paramsList);
                return grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et_value);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String shown(GateConfigActivity activity, String name) {
        // Returns null until gateParamsList has entries, so a wait on a value does not throw for a
        // missing row while the grid is still empty.
        return GateConfig.gateParamsList.isEmpty() ? null : row(activity, name).getText().toString();
    }

    private static int checked(Activity activity, int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    /** The console's lines (the last row is the input line). */
    private static List<CmdLineBean> console(Activity activity) {
        ListView list = activity.findViewById(R.id.list_msg);
        List<CmdLineBean> lines = new ArrayList<>();
        // Stops one short of getCount, because the adapter's last item is the input line and not a
        // CmdLineBean.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            lines.add((CmdLineBean) list.getAdapter().getItem(i));
        }
        return lines;
    }

    private static String lastLine(Activity activity) {
        List<CmdLineBean> lines = console(activity);
        // An empty console gives "" rather than throwing, so waits on lastLine can start before
        // any line exists.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1).getMsg();
    }

    /** The console's input line. */
    private static EditText input(Activity activity) {
        ListView list = activity.findViewById(R.id.list_msg);
        // Asks the adapter for the last row and passes no view to reuse, so the row is reached
        // without depending on how the ListView has laid it out.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.et_edit);
    }

    /** A person types a line into the console and presses Enter. */
    private static void type(Activity activity, String line) {
        EditText input = input(activity);
        input.setText(line);
        // Both key down and key up are dispatched, the way a hardware Enter press arrives.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due in that time.
        // Timers, retries and timeouts therefore fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean upgrading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is a GateUpgradeDialog that is still showing.
        return dialog instanceof GateUpgradeDialog && dialog.isShowing();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void gatesFoundByScanOrByQrCodeOpenTheirConfiguration() throws Exception {
        GateDevice gate = new GateDevice(MAC, false);
        ActivityController<ChooseGTBleActivity> controller = open(ChooseGTBleActivity.class, new Intent(app, ChooseGTBleActivity.class));
        ChooseGTBleActivity list = controller.get();
        ListView rows = list.findViewById(R.id.ble_listview);
        // The scan must list exactly one device, the gate built above.
        Await.until(() -> rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_connect).performClick();
        // The connect button starts GateConfigActivity carrying the gate's BleDevice.
        assertEquals(MAC, ((BleDevice) started(GateConfigActivity.class).getParcelableExtra("device")).getMac());

        shadowOf(list).clickMenuItem(R.id.scan_code);
        // The menu starts ScanActivity for a result. Host.scan then feeds it "C47F0E2A6108", which
        // is the MAC's hex digits without colons.
        ShadowActivity.IntentForResult scan = Host.startedForResult(list, ScanActivity.class);
        ScanActivity scanner = open(ScanActivity.class, scan.intent).get();
        Host.scan(scanner, "C47F0E2A6108");
        // The scanner's result code and intent are passed back to the list by hand, the way the
        // system would pass them to the activity that asked.
        shadowOf(list).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        BleDevice scanned = started(GateConfigActivity.class).getParcelableExtra("device");
        // The device started from the QR path must have the gate's name as well as its address.
        assertEquals(Arrays.asList(MAC, GateDevice.NAME), Arrays.asList(scanned.getMac(), scanned.getName()));

        // A pause without a stop (a system dialog) keeps one listener for Bluetooth turning on.
        controller.pause().resume();
        // Counts registered receivers for the adapter-state action. After a pause and resume there
        // must still be exactly one, not one more per resume.
        long listeners = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)).count();
        assertEquals(1, listeners);
    }

    @Test
    public void theGateTypeChosenConnectsAndTheQueryFillsTheGrid() {
        GateDevice gate = new GateDevice(MAC, false);
        GateConfigActivity closed = config(gate);
        // Cancelling the type picker without choosing lets the screen finish. idle(10) runs what
        // the cancel posted.
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertTrue(closed.isFinishing());
        // Closed before a gate type set up the gate manager, which it then disposes of.
        opened.remove(0).pause().stop().destroy();

        GateConfigActivity activity = connected(gate, R.id.rb_stm, "cfg.UpMaxPlu", "2000");
        // On connecting to an STM gate only PRT has been sent, and nothing else.
        assertEquals(Arrays.asList("PRT"), gate.commands());
        // The same PRT answer also sets other rows and both radio groups, which shows the whole
        // reply was read and not just the awaited row.
        assertEquals("400", shown(activity, "cfg.StudyPlu"));
        assertEquals(Arrays.asList(R.id.rb_2, R.id.rb_right), Arrays.asList(checked(activity, R.id.rg_mode), checked(activity, R.id.rg_type)));
        assertTrue(activity.findViewById(R.id.btn_set).isEnabled());
    }

    @Test
    public void changesGoOutOneSetPerReplyThenAreSaved() {
        GateDevice gate = new GateDevice(MAC, true);
        GateConfigActivity activity = connected(gate, R.id.rb_hk, "CUM", "900");

        // The pole-3.5 preset: its CUI and CUA equal the gate's, so only the other seven are sent.
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        // A Spinner reports a selection through a posted callback, so the looper has to run before
        // the preset reaches the grid.
        idle(10);
        // CRV 0 is below the grid's range (1~50): Set sends nothing until the value is in range.
        row(activity, "CRV").setText("0");
        activity.findViewById(R.id.btn_set).performClick();
        // The Set is refused with a toast and nothing goes out: the gate has still only seen the
        // PRT from connecting.
        assertEquals("值不能为空", toast());
        assertEquals(Arrays.asList("PRT"), gate.commands());
        row(activity, "CRV").setText("9");
        activity.findViewById(R.id.btn_set).performClick();
        // BEEP SHORT is the last command of a Set, so its arrival means every SET line and SAVE
        // have gone out.
        Await.until(() -> gate.commands().contains("BEEP SHORT"));
        List<String> sent = gate.commands();
        // Index 0 is the PRT from connecting. Indices 1 to 8 hold the seven preset values plus
        // CRV=9 and are compared as a set, so their order does not matter. SAVE and the beep
        // follow at 9 and 10.
        assertEquals(new HashSet<>(Arrays.asList("SET CUM=1000", "SET CUP=320", "SET CUD=28", "SET CDD=28", "SET CUL=9",
                "SET CDL=9", "SET CDA=38", "SET CRV=9")), new HashSet<>(sent.subList(1, 9)));
        assertEquals(Arrays.asList("SAVE", "BEEP SHORT"), sent.subList(9, 11));
        // saved() holds what SAVE stored: CUM 1000 from the preset, CUI still the gate's 200
        // because it was not sent, and the typed CRV 9.
        assertEquals(Arrays.asList("1000", "200", "9"), Arrays.asList(gate.saved().get("CUM"), gate.saved().get("CUI"), gate.saved().get("CRV")));
        // The gate refuses CRV=0 (below its range) from the console: its error shows in red and the grid keeps the gate's value.
        type(activity, "//p SET CRV=0");
        // 0xFFFF0000 is opaque red in ARGB. The gate's refusal names the value it kept, CRV=9.
        Await.until(() -> console(activity).stream().anyMatch(l -> l.getMsg().contains("CRV=9") && l.getColor() == 0xFFFF0000));
        assertEquals("9", shown(activity, "CRV"));

        activity.findViewById(R.id.rb_3).performClick();
        // Picking rb_3 ends with AMD set to 2 on the gate, and picking rb_left with AEG set to 1.
        // Each is awaited on its own.
        Await.until(() -> "2".equals(gate.params().get("AMD")));
        activity.findViewById(R.id.rb_left).performClick();
        Await.until(() -> "1".equals(gate.params().get("AEG")));
        activity.findViewById(R.id.btn_synctime).performClick();
        Await.until(() -> "同步成功".equals(toast()));
        // After sync the gate's clock must hold a full yyyy-MM-dd HH:mm:ss timestamp.
        assertTrue(gate.clock().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        activity.findViewById(R.id.btn_reset).performClick();
        // Within 1300 ms of Reset the screen is finishing. The gate is back to CUM 900 and has
        // nothing saved for it.
        idle(1300);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("900", null), Arrays.asList(gate.params().get("CUM"), gate.saved().get("CUM")));
    }

    @Test
    public void consoleAnswersItsHelpAndPassesLinesToTheGate() {
        GateDevice gate = new GateDevice(MAC, false);
        GateConfigActivity activity = connected(gate, R.id.rb_stm, "cfg.UpMaxPlu", "2000");
        shadowOf(activity).clickMenuItem(R.id.model);
        // The model menu item shows the console view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmdView).getVisibility());

        // "-params app hk" is answered by the app itself, so its help line is there at once with
        // no wait.
        type(activity, "-params app hk");
        assertTrue(lastLine(activity).startsWith("ALG [日志循环保存天数"));
        // With //p the line goes to the gate, and the gate's answer arrives later, so the test
        // waits for it.
        type(activity, "//p PRT cfg.BlockCur");
        Await.until(() -> lastLine(activity).equals("cfg.BlockCur=8"));
        type(activity, "//t ping");
        Await.until(() -> lastLine(activity).equals("ping"));
        // A line without a prefix also reaches the gate: it answers OK and its cfg.BlockCur
        // becomes 5.
        type(activity, "set blockcur 5");
        Await.until(() -> lastLine(activity).equals("OK"));
        assertEquals("5", gate.params().get("cfg.BlockCur"));
        // The keyboard's action button sends the line without a key event.
        EditText input = input(activity);
        input.setText("-help bt");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "-help bt" is answered by the app at once, like "-params" above.
        assertTrue(lastLine(activity).startsWith("reboot cpu1/cpu2"));
    }

    /** The app's latest GATT link to the gate. */
    private static BluetoothGatt link() {
        // The shadow device keeps every GATT link opened to it. After reconnects the newest link
        // is the last one in the list.
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        return links.get(links.size() - 1);
    }

    /** Heartbeats the gate answers over 20 s. */
    private static int heartbeats(GateDevice gate) {
        // Four 5 s steps make 20 s of looper time. Callers expect 4 answers, one heartbeat every 5
        // s; a count of 8 would mean two heartbeat timers are running.
        int before = gate.heartbeats;
        for (int i = 0; i < 4; i++) {
            idle(5000);
        }
        return gate.heartbeats - before;
    }

    @Test
    public void theLinkOutlastsAFailedWriteADropAndASilentGate() {
        GateDevice gate = new GateDevice(MAC, false);
        GateConfigActivity activity = connected(gate, R.id.rb_stm, "cfg.UpMaxPlu", "2000");
        // A write the radio refuses once holds up none after it.
        shadowOf(link()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // "lost" is written while the radio answers busy. After that the writes succeed again and
        // "ping" must still come back.
        type(activity, "//t lost");
        idle(10);
        shadowOf(link()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        type(activity, "//t ping");
        Await.until(() -> lastLine(activity).equals("ping"));

        // Dropped and connected again: still one heartbeat every 5 s.
        shadowOf(link()).notifyDisconnection(MAC);
        int answered = gate.heartbeats;
        idle(3000);
        Await.until(() -> gate.connections == 2 && gate.heartbeats > answered);
        assertEquals(4, heartbeats(gate));

        // A gate that stops answering is connected and authenticated again.
        gate.setAnswering(false);
        // Sixteen seconds pass with the gate silent. Once it answers again, the app must have
        // connected a third time.
        idle(16000);
        gate.setAnswering(true);
        int silent = gate.heartbeats;
        idle(3000);
        Await.until(() -> gate.connections == 3 && gate.heartbeats > silent);
        assertEquals(4, heartbeats(gate));
    }

    /** The upgrade screen as the configuration's menu opens it, the target and version chosen, upgrade tapped. */
    private GateUpgradeActivity upgrade(GateConfigActivity config, int target, String version) {
        shadowOf(config).clickMenuItem(R.id.update);
        GateUpgradeActivity activity = open(GateUpgradeActivity.class, started(GateUpgradeActivity.class)).get();
        // The radio chosen selects STM or BLE firmware. The version list loads from the server, so
        // the test waits until laid-out rows exist.
        activity.findViewById(target).performClick();
        Await.until(() -> laidOut(activity, R.id.version_list).getChildCount() > 0);
        RecyclerView versions = activity.findViewById(R.id.version_list);
        // getChildAt only reaches rows that are laid out, so the version wanted must be among the
        // visible rows.
        for (int i = 0; i < versions.getChildCount(); i++) {
            View item = versions.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_version)).getText().toString().equals(version)) {
                item.performClick();
            }
        }
        activity.findViewById(R.id.btn_upgrade).performClick();
        return activity;
    }

    @Test
    public void firmwareIsDownloadedCheckedAndSentPacketByPacket() {
        // The user signs in before the upgrade, which downloads from the server.
        Screens.signIn();
        GateDevice gate = new GateDevice(MAC, false);
        upgrade(connected(gate, R.id.rb_stm, "cfg.UpMaxPlu", "2000"), R.id.rb_stm, "V2.2.0");

        // The gate reports V2.2.0 once the image is in. The bytes it holds must then equal the
        // server's file, and the dialog must reach its finished state text.
        Await.until(() -> "V2.2.0".equals(gate.version(GateDevice.MOTOR)));
        assertArrayEquals(AppTestRunner.server().file("/files/firmware/STM_V2.2.0.bin"), gate.firmware(GateDevice.MOTOR));
        Await.until(() -> "升级完成".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_state)).getText().toString()));
    }

    @Test
    public void upgradeEndsOnAWrongMd5ASameVersionOrNoAnswer() {
        Screens.signIn();
        // Adds a 4096-byte BLE image whose listed md5 the download check refuses, so the first
        // upgrade ends on the md5 toast.
        AppTestRunner.server().addGateFirmware("BLE", "V1.0.9", new byte[4096], "00000000000000000000000000000000");
        GateDevice gate = new GateDevice(MAC, true);
        GateConfigActivity config = connected(gate, R.id.rb_hk, "CUM", "900");

        upgrade(config, R.id.rb_ble, "V1.0.9");
        Await.until(() -> "升级文件md5校验失败".equals(toast()));
        // STM V2.1.3 is refused with the same-version toast before anything is sent.
        upgrade(config, R.id.rb_stm, "V2.1.3");
        Await.until(() -> "版本相同,无需升级".equals(toast()));
        gate.setAnswering(false);
        upgrade(config, R.id.rb_ble, "V1.0.5");
        Await.until(GateTest::upgrading);
        // With the gate silent, 5 s after the upgrade dialog opens the app gives up with a timeout
        // toast. The BLE version stays V1.0.4.
        idle(5000);
        assertEquals("响应超时", toast());
        assertEquals("V1.0.4", gate.version(GateDevice.BLE));
    }

    @Test
    public void aPacketLostOnceIsSentAgainAndTheUpgradeGoesOn() {
        Screens.signIn();
        GateDevice gate = new GateDevice(MAC, true);
        // The lossy gate loses one packet, which has to be sent again.
        gate.setLossy(true);
        upgrade(connected(gate, R.id.rb_hk, "CUM", "900"), R.id.rb_ble, "V1.0.5");
        Await.until(GateTest::upgrading);
        // Runs at most 40 steps of 5 s (200 s of looper time) and stops early once the gate
        // reports V1.0.5. Equal bytes afterwards show the resent packet landed in its place.
        for (int i = 0; i < 40 && !"V1.0.5".equals(gate.version(GateDevice.BLE)); i++) {
            idle(5000);
        }
        assertArrayEquals(AppTestRunner.server().file("/files/firmware/BLE_V1.0.5.bin"), gate.firmware(GateDevice.BLE));
    }
}
