/*
 * Checks that application start-up, which Robolectric runs before the test body, has already
 * requested ScreenService by action name with the package set explicitly.
 */
package com.oppo.preventmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreventModeAppTest {

    @Test
    public void appStartStartsScreenService() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms Robolectric built the app's own Application class, so the start request below
        // comes from it.
        assertTrue(app instanceof PreventModeApp);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.oppo.preventmode.ScreenService", started.getAction());
        assertEquals("com.oppo.preventmode", started.getPackage());
    }
}
