/*
 * Starts or stops a screen service in this app's own package in response to screen and boot
 * broadcasts, but only while a system setting flag is nonzero. On screen-on, it starts the service
 * with a true boolean extra if no call is ringing or active, the keyguard is up, and none of the
 * three most recent tasks shows one of two named activities. Screen-off and user-present both send
 * the service a false extra and broadcast a close action. Boot completion starts the service with
 * no extra, and a zero or unset flag exits the process.
 */
package com.oppo.preventmode;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.List;

public class LockScreenReceiver extends BroadcastReceiver {

    public static final String OPPO_PREVENT_MISOPERATION_ENABLED = "oppo_prevent_misoperation_enabled";
    private boolean mIsBack = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The setting is checked before anything else, so every action, boot included, is ignored
        // once the flag is zero or missing.
        if (hasOpen(context)) {
            if (intent == null) return;
            String act = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(act)) {
                
                // The && chain stops at the first false check, so the telephony and keyguard
                // lookups run only while the setting is on.
                if (hasOpen(context) && !phoneIsInUse(context) && isLocked(context) ) {
                    if( !getIsOnTop(context)) {
                        Intent service = new Intent();
                        // The close method puts false under this same key, so the service receives
                        // true on screen-on and false on screen-off or user-present.
                        service.putExtra("commmad", true);
                        service.setAction("com.oppo.preventmode.ScreenService");
                        service.setPackage(context.getPackageName());
                        context.startService(service);
                    }
                }
            }
            // This chain is separate from the screen-on test, but the actions are distinct, so at
            // most one branch runs per broadcast.
            if (Intent.ACTION_SCREEN_OFF.equals(act)) {
                close(context);
                Intent it = new Intent("com.oppo.preventmode.close");
                context.sendBroadcast(it);
            } else if (Intent.ACTION_USER_PRESENT.equals(act)) {
                close(context);
                Intent it = new Intent("com.oppo.preventmode.close");
                context.sendBroadcast(it);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(act)) {
                // No boolean extra is set here, unlike the screen-on and close intents.
                Intent service = new Intent();
                service.setAction("com.oppo.preventmode.ScreenService");
                service.setPackage(context.getPackageName());
                context.startService(service);
            }
        } else {
            //设置功能没有打开，退出服务
            System.exit(0); 
        }
    }
    
    /**
     * Returns true only for a nonzero stored value. A missing setting throws
     * SettingNotFoundException, which is caught, so the result stays false.
     */
    private boolean hasOpen(Context context) {
        boolean isOpen = false;
        try {
            int k = Settings.System.getInt(context.getContentResolver(), OPPO_PREVENT_MISOPERATION_ENABLED);
            if (k != 0) {
                isOpen = true;
            } 
        } catch (SettingNotFoundException e) {
            
        }
        return isOpen;
    }
    
    private void close(Context context) {
        Intent service = new Intent();
        service.putExtra("commmad", false);
        service.setAction("com.oppo.preventmode.ScreenService");
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
    
    /**
     * Looks at no more than three running tasks and returns true as soon as any task's top
     * activity class matches either name. An empty task list gives false.
     */
    private boolean getIsOnTop(Context context){
        String powerOffActivityName = "com.oppo.settings.timepower.PowerOffPromptActivity";
        String alarmActivityName = "com.oppo.alarmclock.alarmclock.AlarmAlertFullScreen";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(3);
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator();
        boolean isOnTop = false;
        while(iterator.hasNext()) {
            // 获取到最顶端的activity名称
            ActivityManager.RunningTaskInfo task = iterator.next();
            String className = task.topActivity.getClassName();
            if(!powerOffActivityName.equals(className) && !alarmActivityName.equals(className)) {
                continue;
            } else {
                isOnTop = true;
                break;
            }
        }
        return isOnTop;
    }
    
    /**
     * True while the keyguard restricts input, for example when the lock screen is shown.
     */
    private boolean isLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
    
    /**
     * Ringing and off-hook both count as in use. Idle, or any other returned state, leaves the
     * result false.
     */
    private boolean phoneIsInUse(Context context) {
        boolean phoneInUse = false;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephony.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                phoneInUse = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                phoneInUse = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                phoneInUse = true;
                break;
        }
        return phoneInUse;
    }
}
