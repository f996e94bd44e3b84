package com.quarolio.bpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;
import com.quarolio.bpc.stub.StandInPlug;
import com.quarolio.bpc.ui.activity.BleActivity;
import com.quarolio.bpc.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    /**
     * Reads a text view on the main screen itself, outside the list.
     */
    private String text(int id) {
        return ((TextView) phone.main.get().findViewById(id)).getText().toString();
    }

    private String rowText(int position, int id) {
        // Goes through Phone.row, which lays the list out first so its rows exist.
        return ((TextView) phone.row(position).findViewById(id)).getText().toString();
    }

    private int circle(int position) {
        ImageView circle = phone.row(position).findViewById(R.id.id_circle);
        // Returns the drawable resource the circle image was created from, so its on or off look
        // can be compared by resource id.
        return shadowOf(circle.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsNoDeviceAndFollowsBluetoothOffAndOn() throws Exception {
        // Bluetooth is off before the app starts, so the first screen shows the off message and +
        // starts nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = phone.startApp();
        assertEquals("Bluetooth is OFF !\nPlease turn it ON.", text(R.id.id_tvNoDevice));
        activity.findViewById(R.id.addImageView).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The state-change broadcast is what makes the screen read the adapter again; after that
        // it shows "No Device" and + opens the scan screen.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Phone.idle();
        assertEquals("No Device", text(R.id.id_tvNoDevice));
        activity.findViewById(R.id.addImageView).performClick();
        assertEquals(BleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The screen's receivers are registered once, and go with it.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        phone.main.pause().resume();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        phone.main.pause().stop().destroy();
        assertEquals(receivers - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void addingAPlugListsItConnectedAndSavesIt() throws Exception {
        phone.addPlug();
        assertEquals(View.GONE, phone.main.get().findViewById(R.id.id_tvNoDevice).getVisibility());
        assertEquals("BPC 01", rowText(0, R.id.id_devName));
        assertEquals(Phone.MAC, rowText(0, R.id.id_macAddr));
        assertEquals("Status: Connected", rowText(0, R.id.id_tvStatus));
        // The first frame sent after connecting has 0x02 in byte 7.
        assertEquals(0x0002, phone.plug.received.get(0)[7]);
        // The first saved plug goes to the file "data_0", under the key KEY_DEV_NAME.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("data_0", 0);
        assertEquals("BPC 01", saved.getString("KEY_DEV_NAME", ""));
    }

    @Test
    public void scanListsEachPlugWithItsOwnAddressAboveLoading() throws Exception {
        // Three devices advertise, but only the first two appear as named entries. Each entry
        // carries its own address, and the last entry is the "Loading ..." row.
        StandInPlug second = new StandInPlug("66:77:88:99:AA:BB", "BAC 02");
        StandInPlug other = new StandInPlug("12:34:56:78:9A:BC", "Headset");
        phone.startApp().findViewById(R.id.addImageView).performClick();
        ActivityController<BleActivity> scan = Phone.follow(phone.main.get(), BleActivity.class);
        phone.plug.advertise();
        second.advertise();
        other.advertise();
        Phone.idle();
        assertEquals(3, BleActivity.scanDevList.size());
        assertEquals("BPC 01", BleActivity.scanDevList.get(0).get("ItemTitle"));
        assertEquals(Phone.MAC, BleActivity.scanDevList.get(0).get("ItemText"));
        assertEquals("BAC 02", BleActivity.scanDevList.get(1).get("ItemTitle"));
        assertEquals("66:77:88:99:AA:BB", BleActivity.scanDevList.get(1).get("ItemText"));
        assertEquals("Loading ...", BleActivity.scanDevList.get(2).get("ItemTitle"));
        // Pausing and stopping the scan screen ends the test.
        scan.pause().stop();
    }

    @Test
    public void savedPlugsComeBackAfterARestart() throws Exception {
        restartIdle();
        assertEquals("BPC 01", rowText(0, R.id.id_devName));
        assertEquals("Status: Idle", rowText(0, R.id.id_tvStatus));
        // After a restart the plug is rebuilt from what was saved, with the same Bluetooth
        // address.
        assertEquals(Phone.MAC, MainActivity.mainDevLst.get(0).btDev.getAddress());
    }

    /**
     * Leaves one plug saved and the app restarted, so its row is listed as idle.
     */
    private void restartIdle() throws Exception {
        phone.addPlug();
        phone.restartApp();
    }

    @Test
    public void tappingAnIdlePlugConnectsBehindTheWaitDialog() throws Exception {
        restartIdle();
        phone.row(0).findViewById(R.id.id_circle).performClick();
        // The wait dialog is shown at the tap and closed by the connection that completes during
        // idle.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Phone.idle();
        assertFalse(wait.isShowing());
        assertEquals("Status: Connected", rowText(0, R.id.id_tvStatus));
    }

    @Test
    public void cancelOnTheWaitDialogSendsTheConnectionTimeout() throws Exception {
        restartIdle();
        // Out of range, the connection never completes, so the wait dialog is still open after
        // idle.
        phone.plug.goOutOfRange();
        phone.row(0).findViewById(R.id.id_circle).performClick();
        Phone.idle();
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        BluetoothGatt gatt = BleManager.mGattLst.get(0);
        // The dialog's positive button ends the attempt: the pending GATT is closed and taken out
        // of mGattLst.
        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertFalse(wait.isShowing());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(BleManager.mGattLst.isEmpty());
    }

    @Test
    public void tappingAConnectedPlugSwitchesItsSocket() throws Exception {
        StandInPlug second = new StandInPlug("66:77:88:99:AA:BB", "BPC 02");
        // Both plugs are connected. Only the tapped row's plug may switch, and the second plug's
        // socket stays off.
        second.switchOn();
        phone.addPlug();
        phone.add(second);
        phone.row(0).findViewById(R.id.id_circle).performClick();
        Phone.idle();
        assertTrue(phone.plug.socketOn);
        assertFalse(second.socketOn);
        // A row whose socket is on draws the blue_green_circle image.
        assertEquals(R.drawable.blue_green_circle, circle(0));
        phone.row(0).findViewById(R.id.id_circle).performClick();
        Phone.idle();
        assertFalse(phone.plug.socketOn);
    }

    @Test
    public void aConnectedRowShowsLiveWattsUntilPaused() throws Exception {
        phone.plug.setLoad(42.5f);
        phone.plug.socketOn = true;
        // The link is set up before the plug is added, so the main screen's binding goes through
        // it.
        Phone.ServiceLink link = phone.linkService();
        phone.addPlug();
        // Laying out the row starts the live report; idle then lets the first reading arrive.
        phone.row(0);
        Phone.idle();
        assertEquals("42.5 W", rowText(0, R.id.id_watt));
        assertTrue(phone.plug.monitoring);
        // Each report redraws the row, but monitoring is asked for once.
        for (int i = 0; i < 3; i++) {
            // Each second of clock time brings a new report; laying out the row again redraws it.
            Phone.idleFor(1000);
            phone.row(0);
        }
        assertEquals(1, monitoringStarts());
        phone.main.pause();
        Phone.idle();
        assertFalse(phone.plug.monitoring);

        // The service died: the stop frame cannot go, and the binding is released once.
        phone.main.resume();
        Phone.idle();
        // Resuming asks for monitoring again, so two start frames have now been sent.
        assertEquals(2, monitoringStarts());
        // With the service dead the pause cannot send its stop frame. The screen must still
        // release its binding exactly once.
        link.dead = true;
        phone.main.pause();
        Phone.assertReleasedOnce(phone.main.get());
    }

    private int monitoringStarts() {
        // Counts frames whose bytes 6 and 7 are 0x00 and 0x0B and whose byte 8 is 1.
        int starts = 0;
        for (byte[] frame : phone.plug.received) {
            if (frame[6] == 0 && frame[7] == 0x0B && frame[8] == 1) {
                starts++;
            }
        }
        return starts;
    }

    @Test
    public void deleteAsksAndRewritesTheSavedRecords() throws Exception {
        StandInPlug second = new StandInPlug("66:77:88:99:AA:BB", "BPC 02");
        second.switchOn();
        phone.addPlug();
        phone.add(second);
        phone.restartApp();

        phone.row(0).findViewById(R.id.id_btnDevDel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps both plugs.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(2, MainActivity.mainDevLst.size());

        // This button on the row also opens the delete question.
        phone.row(0).findViewById(R.id.id_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Deleting the first plug moves the second into "data_0" and empties "data_1", so saved
        // plugs stay numbered from 0 with no gap.
        assertEquals("BPC 02", rowText(0, R.id.id_devName));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("BPC 02", app.getSharedPreferences("data_0", 0).getString("KEY_DEV_NAME", ""));
        assertFalse(app.getSharedPreferences("data_1", 0).contains("KEY_DEV_NAME"));

        phone.row(0).findViewById(R.id.id_btnDevDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Deleting the last plug brings back the "No Device" text.
        assertEquals("No Device", text(R.id.id_tvNoDevice));
    }

    @Test
    public void fiftySavedPlugsDisableAdding() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes 50 saved plugs straight into preferences, with addresses ending in the index in
        // hex; index 10 gives 00:11:22:33:44:0A.
        for (int i = 0; i < 50; i++) {
            app.getSharedPreferences("data_" + i, 0).edit()
                    .putString("data_" + i, String.format("{\"mAddress\":\"00:11:22:33:44:%02X\"}", i))
                    .putString("KEY_DEV_NAME", "BPC " + i).commit();
        }
        MainActivity activity = phone.startApp();
        assertEquals(50, MainActivity.mainDevLst.size());
        // With 50 plugs saved, + must not open the scan screen.
        activity.findViewById(R.id.addImageView).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theAppAcknowledgesAPlugReport() throws Exception {
        phone.addPlug();
        phone.plug.pressButton();
        Phone.idle();
        byte[] ack = phone.plug.received.get(phone.plug.received.size() - 1);
        // The frame the app sends back after a button report must match this array byte for byte.
        // The app also records the socket of this address as on in sockStatusLst.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xA5, 12, 1, 0, (byte) 0xFF, 0, 3, 0, 5, 0x5A, 0x12}, ack);
        assertTrue(BleManager.sockStatusLst.get(Phone.MAC)[0]);
    }

    @Test
    public void aDisconnectionFallsBackToIdleAndTheScanScreenSaysSo() throws Exception {
        phone.addPlug();
        // The GATT is taken before the plug goes out of range, so the test can check afterwards
        // that it was closed.
        BluetoothGatt gatt = BleManager.mGattLst.get(0);
        phone.plug.goOutOfRange();
        Phone.idle();
        assertEquals("Status: Idle", rowText(0, R.id.id_tvStatus));
        // A disconnected plug is shown as idle, and its address leaves stateLst.
        assertFalse(BleService.stateLst.containsKey(Phone.MAC));
        assertTrue(shadowOf(gatt).isClosed());

        StandInPlug second = new StandInPlug("66:77:88:99:AA:BB", "BPC 02");
        second.switchOn();
        phone.main.get().findViewById(R.id.addImageView).performClick();
        ActivityController<BleActivity> scan = Phone.follow(phone.main.get(), BleActivity.class);
        second.advertise();
        Phone.idle();
        // A plug connected from the scan screen that then drops brings up the disconnection toast.
        scan.get().<android.widget.ListView>findViewById(R.id.idLstViewScanDev).performItemClick(null, 0, 0);
        Phone.idle();
        second.goOutOfRange();
        Phone.idle();
        assertEquals("Bluetooth is disconnected!", ShadowToast.getTextOfLatestToast());
    }
}
