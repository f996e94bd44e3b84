/*
 * Checks how the history screen copies the plug's daily flash records into the "stopwatch" table
 * of Bpc.db and draws them by day, week and month. setUp loads the plug with four days, each with
 * 24 hourly values from hours, before connecting it. Expected sums come from dayPower. The tests
 * open the screen with openUsage and press sync. They then compare row counts from storedRows, the
 * points the plot draws from drawn, and the date it is labelled with from label and date.
 */
package com.quarolio.bpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.quarolio.bpc.database.BpcDbHelper;
import com.quarolio.bpc.ui.activity.DevDetailsActivity;
import com.quarolio.bpc.ui.activity.DeviceDetailsActivity;
import com.quarolio.bpc.ui.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The plug's flash records stored in Bpc.db and drawn by day, week and month. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * A fresh Phone each test; setUp gives its plug four days of records before connecting it.
     */
    private Phone phone;
    /**
     * The four record days in order; index i holds the day loaded with hours(i + 1).
     */
    private final List<Calendar> days = new ArrayList<Calendar>();
    /**
     * The history screen now open, or null; openUsage closes it before opening a new one.
     */
    private ActivityController<DeviceDetailsActivity> usage;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Calendar tuesday = Calendar.getInstance();
        // Starting from March 1 of last year keeps every record day in the past. Moving forward to
        // the first Tuesday leaves room for a second day in the same week.
        tuesday.set(tuesday.get(Calendar.YEAR) - 1, Calendar.MARCH, 1);
        while (tuesday.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
            tuesday.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Two days of one week, one of the next week in the same month, one of the next month.
        for (int offset : new int[] {0, 1, 7, 49}) {
            Calendar day = (Calendar) tuesday.clone();
            day.add(Calendar.DAY_OF_MONTH, offset);
            days.add(day);
            // days.size() is 1 for the first day, so the days get hours(1) to hours(4).
            phone.plug.addDailyRecord(day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR), hours(days.size()));
        }
        phone.addPlug();
    }

    /** Hour h of day n holds 10n + h, so the day sums to 240n + 276. */
    private static int[] hours(int n) {
        // For n = 1, hour 0 holds 10 and hour 23 holds 33; the 24 hours sum to 240 + 276 = 516,
        // since 0 + 1 + … + 23 = 276.
        int[] hours = new int[24];
        for (int h = 0; h < 24; h++) {
            hours[h] = 10 * n + h;
        }
        return hours;
    }

    private static int dayPower(int n) {
        return 240 * n + 276;
    }

    private Activity openUsage() {
        // Closing the current screen first keeps a single history screen alive, and the new one
        // reads the database from scratch.
        if (usage != null) {
            Phone.back(usage, phone.main);
        }
        usage = Phone.tap(phone.main, phone.row(0).findViewById(R.id.id_information), DeviceDetailsActivity.class);
        return usage.get();
    }

    private static long storedRows() {
        // Counts every row in the table, whatever day it belongs to.
        return DatabaseUtils.queryNumEntries(
                new BpcDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "stopwatch");
    }

    private static List<Integer> drawn(Activity screen) {
        // Reads the first series on the plot and truncates each y value to an int.
        XYSeries series = ((XYPlot) screen.findViewById(R.id.mySimpleXYPlot)).getSeriesSet().iterator().next();
        List<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < series.size(); i++) {
            values.add(series.getY(i).intValue());
        }
        return values;
    }

    private static String label(Activity screen) {
        return ((XYPlot) screen.findViewById(R.id.mySimpleXYPlot)).getDomainLabel();
    }

    private String date(int index) {
        // Formats the day as the plot labels its domain, "dd MM yyyy".
        return new SimpleDateFormat("dd MM yyyy").format(days.get(index).getTime());
    }

    @Test
    public void syncedRecordsAreStoredAndDrawnByDayWeekAndMonth() {
        Activity screen = openUsage();
        // Nothing stored yet: each mode has nothing to draw.
        for (int mode : new int[] {R.id.dayTextView, R.id.weekTextView, R.id.monthTextView}) {
            screen.findViewById(mode).performClick();
        }
        screen.findViewById(R.id.syncImageView).performClick();
        Phone.idle();
        // One row per record day.
        assertEquals(4, storedRows());

        screen = openUsage();
        assertEquals(date(0), label(screen));
        // The day view draws seven points from day 1: hours 0, 4, 8, 12, 16 and 20, then hour 23,
        // giving 10 + 0 up to 10 + 20 and then 33.
        assertEquals(List.of(10, 14, 18, 22, 26, 30, 33), drawn(screen));
        assertFalse(screen.findViewById(R.id.btn_hisPrev).isEnabled());
        for (int i = 0; i < 3; i++) {
            // Three steps from the first day reach the fourth, the last stored day, so Next is
            // disabled there.
            screen.findViewById(R.id.btn_hisNxt).performClick();
        }
        assertEquals(date(3), label(screen));
        assertEquals(List.of(40, 44, 48, 52, 56, 60, 63), drawn(screen));
        assertFalse(screen.findViewById(R.id.btn_hisNxt).isEnabled());
        screen.findViewById(R.id.btn_hisPrev).performClick();
        assertEquals(date(2), label(screen));
        assertTrue(screen.findViewById(R.id.btn_hisNxt).isEnabled());

        // Back on the last day, the week view sums days 1 and 2 into one point, 516 + 756, and
        // shows days 3 and 4 alone.
        screen.findViewById(R.id.btn_hisNxt).performClick();
        screen.findViewById(R.id.weekTextView).performClick();
        assertEquals(List.of(dayPower(1) + dayPower(2), dayPower(3), dayPower(4)), drawn(screen));
        // The buttons step through the weeks, and the axis numbers each week.
        for (int i = 0; i < 3; i++) {
            // After three steps Next is disabled. The calculated x range reaches 3, and the axis
            // shows index 1 as "2", so weeks are numbered from 1.
            screen.findViewById(R.id.btn_hisNxt).performClick();
        }
        assertFalse(screen.findViewById(R.id.btn_hisNxt).isEnabled());
        XYPlot plot = screen.findViewById(R.id.mySimpleXYPlot);
        plot.calculateMinMaxVals();
        assertEquals(3, plot.getCalculatedMaxX().intValue());
        assertEquals("2", plot.getDomainValueFormat().format(1.0));
        screen.findViewById(R.id.monthTextView).performClick();
        // Days 1 to 3 fall in March and day 4 in the next month, so the month view has two points.
        assertEquals(List.of(dayPower(1) + dayPower(2) + dayPower(3), dayPower(4)), drawn(screen));
        // Going back to the day view starts again at the first day, so Previous is disabled and
        // Next is enabled.
        screen.findViewById(R.id.dayTextView).performClick();
        assertEquals(date(0), label(screen));
        assertTrue(screen.findViewById(R.id.btn_hisNxt).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_hisPrev).isEnabled());

        // Leaving the screen ends the sync: later 20-byte acks are not stored as records.
        Phone.back(usage, phone.main);
        Activity settings = Phone.tap(Phone.tap(phone.main, phone.row(0).findViewById(R.id.id_btnDevDetails),
                DevDetailsActivity.class), R.id.id_btnSettings, SettingsActivity.class).get();
        for (int i = 0; i < 3; i++) {
            // The clock answers arrive after the screen has closed and must not be stored, so the
            // count stays at 4.
            Phone.click(settings, R.id.id_btnGetClock);
        }
        assertEquals(4, storedRows());
    }

    @Test
    public void aDeadServiceNeitherCrashesTheSyncNorKeepsOrDoublesTheBinding() throws Exception {
        Phone.ServiceLink link = phone.linkService();
        for (boolean diesFirst : new boolean[] {true, false}) {
            // The screen is opened twice, with the service dead before it opens and then dying
            // once it is open; each time sync is tapped and the binding must be released once.
            Phone.useWithDeadService(link, diesFirst, phone.main, phone.row(0).findViewById(R.id.id_information),
                    DeviceDetailsActivity.class, R.id.syncImageView);
        }
        // Nothing got through the dead link, so nothing was stored.
        assertEquals(0, storedRows());
    }

    @Test
    public void aLaterSyncAsksOnlyForDaysAfterTheNewestStored() {
        Activity screen = openUsage();
        screen.findViewById(R.id.syncImageView).performClick();
        Phone.idle();
        Calendar later = (Calendar) days.get(3).clone();
        later.add(Calendar.DAY_OF_MONTH, 3);
        // A fifth day, three days after the newest stored one, appears on the plug only after the
        // first sync.
        phone.plug.addDailyRecord(later.get(Calendar.YEAR), later.get(Calendar.DAY_OF_YEAR), hours(5));

        screen = openUsage();
        screen.findViewById(R.id.syncImageView).performClick();
        Phone.idle();
        // The sync request is the last frame the plug received. Bytes 9 and 10 hold, big-endian,
        // the day of the year of the newest stored record, so only the new day comes back and the
        // table grows to 5 rows.
        byte[] request = phone.plug.received.get(phone.plug.received.size() - 1);
        assertEquals(3, request[8]);
        assertEquals(days.get(3).get(Calendar.DAY_OF_YEAR), ((request[9] & 0xFF) << 8) | (request[10] & 0xFF));
        assertEquals(5, storedRows());
    }
}
