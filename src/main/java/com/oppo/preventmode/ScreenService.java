/*
 * Watches screen, unlock, lid and kill broadcasts and, when the prevent-misoperation setting is
 * on, listens to the proximity sensor after the screen turns on. A reading of 0.0 launches
 * MainActivity to block input. Other readings schedule endMonitor, which unregisters the sensor
 * and broadcasts the close action. Work is posted as runnables on mHandler, and most posts first
 * remove any pending copy so repeated broadcasts do not queue duplicates. Unlocking after the
 * activity was launched, a lid change while the setting is on, or the kill action ends the
 * process.
 */
package com.oppo.preventmode;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class ScreenService extends Service implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler;
    LockScreenReceiver mLockScreenReceiver;//用于监听屏幕解锁的广播接收者
    /**
     * Set when a 0.0 proximity reading requests MainActivity. It is checked and cleared by
     * mKillAppRunnable, so an unlock only kills the process after the blocking screen was
     * requested.
     */
    private boolean mHasStartActivity;

    @Override
    public void onCreate() {  
        mHasStartActivity = false;
        mHandler = new Handler();
        mLockScreenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Handled by LockScreenReceiver, which ends monitoring and kills the process.
        filter.addAction(MainActivity.KILL_APPLICATION_ACTION);//receive close command 
        filter.addAction(ACTION_LID_STATE_CHANGED);
        
        registerReceiver(mLockScreenReceiver, filter);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A true COMMAND_TAG extra posts start monitoring and false posts end monitoring. An
        // intent without the extra, such as the one from PreventModeApp, only keeps the service
        // started.
        if (intent != null && intent.hasExtra(COMMAND_TAG)) {
            Runnable r = intent.getBooleanExtra(COMMAND_TAG, false) ? mStartMonitorRunnable : mEndMonitorRunnable;
            mHandler.removeCallbacks(r);
            mHandler.post(r);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override  
    public IBinder onBind(Intent arg0) {  
        return null;  
    }  
    
    private Runnable mStartMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            startMonitor();
        }
    };
    private Runnable mEndMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            endMonitor();
        }
    };
    
    /**
     * Reaches MainActivity's CloseReceiver through the close action.
     */
    private Runnable mCloseActivityRunnable = new Runnable() {
        @Override
        public void run() {
            final Intent i = new Intent(MainActivity.CLOSE_ACTIVITY_ACTION);
            getApplicationContext().sendBroadcast(i);
        }
    };
    
    private Runnable mKillAppRunnable = new Runnable() {
        @Override
        public void run() {
            // Kills only if the activity was requested and MainActivity is no longer the top
            // activity of any of the first three running tasks.
            if (mHasStartActivity && !getMainActivityIsOnTop(getApplicationContext())) {
                Log.d(TAG, "com.oppo.preventmode kill self");
                mHasStartActivity = false;
                // Unregisters the sensor and the receiver before the process kill so neither is
                // left registered.
                endMonitor();
                
                if (mLockScreenReceiver != null) {
                    unregisterReceiver(mLockScreenReceiver);
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
    
    private void startMonitor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // SENSOR_DELAY_GAME gives frequent updates, so covering or uncovering the sensor is
        // noticed quickly.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    private void endMonitor() {
        if (mSensorManager != null) {
            // unregisterListener(this) removes this listener from every sensor. The broadcast that
            // follows closes MainActivity, so ending monitoring always dismisses the screen.
            mSensorManager.unregisterListener(this);
        }
        
        Intent i = new Intent(MainActivity.CLOSE_ACTIVITY_ACTION);
        sendBroadcast(i);
    }

    /**
     * 屏幕能被解锁的广播接收者
     *
     */
    public class LockScreenReceiver extends BroadcastReceiver {
        public static final String OPPO_PREVENT_MISOPERATION_ENABLED = "oppo_prevent_misoperation_enabled";
        /**
         * Captured at screen-on. A later user-present event kills the process only if the keyguard
         * was showing when the screen came on.
         */
        private boolean hasLockWhenScreenOn;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_ON.equals(action)){
                hasLockWhenScreenOn = isLocked(context);
                //开始注册sensor
                if (hasOpen(context) && !phoneIsInUse(context) && !getIsOnTop(context) &&
                        !screenChangedByProximity() && mHandler != null) {
                    // Monitoring starts only if the setting is on, no call is ringing or off-hook,
                    // none of the four listed activities is on top, and the last screen-off was
                    // not caused by proximity.
                    mHandler.removeCallbacks(mStartMonitorRunnable);
                    mHandler.post(mStartMonitorRunnable);
                }
                
            }
            if(Intent.ACTION_SCREEN_OFF.equals(action)){
                //注销sensor
                if (hasOpen(context) && mHandler != null) {
                    mHandler.removeCallbacks(mEndMonitorRunnable);
                    mHandler.post(mEndMonitorRunnable);
                    
                    // Also posts the close broadcast directly, in addition to the one sent by
                    // endMonitor.
                    mHandler.removeCallbacks(mCloseActivityRunnable);
                    mHandler.post(mCloseActivityRunnable);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (hasOpen(context) && mHandler != null && hasLockWhenScreenOn) {
                    mHandler.removeCallbacks(mKillAppRunnable);
                    mHandler.post(mKillAppRunnable);
                }
            } else if (ACTION_LID_STATE_CHANGED.equals(action)) {
                if (hasOpen(context)) {
                    // Writes 0 to the setting, turning the feature off, before the process is
                    // killed.
                    setSystemState(context, OPPO_PREVENT_MISOPERATION_ENABLED, false);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else if (MainActivity.KILL_APPLICATION_ACTION.equals(action)) {
                endMonitor();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            
            
        }

        private void setSystemState(Context context, String name, boolean set){
            int status = set?1:0;
            Settings.System.putInt(context.getContentResolver(), name, status); 
        }
        
        private boolean hasOpen(Context context) {
            boolean isOpen = false;
            try {
                // A missing setting counts as off; any nonzero value counts as on.
                isOpen = Settings.System.getInt(context.getContentResolver(), OPPO_PREVENT_MISOPERATION_ENABLED) != 0;
            } catch (Settings.SettingNotFoundException e) {}
            return isOpen;
        }
        
        private boolean getIsOnTop(Context context) {
            String powerOffActivityName = "com.oppo.settings.timepower.PowerOffPromptActivity";
            String alarmActivityName = "com.oppo.alarmclock.alarmclock.AlarmAlertFullScreen";
            String alertName = "com.android.calendar.oppo.alerts.oppo.OppoAlertActivity";
            String noteName ="com.nearme.note.view.commom.TimerDialogActivity";
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top activities of at most three running tasks are compared against the four
            // names.
            List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(3);
            
            for (final ActivityManager.RunningTaskInfo runningTaskInfo : info) {
                String name = runningTaskInfo.topActivity.getClassName();
                if (powerOffActivityName.equals(name) || alarmActivityName.equals(name) || 
                        alertName.equals(name) || noteName.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 判断屏幕是否被锁
         * @param context
         * @return
         */

        private boolean isLocked(Context context){
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
             // True while the keyguard restricts input, that is, while the lock screen is showing.
             return keyguardManager.inKeyguardRestrictedInputMode();
        }
       
        private boolean phoneIsInUse(Context context) {
            boolean phoneInUse = false;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Ringing and off-hook both count as in use; idle and any other state leave the result
            // false.
            switch (tm.getCallState()) {
                // 电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneInUse = true;
                    break;
                // 电话接听
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneInUse = true;
                    break;
                // 电话挂机
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneInUse = false;
                    break;
            }
            return phoneInUse;
        }
    }
    
    private boolean getMainActivityIsOnTop(Context context) {
        String activityName = "com.oppo.preventmode.MainActivity";
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Applies the same three-task top-activity check to MainActivity's class name.
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(3);
        
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : info) {
            String name = runningTaskInfo.topActivity.getClassName();
            if (activityName.equals(name)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(mLockScreenReceiver);
        super.onDestroy();
        // The process is killed right after teardown.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;  
        if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {  
            Log.d(TAG, "dzc onSensorChanged values[0] = " + values[0]);
            // Only exactly 0.0 triggers. For any other value, end is posted at 500 ms and at 1000
            // ms. If a 0.0 arrives at 700 ms, removeCallbacks drops the 1000 ms post, though the
            // 500 ms one has already run.
            if (values[0] == 0.0) {
                mHasStartActivity = true;
                mHandler.removeCallbacks(mEndMonitorRunnable);
                if (!getMainActivityIsOnTop(ScreenService.this)) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.putExtra("resume_when_sleeping", true);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                    // context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } else {
                mHandler.postDelayed(mEndMonitorRunnable, 500);
                mHandler.postDelayed(mEndMonitorRunnable, 1000);
            }
        }
	}
	
	private static final String SCREEN_OFF_REASON = "sys.power.screenoff.reason";
	private static final int GO_TO_SLEEP_REASON_PROXIMITY = 3;
	/**
	 * The property defaults to 0 when absent, so only a screen-off recorded with
	 * GO_TO_SLEEP_REASON_PROXIMITY blocks the restart of monitoring at screen-on.
	 */
	private boolean screenChangedByProximity() {
	    return SystemProperties.getInt(SCREEN_OFF_REASON, 0) == GO_TO_SLEEP_REASON_PROXIMITY;
	}
	
    /**
     * Extra key read by onStartCommand. Senders must use this constant exactly.
     */
    public final static String COMMAND_TAG = "commmad";
    private final String TAG = "ScreenService";
    public final static String ACTION_LID_STATE_CHANGED = "com.oppo.intent.action.LID_STATE_CHANGED";
}
