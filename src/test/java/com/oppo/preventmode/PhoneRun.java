/*
 * Runs one whole phone scenario through the app instead of asserting: app start, boot, locked
 * screen on, proximity covered, proximity clear, screen off, then screen on during a ringing call.
 * Each step prints a numbered line with what the app did. Service starts are read from the app's
 * queue in order, so each getNextStartedService call must match the start made by the step just
 * before it. Robolectric only records those starts, so the screen-on start is passed to
 * onStartCommand by hand.
 */
package com.oppo.preventmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Plays the phone's part step by step and prints what the app does; run by the README command. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() {
        // Read first: this is the start made at app creation, later used to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        // The setting is turned on before the first broadcast so the receiver acts on boot and on
        // the screen events.
        Settings.System.putInt(app.getContentResolver(), LockScreenReceiver.OPPO_PREVENT_MISOPERATION_ENABLED, 1);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        System.out.println("1 app start: " + started + "; boot: " + shadowOf(app).getNextStartedService());

        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The fake proximity sensor is registered before the service is created, matching
        // ScreenServiceTest's setup order.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
        // Only create() runs; the receiver's start requests are recorded, not delivered, which is
        // why the screen-on intent is handed to onStartCommand below.
        ScreenService service = Robolectric.buildService(ScreenService.class, started).create().get();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        Intent screenOn = shadowOf(app).getNextStartedService();
        service.onStartCommand(screenOn, 0, 1);
        ShadowLooper.idleMainLooper();
        System.out.println("2 screen on: " + screenOn + " commmad=" + screenOn.getBooleanExtra(ScreenService.COMMAND_TAG, false)
                + "; proximity listener: " + sensors.hasListener(service));

        // A reading of 0 counts as covered and makes the service start the block screen, which is
        // the next recorded activity start.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        Intent shown = shadowOf(app).getNextStartedActivity();
        // The block screen is built from the recorded intent so it receives the same extras the
        // service sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        System.out.println("3 covered: " + shown + "; title: "
                + ((TextView) activity.findViewById(R.id.title)).getText()
                + "; KeyLockMode: " + MainActivityTest.lastKeyLockMode().getIntExtra("KeyLockMode", -1));

        // A reading of 5 counts as clear; the service stops listening only after a delay, so the
        // clock is advanced one second before checking.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("4 clear: proximity listener: " + sensors.hasListener(service)
                + "; block screen finishing: " + activity.isFinishing());

        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent screenOff = shadowOf(app).getNextStartedService();
        // The default true makes a printed false mean the screen-off start carried the end
        // command.
        System.out.println("5 screen off: " + screenOff + " commmad=" + screenOff.getBooleanExtra(ScreenService.COMMAND_TAG, true)
                + "; close broadcast: " + MainActivityTest.lastBroadcast(MainActivity.CLOSE_ACTIVITY_ACTION));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Clearing first means a printed null shows the ringing call blocked the screen-on start.
        shadowOf(app).clearStartedServices();
        broadcast(Intent.ACTION_SCREEN_ON);
        System.out.println("6 ringing, screen on: service started: " + shadowOf(app).getNextStartedService());
    }
}
