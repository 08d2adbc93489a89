/*
 * Shows a transparent full-screen window above the lock screen that consumes every key press until
 * Back and Volume Up are held down together. A receiver registered in onCreate finishes the
 * activity on screen-off or on the close broadcast. While the activity exists, status bar
 * expansion is disabled, and onDestroy enables it again. Resume and pause send a key-lock-mode
 * broadcast carrying this package's process name with an enable or disable value, so a listener
 * elsewhere can track when the screen is in front.
 */
package com.oppo.preventmode;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

public class MainActivity extends Activity {
	
	/**
	 * Tracks whether each key is held right now. Both flags are cleared in onResume, so a key
	 * released while the activity was paused does not count toward the combination.
	 */
	private boolean mBackDown;
	private boolean mVolumeUpDown;
	
    private CloseReceiver mCloseReceiver;
    public final static String CLOSE_ACTIVITY_ACTION = "com.oppo.preventmode.close";
    public final static String KILL_APPLICATION_ACTION = "com.oppo.preventmode.kill";
    /**
     * Starts true to match the status bar before onCreate. enableExpandedView calls the
     * StatusBarManager only when the requested value differs, so repeated calls with the same
     * value do nothing.
     */
    private boolean mIsExpandedViewEnabled = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets the window appear over the keyguard. The wallpaper flag and
        // the transparent background make it an overlay rather than an opaque screen.
        int flags =  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
        getWindow().addFlags(flags);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        setContentView(R.layout.activity_main);
        
        mCloseReceiver = new CloseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(CLOSE_ACTIVITY_ACTION);
        // Registered once here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(mCloseReceiver, filter);
        
        // keep the status bar from being expanded while this screen is shown
        enableExpandedView(false);
        
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mBackDown = false;
        mVolumeUpDown = false;
        // The KeyLockMode extra carries INTENT_KEY_LOCK_MODE_ENABLE here and
        // INTENT_KEY_LOCK_MODE_DISABLE in onPause.
        Intent intent = new Intent(INTENT_KEY_LOCK_MODE);
        intent.putExtra(INTENT_KEY_LOCK_MODE_KEY, INTENT_KEY_LOCK_MODE_ENABLE);
        intent.putExtra(INTENT_KEY_LOCK_MODE_PKG, "com.oppo.preventmode");
        sendBroadcast(intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent(INTENT_KEY_LOCK_MODE);
        intent.putExtra(INTENT_KEY_LOCK_MODE_KEY, INTENT_KEY_LOCK_MODE_DISABLE);
        intent.putExtra(INTENT_KEY_LOCK_MODE_PKG, "com.oppo.preventmode");
        sendBroadcast(intent);
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Returning true consumes every key. For example, Back down sets mBackDown, then Volume Up
        // down sets mVolumeUpDown, and the second event sees both flags true and leaves. Either
        // press order works.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            mBackDown = true;  
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {  
            mVolumeUpDown = true;  
        }  
        if (mBackDown && mVolumeUpDown) {  
            // This calls Activity's default back handling, which finishes the screen. The override
            // below is empty, so this call is the only way out by keys.
            super.onBackPressed();  
        }  
        return true;  
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            mBackDown = false;  
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {  
            mVolumeUpDown = false;  
        }  
        // Key-up events are consumed too, so releasing a key only clears its flag.
        return true;
    }  
  
    /**
     * Left empty so that Back on its own does nothing.
     */
    @Override  
    public void onBackPressed() {  
          
    }  
    
    
    @Override
    protected void onDestroy() {
        if (mCloseReceiver != null) {
            unregisterReceiver(mCloseReceiver);
        }
        super.onDestroy();
        
        // Expansion is restored when the activity goes away, undoing the disable from onCreate.
        enableExpandedView(true);
    }
    
    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Both actions finish the screen. The close action is broadcast by ScreenService when
            // it stops monitoring.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                finish();
            } else if (CLOSE_ACTIVITY_ACTION.equals(action)) {
                Log.d("MainActivity", "Receive action com.oppo.preventmode.close to finish");
                finish();
            }
        }
    }
    
    
    private void enableExpandedView(boolean enable) {
        if (mIsExpandedViewEnabled !=  enable) {
            mIsExpandedViewEnabled = enable;
            updateStatusBar();
        }
    }
    
    /**
     * Builds the disable mask: DISABLE_NONE when expansion is allowed, DISABLE_EXPAND otherwise.
     * The mask is logged in hex before being applied.
     */
    private void updateStatusBar() {
        int state = StatusBarManager.DISABLE_NONE;
        if (!mIsExpandedViewEnabled) {
            state |= StatusBarManager.DISABLE_EXPAND;
        }
        Log.d("", "updateStatusBar: state = 0x" + Integer.toHexString(state));
        StatusBarManager statusbar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        statusbar.disable(state);
    }

    
    //the Screen Moder keyBroadcast between PKG and APP
    private final static String INTENT_KEY_LOCK_MODE = "com.oppo.intent.action.KEY_LOCK_MODE";
    private final static String INTENT_KEY_LOCK_MODE_KEY = "KeyLockMode";
    private final static String INTENT_KEY_LOCK_MODE_PKG = "ProcessName";
    private final static int INTENT_KEY_LOCK_MODE_ENABLE = 3;
    private final static int INTENT_KEY_LOCK_MODE_DISABLE = 0;
}
