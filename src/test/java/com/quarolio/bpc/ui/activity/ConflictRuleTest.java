/*
 * Checks that an Item records one occupied minute range per day bit set. It also checks that
 * AddScheduleActivity.checkScheduleConflict flags a new program against scheduleLst only when the
 * two overlap or touch on a shared day.
 */
package com.quarolio.bpc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarolio.bpc.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Item's occupied ranges and the conflict rule behind the "Conflict" toast. */
@RunWith(RobolectricTestRunner.class)
public class ConflictRuleTest {
    private static final byte SUNDAY = 0x40;
    private AddScheduleActivity add;

    @Before
    public void setUp() {
        ScheduleActivity.scheduleLst.clear();
        // The only listed program runs 08:00 to 09:00 on the Sunday bit, and every case below is
        // checked against it.
        ScheduleActivity.scheduleLst.add(new Item("", "", true, 0, 8, 0, 9, 0, SUNDAY));
        add = Robolectric.buildActivity(AddScheduleActivity.class).get();
    }

    @Test
    public void anItemOccupiesOneRangePerChosenDay() {
        // A day mask of 0 gives no ranges, 0x41 gives two and 0x7F gives seven: one per set bit,
        // in ascending order.
        assertEquals(0, new Item("", "", true, 0, 8, 0, 9, 0, 0).occupyStartTimeInMin.size());
        Item weekend = new Item("", "", true, 0, 8, 0, 9, 0, 0x41);
        assertEquals(2, weekend.occupyStartTimeInMin.size());
        assertEquals(2, weekend.occupyEndTimeInMin.size());
        assertTrue(weekend.occupyStartTimeInMin.get(0) < weekend.occupyStartTimeInMin.get(1));
        assertEquals(7, new Item("", "", true, 0, 8, 0, 9, 0, 0x7F).occupyStartTimeInMin.size());
    }

    @Test
    public void onlyOverlappingOrTouchingTimesOfTheWeekConflict() {
        assertTrue(conflict(8, 30, 9, 30, SUNDAY));
        // Starting exactly at 09:00, where the listed program ends, still conflicts, so touching
        // ranges count. 10:00–11:00 leaves a gap and passes.
        assertTrue(conflict(9, 0, 10, 0, SUNDAY));
        assertTrue(conflict(7, 0, 10, 0, SUNDAY));
        assertFalse(conflict(10, 0, 11, 0, SUNDAY));
        // 0x20 shares no day with Sunday, and an empty day mask occupies nothing, so neither case
        // conflicts.
        assertFalse(conflict(4, 0, 4, 30, (byte) 0x20));
        assertFalse(conflict(8, 30, 9, 30, (byte) 0));
    }

    private boolean conflict(int beginHr, int beginMin, int endHr, int endMin, byte days) {
        return add.checkScheduleConflict((byte) beginHr, (byte) beginMin, (byte) endHr, (byte) endMin, days);
    }
}
