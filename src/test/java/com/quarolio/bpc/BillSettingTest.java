/*
 * Checks that the bill settings screen starts from its default unit price and cut-off date, that
 * dialog entries it accepts replace the shown values while ones it rejects leave them unchanged,
 * and that Save writes both values to the "BILL_SETTINGS" preferences. A fresh copy of the screen
 * must then read those saved values back. Each entry goes through enter, which drives the dialog a
 * tap opens, and text, which reads what the screen shows.
 */
package com.quarolio.bpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolio.bpc.ui.activity.BillSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bill settings. */
@RunWith(RobolectricTestRunner.class)
public class BillSettingTest {

    /**
     * Tapping the view opens an AlertDialog whose content view is an EditText. The value is typed
     * there and the positive button is pressed. The final idle runs the work the button posts, so
     * the next assertion sees the updated screen.
     */
    private static void enter(Activity screen, int field, String value) {
        screen.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void savedSettingsShowAgainAndBadInputKeepsTheOldValue() throws Exception {
        Phone phone = new Phone();
        phone.startApp();
        ActivityController<BillSettingActivity> bill =
                Phone.tap(phone.main, R.id.billImageView, BillSettingActivity.class);
        Activity screen = bill.get();
        // With nothing saved yet, the screen shows its defaults.
        assertEquals("$ 6.0", text(screen, R.id.unitPriceTextView));
        assertEquals("1", text(screen, R.id.cutOffDateTextView));

        // Both the layout rows and their text views open the entry dialog, so either can be
        // tapped.
        enter(screen, R.id.unitPriceRelativeLayout, "7.5");
        enter(screen, R.id.cutOffDateTextView, "15");
        // "1.5" is not a whole day and "" is no price, so both are refused and 7.5 and 15 stay on
        // screen.
        enter(screen, R.id.cutOffDateRelativeLayout, "1.5");
        enter(screen, R.id.unitPriceTextView, "");
        assertEquals("$ 7.5", text(screen, R.id.unitPriceTextView));
        assertEquals("15", text(screen, R.id.cutOffDateTextView));

        screen.findViewById(R.id.saveTextView).performClick();
        Phone.idle();
        // The key is read as "cuff_off_date", the name the screen stores it under.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("BILL_SETTINGS", 0);
        assertEquals(7.5f, saved.getFloat("unit_price", 0), 0);
        assertEquals(15, saved.getInt("cuff_off_date", 0));

        // Cancel only finishes the screen. The lifecycle is then run down by hand, so the screen
        // opened next is a new instance that can only know 7.5 and 15 from what was saved.
        screen.findViewById(R.id.cancelTextView).performClick();
        assertTrue(screen.isFinishing());
        bill.pause().stop().destroy();
        screen = Phone.tap(phone.main, R.id.billImageView, BillSettingActivity.class).get();
        assertEquals("$ 7.5", text(screen, R.id.unitPriceTextView));
        assertEquals("15", text(screen, R.id.cutOffDateTextView));
    }
}
