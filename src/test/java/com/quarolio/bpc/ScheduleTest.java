/*
 * Drives both of the app's schedule flows under Robolectric against a plug whose program slots the
 * test seeds and then reads back. setUp puts two programs into the plug before addPlug, so every
 * test starts with slot 0 and slot 3 listed. Each test opens a list screen through one of two
 * routes and acts on its rows, switches, delete dialogs and add or edit screen. It then checks
 * both the static scheduleLst and the bytes now held in phone.plug.programs. The service test also
 * marks the link dead at chosen moments to check that each add screen survives a save and releases
 * its binding exactly once.
 */
package com.quarolio.bpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarolio.bpc.ui.activity.AddScheduleActivity;
import com.quarolio.bpc.ui.activity.AddScheduleActivity2;
import com.quarolio.bpc.ui.activity.DevDetailsActivity;
import com.quarolio.bpc.ui.activity.DeviceDetailsActivity;
import com.quarolio.bpc.ui.activity.ScheduleActivity;
import com.quarolio.bpc.ui.activity.ScheduleActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Schedules on both schedule screens. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Both type bytes are 0x80 plus one day bit. 0x80 is the bit StandInPlug turns into a slot's
     * status byte, and 0x40 is the Sunday bit that ConflictRuleTest also uses.
     */
    private static final byte SUNDAY_ON = (byte) 0xC0;
    private static final byte MONDAY_ON = (byte) 0xA0;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Slot bytes follow StandInPlug's layout: type, status, socket, start hour, start minute,
        // end hour, end minute. Slot 0 is therefore an enabled Sunday program for socket 0 from
        // 20:00 to 21:00, which the list shows as 08:00 pm -- 09:00 pm.
        phone.plug.programs[0] = new byte[] {SUNDAY_ON, 1, 0, 20, 0, 21, 0};
        // Slot 3 runs 06:15 to 07:45 on the days of 0xBE. Slots 1 and 2 stay empty, so slot 1 is
        // the first free slot that an add fills in the tests below.
        phone.plug.programs[3] = new byte[] {(byte) 0xBE, 1, 0, 6, 15, 7, 45}; // weekdays
        // Seeding happens before addPlug, and the tests rely on the screens finding these two
        // programs as soon as they open.
        phone.addPlug();
    }

    /**
     * Reaches ScheduleActivity from the first device row's details button, then the Schedule
     * button of DevDetailsActivity.
     */
    private ActivityController<ScheduleActivity> scheduleScreen() {
        ActivityController<DevDetailsActivity> menu =
                Phone.tap(phone.main, phone.row(0).findViewById(R.id.id_btnDevDetails), DevDetailsActivity.class);
        return Phone.tap(menu, R.id.id_btnSchedule, ScheduleActivity.class);
    }

    /**
     * Reaches ScheduleActivity2 by another route: the first row's information button opens
     * DeviceDetailsActivity, whose timer image opens the second list.
     */
    private ActivityController<ScheduleActivity2> secondScheduleScreen() {
        ActivityController<DeviceDetailsActivity> usage = Phone.tap(phone.main,
                phone.row(0).findViewById(R.id.id_information), DeviceDetailsActivity.class);
        return Phone.tap(usage, R.id.timerImageView, ScheduleActivity2.class);
    }

    /**
     * Both schedule screens use the ListView with id idLstViewSchedule, so this lookup serves
     * either of them.
     */
    private static View row(Activity screen, int position) {
        return Phone.row((ListView) screen.findViewById(R.id.idLstViewSchedule), position);
    }

    private static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    /**
     * Hours are 24-hour values: 20 and 21 given here become bytes 20 and 21 in the saved program.
     */
    private static void setTimes(Activity screen, int startHour, int startMin, int endHour, int endMin) {
        TimePicker start = screen.findViewById(R.id.id_timePickerStart);
        start.setHour(startHour);
        start.setMinute(startMin);
        TimePicker end = screen.findViewById(R.id.id_timePickerEnd);
        end.setHour(endHour);
        end.setMinute(endMin);
    }

    private static void answer(int button) {
        // Clicks a button of the latest alert dialog, which is the delete confirmation in these
        // tests, then idles so the checks that follow see what the click caused.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.idle();
    }

    @Test
    public void theScheduleScreenSyncsListsSwitchesAndDeletes() {
        Activity screen = scheduleScreen().get();
        // Rows come in slot order, slot 0 before slot 3, and the slot number is shown with two
        // digits.
        assertEquals(2, ScheduleActivity.scheduleLst.size());
        assertEquals("08:00 pm -- 09:00 pm", rowText(screen, 0, R.id.id_timeDur));
        assertEquals("SlotNum: 00", rowText(screen, 0, R.id.id_slotNum));
        assertEquals("06:15 am -- 07:45 am", rowText(screen, 1, R.id.id_timeDur));
        assertEquals("SlotNum: 03", rowText(screen, 1, R.id.id_slotNum));
        // The empty-list placeholder stays hidden while any program is listed.
        assertEquals(View.GONE, screen.findViewById(R.id.id_idNoSchedule).getVisibility());

        // Flipping the switch on the slot-3 row turns that program off, which the plug records as
        // status byte 0 at index 1.
        row(screen, 1).findViewById(R.id.id_swSchOnOff).performClick();
        Phone.idle();
        assertEquals(0, phone.plug.programs[3][1]);

        row(screen, 1).findViewById(R.id.id_btnSchDel).performClick();
        // Cancelling the delete dialog must leave both programs listed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ScheduleActivity.scheduleLst.size());
        row(screen, 1).findViewById(R.id.id_btnSchDel).performClick();
        // Confirming removes slot 3 from the plug and from scheduleLst. The remaining item still
        // reports slot 0, so a deletion does not renumber slots.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(phone.plug.programs[3]);
        assertEquals(1, ScheduleActivity.scheduleLst.size());
        assertEquals(0, ScheduleActivity.scheduleLst.get(0).slotNum);

        // Delete-all clears the last program, slot 0, and the placeholder shows again.
        Phone.click(screen, R.id.id_btnDelAll);
        assertNull(phone.plug.programs[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_idNoSchedule).getVisibility());
    }

    @Test
    public void addingSendsANewProgramUnlessItOverlapsOnTheSameDay() {
        ActivityController<ScheduleActivity> schedules = scheduleScreen();
        Phone.tapMenu(schedules.get(), R.id.schedule_settings);
        // The list is paused and stopped by hand, as it would be once the started
        // AddScheduleActivity covers it, before that activity is followed.
        schedules.pause().stop();
        ActivityController<AddScheduleActivity> add = Phone.follow(schedules.get(), AddScheduleActivity.class);
        // The expected bytes below carry only the Monday bit, so after these two clicks Monday
        // alone counts as chosen.
        add.get().findViewById(R.id.id_cbMon).performClick();
        add.get().findViewById(R.id.id_cbSun).performClick();
        // 07:00–08:00 on Monday overlaps the seeded 06:15–07:45 weekday program, so the save must
        // be refused with a Conflict toast.
        setTimes(add.get(), 7, 0, 8, 0);
        // Counting the frames the plug has received proves that the refused save wrote nothing to
        // it.
        int sent = phone.plug.received.size();
        Phone.tapMenu(add.get(), R.id.action_save);
        assertEquals("Conflict", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, phone.plug.received.size());

        // 10:00–10:30 overlaps nothing, so the plug stores the program in slot 1, its first free
        // slot. The status byte is 1, taken from the 0x80 bit.
        setTimes(add.get(), 10, 0, 10, 30);
        Phone.tapMenu(add.get(), R.id.action_save);
        assertArrayEquals(new byte[] {MONDAY_ON, 1, 0, 10, 0, 10, 30}, phone.plug.programs[1]);
        // A successful save closes the add screen.
        assertTrue(add.get().isFinishing());
    }

    @Test
    public void editingAListedProgramSendsItsSlotEvenOverAnother() {
        ActivityController<ScheduleActivity> schedules = scheduleScreen();
        ListView list = schedules.get().findViewById(R.id.idLstViewSchedule);
        // Clicking row 1 opens the slot-3 program for editing instead of adding, as the title
        // checked below shows.
        list.performItemClick(row(schedules.get(), 1), 1, 1);
        schedules.pause().stop();
        ActivityController<AddScheduleActivity> edit = Phone.follow(schedules.get(), AddScheduleActivity.class);
        assertEquals("Edit schedule", edit.get().getTitle().toString());
        // 20:30–21:00 overlaps the Sunday 20:00–21:00 program in slot 0, yet the save goes
        // through. It is written as an edit straight into slot 3.
        setTimes(edit.get(), 20, 30, 21, 0);
        Phone.tapMenu(edit.get(), R.id.action_save);
        assertArrayEquals(new byte[] {SUNDAY_ON, 1, 0, 20, 30, 21, 0}, phone.plug.programs[3]);
        assertTrue(edit.get().isFinishing());
    }

    @Test
    public void twentyProgramsDisableAdding() {
        // Filling all 20 slots also replaces the two seeded programs, so the list reaches the
        // plug's limit.
        for (int slot = 0; slot < 20; slot++) {
            phone.plug.programs[slot] = new byte[] {SUNDAY_ON, 1, 0, 1, 0, 1, 30};
        }
        ActivityController<ScheduleActivity> schedules = scheduleScreen();
        assertEquals(20, ScheduleActivity.scheduleLst.size());
        Phone.tapMenu(schedules.get(), R.id.schedule_settings);
        // At the limit, the add menu item starts no activity.
        assertNull(shadowOf(schedules.get()).getNextStartedActivity());
    }

    @Test
    public void aDeadServiceNeitherCrashesTheScheduleScreensNorKeepsOrDoublesTheirBinding() throws Exception {
        Phone.ServiceLink link = phone.linkService();
        // true makes the service dead before the screen is opened, and false only once it is open.
        // Each loop below runs both cases.
        boolean[] diesFirstOrLater = {true, false};
        ActivityController<DeviceDetailsActivity> usage = Phone.tap(phone.main,
                phone.row(0).findViewById(R.id.id_information), DeviceDetailsActivity.class);
        for (boolean diesFirst : diesFirstOrLater) {
            Phone.useWithDeadService(link, diesFirst, usage, usage.get().findViewById(R.id.timerImageView),
                    ScheduleActivity2.class, R.id.id_btnDelAll);
        }
        // The link is revived so that the second list opens normally before its add screens are
        // tried.
        link.dead = false;
        ActivityController<ScheduleActivity2> secondList = Phone.tap(usage, R.id.timerImageView, ScheduleActivity2.class);
        for (boolean diesFirst : diesFirstOrLater) {
            // The add screen opens with the service alive or dead as the case says. The service is
            // dead by the time of the save, which must neither crash nor leave the binding held or
            // released twice.
            link.dead = diesFirst;
            ActivityController<AddScheduleActivity2> add = Phone.tap(secondList, R.id.addTextView, AddScheduleActivity2.class);
            link.dead = true;
            setTimes(add.get(), 10, 0, 10, 30);
            Phone.click(add.get(), R.id.saveTextView);
            Phone.back(add, secondList);
            Phone.assertReleasedOnce(add.get());
        }
        Phone.back(secondList, usage);
        Phone.back(usage, phone.main);

        link.dead = false;
        ActivityController<ScheduleActivity> firstList = scheduleScreen();
        for (boolean diesFirst : diesFirstOrLater) {
            link.dead = diesFirst;
            Phone.tapMenu(firstList.get(), R.id.schedule_settings);
            // This is the same manual pause and stop as in the add test, because the menu item
            // starts the add screen without the list being covered by Robolectric.
            firstList.pause().stop();
            ActivityController<AddScheduleActivity> add = Phone.follow(firstList.get(), AddScheduleActivity.class);
            link.dead = true;
            add.get().findViewById(R.id.id_cbMon).performClick();
            setTimes(add.get(), 10, 0, 10, 30);
            Phone.tapMenu(add.get(), R.id.action_save);
            Phone.back(add, firstList);
            Phone.assertReleasedOnce(add.get());
        }
        // No save reached the plug, so slot 1 stays empty and slot 0 still holds the seeded Sunday
        // program.
        assertNull(phone.plug.programs[1]);
        assertArrayEquals(new byte[] {SUNDAY_ON, 1, 0, 20, 0, 21, 0}, phone.plug.programs[0]);
    }

    @Test
    public void theSecondScheduleScreensDoTheSameJobs() {
        ActivityController<ScheduleActivity2> schedules = secondScheduleScreen();
        Activity screen = schedules.get();
        assertEquals(2, ScheduleActivity2.scheduleLst.size());
        // The second list holds the same two programs, with slot 3 again on row 1.
        assertEquals("SlotNum: 03", rowText(screen, 1, R.id.id_slotNum));

        // This add screen saves through saveTextView instead of a menu item. Each click is
        // followed by idle so that the toast and the plug's stored program are in place before the
        // checks.
        ActivityController<AddScheduleActivity2> add = Phone.tap(schedules, R.id.addTextView, AddScheduleActivity2.class);
        add.get().findViewById(R.id.id_cbMon).performClick();
        add.get().findViewById(R.id.id_cbSun).performClick();
        setTimes(add.get(), 7, 0, 8, 0);
        add.get().findViewById(R.id.saveTextView).performClick();
        Phone.idle();
        // This is the same Monday conflict with the weekday program that the first add screen
        // refuses.
        assertEquals("Conflict", ShadowToast.getTextOfLatestToast());
        setTimes(add.get(), 10, 0, 10, 30);
        add.get().findViewById(R.id.saveTextView).performClick();
        Phone.idle();
        assertArrayEquals(new byte[] {MONDAY_ON, 1, 0, 10, 0, 10, 30}, phone.plug.programs[1]);
        assertTrue(add.get().isFinishing());
        Phone.back(add, schedules);
        // Back on the list, the new slot-1 program shows as a third item.
        assertEquals(3, ScheduleActivity2.scheduleLst.size());

        // Row 0 is slot 0, so switching it off sets that slot's status byte to 0.
        Switch first = row(screen, 0).findViewById(R.id.id_swSchOnOff);
        first.performClick();
        Phone.idle();
        assertEquals(0, phone.plug.programs[0][1]);
        row(screen, 0).findViewById(R.id.id_btnSchDel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(phone.plug.programs[0]);
        assertEquals(2, ScheduleActivity2.scheduleLst.size());
        // The deleted Sunday 20:00-21:00 is free again on the list this screen shows.
        add = Phone.tap(schedules, R.id.addTextView, AddScheduleActivity2.class);
        // No day box is clicked, yet the expected type byte is SUNDAY_ON, so this add screen
        // starts with Sunday chosen. The freed slot 0 is now the first free slot and takes the
        // program.
        setTimes(add.get(), 20, 0, 21, 0);
        add.get().findViewById(R.id.saveTextView).performClick();
        Phone.idle();
        assertArrayEquals(new byte[] {SUNDAY_ON, 1, 0, 20, 0, 21, 0}, phone.plug.programs[0]);
        Phone.back(add, schedules);
        // Delete-all empties every slot, including slot 3, which had been held until now.
        Phone.click(screen, R.id.id_btnDelAll);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_idNoSchedule).getVisibility());
        assertFalse(phone.plug.programs[3] != null);
    }
}
