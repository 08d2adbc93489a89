/*
 * Robolectric tests of ScreenService's monitoring cycle: start and end commands, the broadcasts
 * the service receives itself, proximity readings, and the paths that end the process. setUp turns
 * the setting on, makes the keyguard locked, registers a fake proximity sensor, and only creates
 * the service, so any receivers it registers in onCreate are live. A running monitor is judged by
 * whether the service is a registered sensor listener. Process kills are checked through
 * ShadowProcess, which records the kill without ending the test.
 */
package com.oppo.preventmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

    private Application app;
    private Sensor proximity;
    private ShadowSensorManager sensors;
    private ScreenService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), LockScreenReceiver.OPPO_PREVENT_MISOPERATION_ENABLED, 1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
        service = Robolectric.buildService(ScreenService.class).create().get();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    private void command(boolean start) {
        // The command is the boolean extra, true to start monitoring and false to end it; idling
        // runs any work the service posts.
        service.onStartCommand(new Intent().putExtra(ScreenService.COMMAND_TAG, start), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void reading(float value) {
        // Sends a single-value event from the fake proximity sensor to every registered listener.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build());
    }

    private boolean closeSent() {
        // Any close broadcast recorded in this test counts, because the check does not look at
        // when it was sent.
        return MainActivityTest.lastBroadcast(MainActivity.CLOSE_ACTIVITY_ACTION) != null;
    }

    @Test
    public void commandStartsAndEndsMonitor() {
        command(true);
        assertTrue(sensors.hasListener(service));
        command(false);
        assertFalse(sensors.hasListener(service));
        assertTrue(closeSent());
    }

    @Test
    public void ownScreenOnStartsMonitorUnlessProximityTurnedScreenOff() {
        // Robolectric only records service starts, so a listener here must come from the service's
        // own SCREEN_ON receiver, not from LockScreenReceiver.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(sensors.hasListener(service));
        // Ending the monitor first means the next check starts with no listener.
        command(false);

        // With this screen-off reason property set, the same broadcast must leave the monitor off.
        ShadowSystemProperties.override("sys.power.screenoff.reason", "3");
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void coveredShowsBlockScreenClearEndsMonitor() {
        command(true);
        // A covered reading of 0 starts MainActivity; NEW_TASK is needed to start an activity from
        // a service context.
        reading(0);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shown.getBooleanExtra("resume_when_sleeping", false));

        // A clear reading of 5 does not remove the listener at once; it goes only after one second
        // of looper time has passed.
        reading(5);
        assertTrue(sensors.hasListener(service));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void userPresentAfterCoveredKillsProcess() {
        // The monitor is started by the screen-on broadcast and then covered before the user
        // unlocks.
        broadcast(Intent.ACTION_SCREEN_ON);
        reading(0);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(sensors.hasListener(service));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lidChangeTurnsSettingOffAndKills() {
        // The lid broadcast writes 0 to the setting; the default of -1 shows whether the value was
        // written rather than left unset.
        broadcast(ScreenService.ACTION_LID_STATE_CHANGED);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(),
                LockScreenReceiver.OPPO_PREVENT_MISOPERATION_ENABLED, -1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void killActionEndsMonitorAndKills() {
        command(true);
        // The kill broadcast ends a running monitor, sends the close broadcast to the block
        // screen, and kills the process.
        broadcast(MainActivity.KILL_APPLICATION_ACTION);
        assertFalse(sensors.hasListener(service));
        assertTrue(closeSent());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
