/*
 * Starts ScreenService by action, restricted to this package, whenever the app process is created;
 * any exception from the start is printed and ignored.
 */
package com.oppo.preventmode;

import android.app.Application;
import android.content.Intent;

public class PreventModeApp extends Application {

    @Override
    public void onCreate() {
        try {
            Intent exServiceIntent = new Intent("com.oppo.preventmode.ScreenService");
            exServiceIntent.setPackage(getPackageName());
            startService(exServiceIntent);  
        } catch (Exception e) {
            e.printStackTrace();
        }      
    }


}
