package com.quarolio.bpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;
import com.quarolio.bpc.stub.BpcLauncher;
import com.quarolio.bpc.stub.StandInPlug;
import com.quarolio.bpc.ui.activity.BleActivity;
import com.quarolio.bpc.ui.activity.MainActivity;
import com.quarolio.bpc.ui.activity.ScheduleActivity;
import com.quarolio.bpc.ui.activity.ScheduleActivity2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Test helper: a clean phone with one stand-in plug, and the taps a user makes. */
public class Phone {
    public static final String MAC = "00:11:22:33:44:55";
    public final StandInPlug plug;
    public ActivityController<MainActivity> main;

    public Phone() {
        resetAppStatics();
        BpcLauncher.preparePhone();
        plug = new StandInPlug(MAC, "BPC 01");
        plug.switchOn();
    }

    /** The app keeps its state in static fields, which outlive one test in Robolectric's sandbox. */
    static void resetAppStatics() {
        try {
            for (String name : new String[] {"mBluetooth", "goDiscoverService"}) {
                Field field = BleService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("mBluetooth") ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BleService.mState = BleService.State.UNKNOWN;
        BleService.stateLst.clear();
        Arrays.fill(BleService.mArrState, BleService.State.UNKNOWN);
        BleService.isSyncFlashData = false;
        BleService.mDeviceAddress = null;
        BleManager.mGattLst.clear();
        BleManager.sockStatusLst.clear();
        BleManager.sleepTimerStatusLst.clear();
        BleManager.monitoringVal = 0;
        MainActivity.mainDevLst.clear();
        MainActivity.mBleManager = new BleManager();
        ScheduleActivity.scheduleLst.clear();
        ScheduleActivity2.scheduleLst.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap on a view of the screen, and what follows from it. */
    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public MainActivity startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return main.get();
    }

    /** A new process: the app's static state starts over, its saved files stay. */
    public MainActivity restartApp() throws Exception {
        main.pause().stop().destroy();
        resetAppStatics();
        BpcLauncher.preparePhone();
        return startApp();
    }

    /** Opens the activity the current one asked for; the current one goes to the background. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        idle();
        return next;
    }

    /** Taps a view that starts another screen; the current screen goes to the background. */
    public static <T extends Activity> ActivityController<T> tap(ActivityController<?> from, View view, Class<T> to) {
        view.performClick();
        from.pause().stop();
        return follow(from.get(), to);
    }

    public static <T extends Activity> ActivityController<T> tap(ActivityController<?> from, int viewId, Class<T> to) {
        return tap(from, from.get().findViewById(viewId), to);
    }

    /** Closes the top screen; the one under it comes back to the front. */
    public static void back(ActivityController<?> top, ActivityController<?> under) {
        top.pause().stop().destroy();
        under.restart().resume();
        idle();
    }

    /** Starts the app, taps +, lets the plug answer the scan and taps it: job 2. */
    public MainActivity addPlug() throws Exception {
        startApp();
        return add(plug);
    }

    /** From the main screen: +, the plug's answer to the scan, a tap on it. */
    public MainActivity add(StandInPlug which) {
        MainActivity activity = main.get();
        activity.findViewById(R.id.addImageView).performClick();
        main.pause().stop();
        ActivityController<BleActivity> scan = follow(activity, BleActivity.class);
        which.advertise();
        idle();
        ListView list = scan.get().findViewById(R.id.idLstViewScanDev);
        list.performItemClick(null, 0, 0);
        idleFor(1500);
        if (!scan.get().isFinishing()) {
            throw new AssertionError("the scan screen stayed open");
        }
        back(scan, main);
        return activity;
    }

    /** The row of the main list at a position, as drawn. */
    public View row(int position) {
        return row(main.get().findViewById(R.id.idLstViewPairedDev), position);
    }

    /** The row of a list at a position, after a layout pass draws the rows. */
    public static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Runs an options-menu item's android:onClick as a tap in the action bar does. */
    public static void tapMenu(Activity activity, int itemId) {
        android.view.Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(itemId, 0);
        idle();
    }
}
