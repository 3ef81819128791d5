/*
 * Base type for pluggable integrations: every lifecycle and event hook is an empty default, so a
 * subclass overrides only the callbacks it needs, and SDKManager forwards game events to each
 * registered instance through onReceiveGameEvent.
 */
package com.landaren.abcsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class ISDK {
    private String sdkName;



    /**
     * SDKManager creates instances through a public no-argument constructor, so a subclass must
     * declare one that passes its name on to this constructor.
     */
    public ISDK(String sdkName){
        this.sdkName = sdkName;
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityDestroy(Activity activity) {

    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public void onActivityStart(Activity activity) {

    }

    public void onActivityStop(Activity activity) {

    }

    public void onActivityResume(Activity activity) {

    }

    public void onActivityPause(Activity activity) {

    }

    public void onActivityLowMemory(Activity activity) {

    }

    public void onActivityTrimMemory(Activity activity, int level) {

    }

    public void onActivityNewIntent(Activity activity, Intent intent) {

    }

    public void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    public void onApplicationCreate(Application application)
    {

    }

    /**
     * Every registered instance receives the same eventName and data string for one broadcast.
     */
    public void onReceiveGameEvent(String eventName, String data)
    {

    }

}
