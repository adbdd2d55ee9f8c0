/*
 * Drives the app's screen, service and boot receiver from the launcher start onward. Each test
 * opens the main screen through StartApp.launch, sets the timer spinner and check boxes, and
 * clicks a button or menu item. It then inspects the service starts and stops the shadow
 * application recorded, the running KeepOnService, its notification and the saved preferences. The
 * helpers depend on order: a click must record a start before startedService can pick it up and
 * run it, and every service built that way is kept so the @After method can stop its task.
 */
package com.weltedor.android.screenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.weltedor.android.screenon.helpers.AppUtils;
import com.weltedor.android.screenon.helpers.LabeledItem;
import com.weltedor.android.screenon.helpers.PrefKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's features, each run from the start through the classes the manifest joins. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    /**
     * The fixed order of the four boxes, which both open and assertChecks index by; assertChecks'
     * states follow it: dimmed, service, resume, resume on reboot.
     */
    private static final int[] CHECK_BOXES = {R.id.chkbox_dimmed, R.id.chkbox_service, R.id.chkbox_resume, R.id.chkbox_resume_reboot};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service a test built through startedService, so stopTickingThreads can stop each one's
     * task after the test.
     */
    private final List<KeepOnService> services = new ArrayList<>();

    @After
    public void stopTickingThreads() {
        for (KeepOnService service : services)
            service.stopTask();
    }

    /** Opens the main screen as the launcher does, picks the spinner entry and sets the check boxes. */
    @SuppressWarnings("unchecked")
    private ActivityController<ScreenOnActivity> open(int spinnerPosition, Integer... checkedBoxes) throws Exception {
        // The unchecked cast holds only while the manifest's launcher activity is
        // ScreenOnActivity; any other activity would fail at get() on the next line.
        ActivityController<ScreenOnActivity> controller = (ActivityController<ScreenOnActivity>) StartApp.launch();
        ScreenOnActivity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.spinner_timer)).setSelection(spinnerPosition);
        // Every box is set explicitly, checked only when listed, so states restored from saved
        // preferences during setup are overwritten; open(1, R.id.chkbox_dimmed) leaves only the
        // dimmed box checked.
        for (int box : CHECK_BOXES)
            ((CheckBox) activity.findViewById(box)).setChecked(Arrays.asList(checkedBoxes).contains(box));
        return controller;
    }

    /**
     * Opens the screen with the given choices and clicks one button; the activity is returned so a
     * test can check whether it is finishing.
     */
    private ScreenOnActivity click(int buttonId, int spinnerPosition, Integer... checkedBoxes) throws Exception {
        ScreenOnActivity activity = open(spinnerPosition, checkedBoxes).get();
        activity.findViewById(buttonId).performClick();
        return activity;
    }

    /** The next start of KeepOnService, passing over those of the ads SDK; null when there is none. */
    private Intent nextServiceStart() {
        Intent intent;
        // The shadow hands out each recorded start once, in order, so starts of other components
        // are consumed and skipped; the loop ends at the first KeepOnService start, or at null
        // when the queue runs out.
        do
            intent = shadowOf(app).getNextStartedService();
        while (intent != null && !new ComponentName(app, KeepOnService.class).equals(intent.getComponent()));
        return intent;
    }

    /** Runs KeepOnService with the intent that the app sent, as the system does. */
    private KeepOnService startedService() {
        Intent intent = nextServiceStart();
        // Replays only the recorded intent: create and startCommand with flags 0 and start id 1
        // run onCreate and onStartCommand as the system would, after which the lock and
        // notification can be inspected.
        KeepOnService service = Robolectric.buildService(KeepOnService.class, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    private Notification notification() {
        // Looks up the notification posted under id 10001, which the tests treat as the service's;
        // the result is null when none is posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
    }

    private String notificationText() {
        // Throws NullPointerException when there is no notification or it carries no text.
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The states of the dimmed, service, resume and resume-on-reboot check boxes. */
    private static void assertChecks(ScreenOnActivity activity, boolean... states) {
        // states needs at least four entries; states[i] is compared with the box at
        // CHECK_BOXES[i].
        for (int i = 0; i < CHECK_BOXES.length; i++)
            assertEquals(states[i], ((CheckBox) activity.findViewById(CHECK_BOXES[i])).isChecked());
    }

    private SharedPreferences servicePrefs() {
        return app.getSharedPreferences(PrefKeys.servicePrefName, Context.MODE_PRIVATE);
    }

    @Test
    public void startOpensTheMainScreenWithItsViewsFilled() throws Exception {
        // The choices are committed synchronously before launch, so the screen must read them
        // back: dimmed and resume on reboot come out checked, service and resume unchecked.
        app.getSharedPreferences("ScreenOnActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("Key_AllowDim", true).putBoolean("Key_RunAsService", false).putBoolean("Key_ResumeOnReboot", true).commit();
        ScreenOnActivity activity = (ScreenOnActivity) StartApp.launch().get();

        assertSame(app, App.getAppContext());
        Spinner spinner = activity.findViewById(R.id.spinner_timer);
        String[] labels = app.getResources().getStringArray(R.array.on_options);
        String[] values = app.getResources().getStringArray(R.array.on_option_values);
        assertEquals(labels.length, spinner.getCount());
        // Only the last spinner item is checked; its label and parsed integer value must match the
        // last entries of the two arrays.
        LabeledItem last = (LabeledItem) spinner.getItemAtPosition(labels.length - 1);
        assertEquals(labels[labels.length - 1], last.toString());
        assertEquals(Integer.parseInt(values[values.length - 1]), last.value);
        assertChecks(activity, true, false, false, true);
    }

    @Test
    public void systemButtonRunsTheServiceWithoutLockOrStopsIt() throws Exception {
        // Position 0 with only the service box checked: the service must run without a wake lock,
        // show the on_system text, and the screen must finish.
        ScreenOnActivity activity = click(R.id.btn_system, 0, R.id.chkbox_service);
        KeepOnService service = startedService();
        assertNull(service.wakeLock);
        assertEquals(app.getString(R.string.on_system), notificationText());
        assertTrue(activity.isFinishing());

        // The second click leaves every box unchecked, so the same button must now record a stop
        // of KeepOnService and no start.
        click(R.id.btn_system, 0);
        assertNull(nextServiceStart());
        assertEquals(KeepOnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void alwaysButtonHoldsADimOrBrightLockAndShowsTheUsedTime() throws Exception {
        // One pass with the dimmed box and one with only the service box, so the lock level must
        // be SCREEN_DIM_WAKE_LOCK first and SCREEN_BRIGHT_WAKE_LOCK second.
        for (boolean dim : new boolean[] {true, false}) {
            click(R.id.btn_always, 0, dim ? R.id.chkbox_dimmed : R.id.chkbox_service);
            KeepOnService service = startedService();
            assertTrue(service.wakeLock.isHeld());
            // WakeLock exposes no public getter for its flags, so they are read reflectively.
            int flags = ReflectionHelpers.getField(service.wakeLock, "mFlags");
            assertEquals(dim ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags);
            // The text must be exactly two colon-separated two-digit fields, e.g. 00:00 just after
            // the start.
            assertTrue(notificationText().matches("\\d\\d:\\d\\d"));
            assertEquals(R.mipmap.screen_on, notification().icon);
        }
    }

    @Test
    public void timerButtonHoldsTheLockForTheSpinnersMinutes() throws Exception {
        String remain = app.getString(R.string.label_remain) + ": ";
        for (int position : new int[] {0, 1}) {
            // The minutes come from the same values array that fills the spinner; positions 0 and
            // 1 cover its first two entries.
            int minutes = Integer.parseInt(app.getResources().getStringArray(R.array.on_option_values)[position]);
            click(R.id.btn_next, position);
            KeepOnService service = startedService();
            assertTrue(service.wakeLock.isHeld());
            assertTrue(notificationText().startsWith(remain));
            assertEquals(minutes, notification().number);
            assertEquals(R.mipmap.screen_on, notification().icon);

            // Moves the last tick back by the whole timer, e.g. 5 minutes becomes 300000 ms, so
            // the next buildNotification sees the time used up and must drop the lock, show 00:00
            // and switch to the off icon.
            service.lastTickTime -= minutes * 60000L;
            service.buildNotification();
            assertNull(service.wakeLock);
            assertEquals(remain + "00:00", notificationText());
            assertEquals(R.mipmap.screen_off, notification().icon);
        }
    }

    @Test
    public void exitButtonStopsTheServiceReleasingLockAndNotification() throws Exception {
        click(R.id.btn_always, 0);
        KeepOnService service = startedService();
        // Kept before exit so the same lock object can be checked as released after the service is
        // destroyed.
        PowerManager.WakeLock lock = service.wakeLock;

        click(R.id.btn_exit, 0);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(KeepOnService.class.getName(), stopped.getComponent().getClassName());
        // Only the stop is recorded, so onDestroy is called by hand to run the service's teardown.
        service.onDestroy();
        assertTrue(service.stopRequested);
        assertFalse(lock.isHeld());
        assertNull(notification());
    }

    @Test
    public void closeButtonClosesTheScreenAndSavesTheChoices() throws Exception {
        // Position 1 with only the dimmed box checked; close must finish the screen without
        // starting the service.
        ActivityController<ScreenOnActivity> controller = open(1, R.id.chkbox_dimmed);
        controller.get().findViewById(R.id.btn_close).performClick();
        assertTrue(controller.get().isFinishing());
        assertNull(nextServiceStart());
        // The choices are expected in the service preferences only after the screen is paused.
        controller.pause();
        assertTrue(servicePrefs().getBoolean("Key_AllowDim", false));
        assertFalse(servicePrefs().getBoolean("Key_RunAsService", true));
    }

    @Test
    public void settingsAreSavedOnLeavingAndShownAgain() throws Exception {
        // Always mode with both resume boxes checked, then a full teardown; the next launch must
        // show position 1 with only the two resume boxes checked.
        ActivityController<ScreenOnActivity> first = open(1, R.id.chkbox_resume, R.id.chkbox_resume_reboot);
        first.get().findViewById(R.id.btn_always).performClick();
        first.pause().stop().destroy();
        assertTrue(servicePrefs().getBoolean("Key_ResumeOnReboot", false));

        ActivityController<?> again = StartApp.launch();
        ScreenOnActivity activity = (ScreenOnActivity) again.get();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_timer)).getSelectedItemPosition());
        assertChecks(activity, false, false, true, true);
        again.pause();
        // The always mode is saved as -1 in Key_KeepOnValue, the value the boot test below starts
        // from.
        assertEquals(-1, servicePrefs().getInt("Key_KeepOnValue", 0));
    }

    @Test
    public void helpMenuShowsTheHelpText() throws Exception {
        // Clicks the help item through the activity's shadow, then reads the latest dialog shown.
        shadowOf(open(0).get()).clickMenuItem(R.id.help_option);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.label_help), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.help_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aboutMenuShowsTheVersionOrKeepsItsPlaceholder() throws Exception {
        ScreenOnActivity activity = open(0).get();
        shadowOf(activity).clickMenuItem(R.id.about_option);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About " + app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.label_about_version).replace("?", version) + "\n" + app.getString(R.string.label_about_support)
                + "\n" + app.getString(R.string.label_about_copyright), shadowOf(dialog).getMessage().toString());

        // A package name that is not installed makes the version lookup fail, so the dialog's
        // first line must be the version label left unchanged.
        AppUtils.showAboutDialog(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "not.installed";
            }
        });
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.startsWith(app.getString(R.string.label_about_version) + "\n"));
    }

    @Test
    public void screenOffDropsTheLockAndScreenOnResumesOnlyTheAlwaysMode() throws Exception {
        // Both modes with resume checked: screen off must drop the lock in each, and screen on
        // must take it again only in the always mode.
        for (int button : new int[] {R.id.btn_always, R.id.btn_next}) {
            click(button, 0, R.id.chkbox_resume);
            KeepOnService service = startedService();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Broadcasts are delivered on the main looper, so it is idled before the service is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(service.wakeLock);

            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == R.id.btn_always, service.wakeLock != null && service.wakeLock.isHeld());
            // Ends this pass's service before the next pass starts another.
            service.onDestroy();
        }
    }

    @Test
    public void bootStartsTheAlwaysModeOnlyWhenSavedWithResumeOnReboot() throws Exception {
        // Each row is a saved Key_KeepOnValue and a resume on reboot flag (1 means on). Only -1
        // with resume on starts the service, passing -1 in the intent; -1 without resume, or a
        // timer value of 30, starts nothing.
        int[][] savedValueAndResume = {{-1, 1}, {-1, 0}, {30, 1}};
        for (int[] saved : savedValueAndResume) {
            servicePrefs().edit().putInt("Key_KeepOnValue", saved[0]).putBoolean("Key_ResumeOnReboot", saved[1] == 1).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = nextServiceStart();
            if (saved[0] == -1 && saved[1] == 1)
                assertEquals(-1, started.getIntExtra("Key_KeepOnValue", 0));
            else
                assertNull(started);
        }
        servicePrefs().edit().putInt("Key_KeepOnValue", -1).commit();
        // With the always value saved, an action other than boot completed, given straight to the
        // receiver, must start nothing.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextServiceStart());
    }

    @Test
    public void adBannerLoadsIntoTheLayoutsAdViewAndClosesWithTheScreen() throws Exception {
        ActivityController<ScreenOnActivity> controller = open(0);
        ScreenOnActivity activity = controller.get();
        // The activity's adView must be the layout's own view and must be loading once setup ends;
        // no log lines under the app's tag means the load raised nothing.
        assertSame(activity.findViewById(R.id.adView), activity.adView);
        assertTrue(activity.adView.isLoading());
        assertTrue(ShadowLog.getLogsForTag("Example.KeepScreenOn").isEmpty());
        controller.pause().stop().destroy();
    }

    /** An activity whose service start is refused, as a device may refuse it. */
    public static class RefusedStart extends ScreenOnActivity {
        @Override
        public ComponentName startService(Intent service) {
            // Stands in for a device refusing the start; the test below checks that this message
            // ends the dialog text.
            throw new IllegalStateException("refused");
        }
    }

    @Test
    public void aFailedServiceStartShowsTheErrorDialog() {
        // Built directly instead of through launch, since the manifest's launcher is the plain
        // activity.
        Robolectric.buildActivity(RefusedStart.class).setup().get().findViewById(R.id.btn_always).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.label_error), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("refused"));
    }
}
