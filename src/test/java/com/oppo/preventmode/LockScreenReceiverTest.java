/*
 * Robolectric tests of which ScreenService start request the lock-screen receiver issues for each
 * system broadcast. setUp turns the misoperation setting on and makes the keyguard report
 * restricted input mode, so the screen counts as locked. It then clears the service start made
 * when the app was created, so each test reads only what its own broadcast caused. broadcast()
 * sends an action, drains the main looper so the receiver runs, and returns the next recorded
 * service start, or null when the receiver started nothing.
 */
package com.oppo.preventmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockScreenReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), LockScreenReceiver.OPPO_PREVENT_MISOPERATION_ENABLED, 1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // Without this, the first getNextStartedService call would return the app's own start-up
        // request instead of the receiver's.
        shadowOf(app).clearStartedServices();
    }

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so the receiver has not run until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsServiceWithoutCommand() {
        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("com.oppo.preventmode.ScreenService", started.getAction());
        // A boot start carries no command extra at all, unlike the screen events, which carry true
        // or false.
        assertFalse(started.hasExtra(ScreenService.COMMAND_TAG));
    }

    @Test
    public void lockedScreenOnStartsMonitor() {
        Intent started = broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("com.oppo.preventmode", started.getPackage());
        assertTrue(started.getBooleanExtra(ScreenService.COMMAND_TAG, false));
    }

    @Test
    public void screenOnDuringCallWhenUnlockedOrUnderAlarmStartsNothing() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each of the three blocking conditions is switched on alone and then reset, so every null
        // result is caused by that condition only.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(broadcast(Intent.ACTION_SCREEN_ON));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        assertNull(broadcast(Intent.ACTION_SCREEN_ON));
        shadowOf(keyguard).setinRestrictedInputMode(true);

        ActivityManager.RunningTaskInfo alarm = new ActivityManager.RunningTaskInfo();
        // A full-screen alarm as the top task is enough to suppress the start even while the
        // device is locked and idle.
        alarm.topActivity = new ComponentName("com.oppo.alarmclock", "com.oppo.alarmclock.alarmclock.AlarmAlertFullScreen");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(alarm));
        assertNull(broadcast(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void screenOffAndUserPresentEndMonitorAndClose() {
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            // Clearing the recorded broadcasts keeps the close broadcast left by the first action
            // from satisfying the check for the second.
            shadowOf(app).clearBroadcastIntents();
            Intent started = broadcast(action);
            // The default is true, so false here proves the extra was sent as false; the next line
            // rules out a missing extra.
            assertFalse(action, started.getBooleanExtra(ScreenService.COMMAND_TAG, true));
            assertTrue(action, started.hasExtra(ScreenService.COMMAND_TAG));
            assertTrue(action, MainActivityTest.lastBroadcast(MainActivity.CLOSE_ACTIVITY_ACTION) != null);
        }
    }
}
