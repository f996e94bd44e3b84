package com.quarolio.bpc;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Test helper: a clean phone with one stand-in plug, and the taps a user makes. */
public class Phone {
    /**
     * Bluetooth address of the default plug; the tests compare rows and static maps against it.
     */
    public static final String MAC = "00:11:22:33:44:55";
    public final StandInPlug plug;
    /**
     * Set by startApp, and replaced by it on every start and restart.
     */
    public ActivityController<MainActivity> main;
    /**
     * Set by preparePhone again on every restart; linkService binds through the newest one.
     */
    private BleService service;

    public Phone() {
        // The statics are reset before anything else, so no state from an earlier test reaches the
        // new plug or service.
        resetAppStatics();
        service = BpcLauncher.preparePhone();
        plug = new StandInPlug(MAC, "BPC 01");
        plug.switchOn();
    }

    /** The app keeps its state in static fields, which outlive one test in Robolectric's sandbox. */
    static void resetAppStatics() {
        // mBluetooth and goDiscoverService are set by reflection, mBluetooth to null and
        // goDiscoverService to false. A missing field turns into an AssertionError, so the test
        // fails at setup.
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
        // Runs every task now due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due, such as the
        // delayed finish of the scan screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap on a view of the screen, and what follows from it. */
    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public MainActivity startApp() throws Exception {
        // setup runs create, start, resume and makes the screen visible, as a launcher start does.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return main.get();
    }

    /** A new process: the app's static state starts over, its saved files stay. */
    public MainActivity restartApp() throws Exception {
        // Only the process state is dropped: SharedPreferences and the database survive, so saved
        // plugs and records come back.
        main.pause().stop().destroy();
        resetAppStatics();
        service = BpcLauncher.preparePhone();
        return startApp();
    }

    /** Opens the activity the current one asked for; the current one goes to the background. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // The intent is taken off the shadow's queue, so each started activity can be followed
        // only once. A different or missing one fails with the intent in the message.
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
        // The click comes first so the start request is recorded; the screen is paused and stopped
        // before the new one is built.
        view.performClick();
        from.pause().stop();
        return follow(from.get(), to);
    }

    public static <T extends Activity> ActivityController<T> tap(ActivityController<?> from, int viewId, Class<T> to) {
        return tap(from, from.get().findViewById(viewId), to);
    }

    /** Closes the top screen; the one under it comes back to the front. */
    public static void back(ActivityController<?> top, ActivityController<?> under) {
        // The top screen is fully destroyed, so its bindings and receivers are gone before the one
        // under it resumes.
        top.pause().stop().destroy();
        under.restart().resume();
        idle();
    }

    /** Starts the app, taps +, lets the plug answer the scan and taps it. */
    public MainActivity addPlug() throws Exception {
        startApp();
        return add(plug);
    }

    /** From the main screen: +, the plug's answer to the scan, a tap on it. */
    public MainActivity add(StandInPlug which) {
        MainActivity activity = main.get();
        activity.findViewById(R.id.addImageView).performClick();
        main.pause().stop();
        // Only the scan screen started by the + click is followed; any other screen fails.
        ActivityController<BleActivity> scan = follow(activity, BleActivity.class);
        which.advertise();
        idle();
        ListView list = scan.get().findViewById(R.id.idLstViewScanDev);
        // Position 0 is taken, so the advertising plug must be the first entry in the scan list.
        list.performItemClick(null, 0, 0);
        // The scan screen finishes after a delay, so 1.5 s of clock time passes before the check.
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
        // Without a layout pass the ListView has no child views. The fixed 1080 by 1920 size lets
        // it create its rows. getChildAt counts from the first visible row and gives null past the
        // last one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** The service as the screens that bind from now on reach it; it can die under them. */
    public static class ServiceLink extends IMessenger.Stub {
        private final Messenger service;
        public boolean dead;

        ServiceLink(Messenger service) {
            this.service = service;
        }

        @Override
        public void send(Message message) throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
            service.send(message);
        }
    }

    public ServiceLink linkService() {
        Application app = RuntimeEnvironment.getApplication();
        // The real service's binder is wrapped, and Robolectric hands the link to every later
        // bindService call for BleService; screens bound before this call keep their old binding.
        ServiceLink link = new ServiceLink(new Messenger(service.onBind(null)));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), link);
        return link;
    }

    /** After a screen is left: it let go of its binding to the service, and only once. */
    public static void assertReleasedOnce(Activity screen) throws ReflectiveOperationException {
        // getDeclaredField looks only at the activity's own class, so the screen must declare
        // mConnection itself.
        Field field = screen.getClass().getDeclaredField("mConnection");
        field.setAccessible(true);
        ServiceConnection connection = (ServiceConnection) field.get(screen);
        Application app = RuntimeEnvironment.getApplication();
        // The connection must be gone from the bound list and appear exactly once among unbinds; a
        // second unbind would count 2.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), connection));
    }

    /**
     * Opens a screen with a view of another while the service is dead, or lets it die once the
     * screen is open; taps the screen's command, if any, and goes back.
     */
    public static void useWithDeadService(ServiceLink link, boolean diesFirst, ActivityController<?> from,
            View opener, Class<? extends Activity> type, int command) throws ReflectiveOperationException {
        // The link is dead from the start when diesFirst is set, and dead in any case once the
        // screen is open, so the command and the closing both run against a dead service.
        link.dead = diesFirst;
        ActivityController<? extends Activity> screen = tap(from, opener, type);
        link.dead = true;
        if (command != 0) {
            click(screen.get(), command);
        }
        back(screen, from);
        assertReleasedOnce(screen.get());
    }

    /** Runs an options-menu item's android:onClick as a tap in the action bar does. */
    public static void tapMenu(Activity activity, int itemId) {
        // The PopupMenu is used only to obtain an empty Menu for the activity to fill.
        android.view.Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // performIdentifierAction runs the item as the action bar would, including an
        // android:onClick handler declared in the menu XML.
        menu.performIdentifierAction(itemId, 0);
        idle();
    }
}
