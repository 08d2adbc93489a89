/*
 * Robolectric tests of the block screen: its title, its window and status-bar settings, the
 * key-lock broadcasts it sends on resume and pause, its key handling, and the two ways it is
 * closed. lastBroadcast searches the app's recorded broadcasts and returns the most recent one
 * with a given action, or null. The other test classes reuse it to check close and key-lock
 * broadcasts.
 */
package com.oppo.preventmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scanning from the end makes the newest match win: after a resume sends mode 3 and a
        // pause sends mode 0, this returns the mode 0 intent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    static Intent lastKeyLockMode() {
        return lastBroadcast("com.oppo.intent.action.KEY_LOCK_MODE");
    }

    @Test
    public void blockScreenShowsOverLockScreenAndLocksKeys() {
        // setup() runs create, start and resume, so the resume-time broadcast and status-bar
        // change have already happened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(activity.getString(R.string.title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        ShadowStatusBarManager statusBar = Shadow.extract(activity.getSystemService(Context.STATUS_BAR_SERVICE));
        // Equality, not a bit test, so no other disable flag may be set.
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBar.getDisableFlags());
        Intent resumed = lastKeyLockMode();
        assertEquals(3, resumed.getIntExtra("KeyLockMode", -1));
        assertEquals("com.oppo.preventmode", resumed.getStringExtra("ProcessName"));

        controller.pause();
        // Pausing sends a second key-lock broadcast with mode 0, which lastKeyLockMode now returns
        // in place of the resume one.
        assertEquals(0, lastKeyLockMode().getIntExtra("KeyLockMode", -1));
    }

    @Test
    public void backAloneIsSwallowedBackWithVolumeUpCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back on its own is consumed, because onKeyDown returns true, yet it does not finish the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeBroadcastAndScreenOffFinish() {
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.CLOSE_ACTIVITY_ACTION));
        // The close broadcast reaches the activity's receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());

        // SCREEN_OFF also reaches LockScreenReceiver, which ends the process while the setting
        // is off: hand it to the block screen's own receiver only.
        MainActivity screenOff = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // Only the receivers registered for SCREEN_OFF are taken, and only CloseReceiver instances
        // among them are called directly, with the activity as their context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(off)) {
            if (receiver instanceof MainActivity.CloseReceiver) {
                receiver.onReceive(screenOff, off);
            }
        }
        assertTrue(screenOff.isFinishing());
    }
}
