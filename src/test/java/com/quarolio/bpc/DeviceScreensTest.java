package com.quarolio.bpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.quarolio.bpc.ui.activity.ActionActivity;
import com.quarolio.bpc.ui.activity.DevDetailsActivity;
import com.quarolio.bpc.ui.activity.DeviceDetailsActivity;
import com.quarolio.bpc.ui.activity.MonitoringActivity;
import com.quarolio.bpc.ui.activity.SettingsActivity;
import com.quarolio.bpc.ui.activity.SleepTimerActivity;
import com.quarolio.bpc.ui.activity.SleepTimerActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The device menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * A new Phone per test, set in setUp, so no plug state or app statics carry over.
     */
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    /**
     * Opens the device menu through the details button on the first row of the main list; the main
     * screen goes to the background.
     */
    private ActivityController<DevDetailsActivity> deviceMenu() {
        return Phone.tap(phone.main, phone.row(0).findViewById(R.id.id_btnDevDetails), DevDetailsActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the 16-bit command word of the newest frame the plug received, read big-endian from
     * bytes 6 and 7; bytes 0x00 and 0x0F give 0x000F. The plug must have received at least one
     * frame, or the index is -1 and get throws.
     */
    private static int lastCommand(com.quarolio.bpc.stub.StandInPlug plug) {
        byte[] frame = plug.received.get(plug.received.size() - 1);
        return ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
    }

    @Test
    public void theDeviceMenuOffersOnlyHistoryWhileIdle() throws Exception {
        phone.addPlug();
        // After a restart the plug is saved but idle, so every entry that needs a connection is
        // disabled.
        phone.restartApp();
        ActivityController<DevDetailsActivity> menu = deviceMenu();
        for (int id : new int[] {R.id.id_btnAction, R.id.id_btnSchedule, R.id.id_btnMonitoring,
                R.id.id_btnSettings, R.id.id_btnSleepTimer}) {
            assertFalse(menu.get().findViewById(id).isEnabled());
        }
        ActivityController<DeviceDetailsActivity> history =
                Phone.tap(menu, R.id.id_btnHistory, DeviceDetailsActivity.class);
        // On the history screen the timer control is disabled as well while the plug is idle.
        assertFalse(history.get().findViewById(R.id.timerImageView).isEnabled());
    }

    @Test
    public void theActionSwitchSendsOnAndOffAndFollowsThePlugsButton() throws Exception {
        phone.addPlug();
        ActivityController<DevDetailsActivity> menu = deviceMenu();
        // Right after addPlug the plug is connected, so the entries are enabled.
        assertTrue(menu.get().findViewById(R.id.id_btnSleepTimer).isEnabled());
        ActivityController<ActionActivity> action = Phone.tap(menu, R.id.id_btnAction, ActionActivity.class);
        Switch power = action.get().findViewById(R.id.id_switch1);
        assertFalse(power.isChecked());
        // Each tap must reach the plug and set its socket, first on and then off.
        power.performClick();
        Phone.idle();
        assertTrue(phone.plug.socketOn);
        power.performClick();
        Phone.idle();
        assertFalse(phone.plug.socketOn);

        int sent = phone.plug.received.size();
        // A button press on the plug sends a report. The screen must check its switch from that
        // report without sending an on/off frame itself. The one frame that does go back carries
        // command 0x0003, the same command word as the acknowledgement frame in MainScreenTest.
        phone.plug.pressButton();
        Phone.idle();
        assertTrue(power.isChecked());
        assertEquals(0x0003, lastCommand(phone.plug));
        assertEquals(sent + 1, phone.plug.received.size());

        // A report that leaves the switch as it is does not swallow the next tap.
        phone.plug.socketOn = false;
        phone.plug.pressButton();
        Phone.idle();
        power.performClick();
        Phone.idle();
        assertFalse(phone.plug.socketOn);
    }

    @Test
    public void aDeadServiceNeitherCrashesAScreenNorKeepsOrDoublesItsBinding() throws Exception {
        phone.addPlug();
        Phone.ServiceLink link = phone.linkService();
        ActivityController<DevDetailsActivity> menu = deviceMenu();
        // true makes the service dead before the screen opens; false lets it die once the screen
        // is open.
        boolean[] diesFirstOrLater = {true, false};
        for (boolean diesFirst : diesFirstOrLater) {
            // Each menu screen is opened, its command is tapped if it has one, and it is closed
            // again; the 0 for MonitoringActivity means there is no command to tap.
            Phone.useWithDeadService(link, diesFirst, menu, menu.get().findViewById(R.id.id_btnAction),
                    ActionActivity.class, R.id.id_switch1);
            Phone.useWithDeadService(link, diesFirst, menu, menu.get().findViewById(R.id.id_btnMonitoring),
                    MonitoringActivity.class, 0);
            Phone.useWithDeadService(link, diesFirst, menu, menu.get().findViewById(R.id.id_btnSettings),
                    SettingsActivity.class, R.id.id_btnGetClock);
            Phone.useWithDeadService(link, diesFirst, menu, menu.get().findViewById(R.id.id_btnSleepTimer),
                    SleepTimerActivity.class, R.id.id_btnOn);
        }
        // The second sleep timer is reached from the history screen, so it is checked from there
        // with both timings.
        ActivityController<DeviceDetailsActivity> usage = Phone.tap(menu, R.id.id_btnHistory, DeviceDetailsActivity.class);
        for (boolean diesFirst : diesFirstOrLater) {
            Phone.useWithDeadService(link, diesFirst, usage, usage.get().findViewById(R.id.sleepTimerImageView),
                    SleepTimerActivity2.class, R.id.playImageView);
        }
        // No sleep timer command got through the dead link, so the plug's timer stays off.
        assertFalse(phone.plug.sleepTimerOn);
    }

    @Test
    public void monitoringShowsThePlugsLiveValue() throws Exception {
        // The load and the socket state are set before connecting, so the first report already
        // carries 230.4.
        phone.plug.setLoad(230.4f);
        phone.plug.socketOn = true;
        phone.addPlug();
        ActivityController<MonitoringActivity> monitoring =
                Phone.tap(deviceMenu(), R.id.id_btnMonitoring, MonitoringActivity.class);
        assertEquals("230.4", text(monitoring.get(), R.id.id_tvWatt));
        // Pausing the screen must send the stop, so the plug leaves monitoring mode.
        monitoring.pause();
        Phone.idle();
        assertFalse(phone.plug.monitoring);
    }

    @Test
    public void eachSettingsCommandReachesThePlugAndShowsItsAnswer() throws Exception {
        // The plug answers with these factors, which the screen shows as "V: 1.5 I: 0.25".
        phone.plug.vFactor = 1.5f;
        phone.plug.iFactor = 0.25f;
        phone.addPlug();
        ActivityController<SettingsActivity> settings =
                Phone.tap(deviceMenu(), R.id.id_btnSettings, SettingsActivity.class);
        Activity screen = settings.get();
        assertEquals("FW Ver: 1.2.3 w/ bootloader", text(screen, R.id.id_tvFwVer));

        // Each button sends its command; where the screen shows an answer, it is checked right
        // after the click.
        Phone.click(screen, R.id.id_btnGoToCalibMode);
        assertEquals(0x000F, lastCommand(phone.plug));
        Phone.click(screen, R.id.id_btnGetCalVal);
        assertEquals("V: 1.5 I: 0.25", text(screen, R.id.id_tvCalVal));
        Phone.click(screen, R.id.id_btnClrCalVal);
        assertEquals("Clear calibration value is done!", ShadowToast.getTextOfLatestToast());
        // Clearing resets the plug's voltage factor to 1.0.
        assertEquals(1.0f, phone.plug.vFactor, 0);
        Phone.click(screen, R.id.id_btnGoToDfuMode);
        assertEquals(0x0013, lastCommand(phone.plug));
        Phone.click(screen, R.id.id_btnGetClock);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Only the start of the clock text is fixed: the year, a colon, the day of the year and "
        // (". On day 45 of the year it begins "<year>:45 (". The rest depends on the time of day.
        assertTrue(text(screen, R.id.id_tvDateTime).startsWith(
                now.get(java.util.Calendar.YEAR) + ":" + now.get(java.util.Calendar.DAY_OF_YEAR) + " ("));
        Phone.click(screen, R.id.id_btnGetHwInfo);
        assertEquals("Rev. 2 Ram: 64K Flash: 512K", text(screen, R.id.id_tvChipInfo));
        // The socket is switched on first, so the reset has a visible effect when it leaves the
        // socket off.
        phone.plug.socketOn = true;
        Phone.click(screen, R.id.id_btnFactRst);
        assertEquals("Factory reset is done!", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.plug.socketOn);
    }

    @Test
    public void theSleepTimerSendsTheChosenMinutes() throws Exception {
        phone.addPlug();
        ActivityController<SleepTimerActivity> timer =
                Phone.tap(deviceMenu(), R.id.id_btnSleepTimer, SleepTimerActivity.class);
        Activity screen = timer.get();
        // Before any command the screen reports the timer as off.
        assertEquals("Sleep timer currently is OFF", text(screen, R.id.id_sleeptimerTv));
        // With no radio button changed, On sends 15 minutes.
        Phone.click(screen, R.id.id_btnOn);
        assertTrue(phone.plug.sleepTimerOn);
        assertEquals(15, phone.plug.sleepTimerMinutes);
        assertEquals("Sleep timer currently is ON", text(screen, R.id.id_sleeptimerTv));

        ((RadioButton) screen.findViewById(R.id.id_2hrRadioButton)).setChecked(true);
        Phone.click(screen, R.id.id_btnOn);
        assertEquals(120, phone.plug.sleepTimerMinutes);
        ((RadioButton) screen.findViewById(R.id.id_15minRadioButton)).setChecked(true);
        Phone.click(screen, R.id.id_btnOn);
        assertEquals(15, phone.plug.sleepTimerMinutes);
        Phone.click(screen, R.id.id_btnOff);
        assertFalse(phone.plug.sleepTimerOn);
        assertEquals("Sleep timer currently is OFF", text(screen, R.id.id_sleeptimerTv));
    }

    @Test
    public void theSecondSleepTimerPlaysAndStopsThePickedMinutes() throws Exception {
        phone.addPlug();
        // The second timer lives under the history screen, which the row's information button
        // opens.
        ActivityController<DeviceDetailsActivity> usage = Phone.tap(phone.main,
                phone.row(0).findViewById(R.id.id_information), DeviceDetailsActivity.class);
        ActivityController<SleepTimerActivity2> timer =
                Phone.tap(usage, R.id.sleepTimerImageView, SleepTimerActivity2.class);
        Activity screen = timer.get();
        ((NumberPicker) screen.findViewById(R.id.countdownNumberPicker)).setValue(4);
        ImageView play = screen.findViewById(R.id.playImageView);
        play.performClick();
        Phone.idle();
        assertTrue(phone.plug.sleepTimerOn);
        assertEquals(90, phone.plug.sleepTimerMinutes);
        // While the timer runs, the play image shows play_button; after Stop it shows
        // play_white_button again.
        assertEquals(R.drawable.play_button, shadowOf(play.getDrawable()).getCreatedFromResId());
        Phone.click(screen, R.id.stopImageView);
        assertFalse(phone.plug.sleepTimerOn);
        assertEquals(R.drawable.play_white_button, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
