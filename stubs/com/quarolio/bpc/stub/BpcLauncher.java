/*
 * Stand-in for the phone: starts the app under Robolectric. It does the phone's part and no
 * more (Bluetooth on, BleService created and bound as Android would), switches on a stand-in
 * plug, starts the activity that the manifest names as the launcher and prints its screen.
 * Run it with the start command in README.md.
 */
package com.quarolio.bpc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolio.bpc.ble.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BpcLauncher {
    /** The running service, held as Android holds it: its handler keeps only a weak reference. */
    private static BleService running;

    /** Bluetooth on, and BleService created and bound for every bindService of the app. */
    public static BleService preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // onBind is called once here with a null Intent, whereas Android passes the Intent given
        // to bindService.
        running = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), running.onBind(null));
        // As on a phone, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return running;
    }

    /** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
    public static Activity startApp() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        preparePhone();
        new StandInPlug("00:11:22:33:44:55", "BPC 01").switchOn();
        Activity activity = startApp();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
