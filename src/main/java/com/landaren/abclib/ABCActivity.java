/*
 * Relays the host activity's lifecycle, result, permission, intent, memory, focus and
 * configuration callbacks to the plugins held by SDKManager. Each override first runs the
 * superclass handler, then logs the callback name under the "ABCSDK" tag, then loops over
 * SDKManager.Instance.getSdks(). Each plugin receives this activity plus the callback's own
 * arguments. onCreate also publishes this instance as SDKManager.CurrentActivity before notifying
 * plugins, so code that reads that field while plugins handle onActivityCreate already finds this
 * activity.
 */
package com.landaren.abclib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.landaren.abcsdk.SDKManager;
import com.landaren.torvinor.TorviNorActivity;

public class ABCActivity extends TorviNorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.LogInfo("ABCSDK","Activity onCreate");
        // Assigned before the plugin loop so that onActivityCreate handlers, and static helpers
        // that dereference SDKManager.CurrentActivity, get this activity rather than a previous or
        // null value.
        SDKManager.CurrentActivity =this;
        // Plugins are notified in the order getSdks() yields them, and each gets the same
        // savedInstanceState bundle, which is null on a fresh start.
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityCreate(this,savedInstanceState);
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKManager.LogInfo("ABCSDK","Activity onActivityResult");
        // Every plugin sees every result, including results of activities another plugin started,
        // so each must pick out its own by requestCode.
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityResult(this,requestCode,resultCode,data);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.LogInfo("ABCSDK","Activity onRequestPermissionsResult");
        // permissions and grantResults are parallel arrays passed unchanged to all plugins, and
        // each plugin filters by its own requestCode.
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityRequestPermissionsResult(this,requestCode,permissions,grantResults);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        SDKManager.LogInfo("ABCSDK","Activity onPause");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SDKManager.LogInfo("ABCSDK","Activity onResume");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityResume(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SDKManager.LogInfo("ABCSDK","Activity onStart");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SDKManager.LogInfo("ABCSDK","Activity onStop");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityStop(this);
        }
    }

    @Override
    public void onDestroy() {
        // The base class's teardown finishes before plugins are told, matching the super-first
        // order used by every override here.
        super.onDestroy();
        SDKManager.LogInfo("ABCSDK","Activity onDestroy");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityDestroy(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKManager.LogInfo("ABCSDK","Activity onNewIntent");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityNewIntent(this,intent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SDKManager.LogInfo("ABCSDK","Activity onLowMemory");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityLowMemory(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        SDKManager.LogInfo("ABCSDK","Activity onTrimMemory");
        // The raw trim level is forwarded, so plugins compare it against the ComponentCallbacks2
        // TRIM_MEMORY_* constants themselves.
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityTrimMemory(this,level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDKManager.LogInfo("ABCSDK","Activity onWindowFocusChanged");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityWindowFocusChanged(this,hasFocus);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKManager.LogInfo("ABCSDK","Activity onConfigurationChanged");
        for(var plugin : SDKManager.Instance.getSdks()){
            plugin.onActivityConfigurationChanged(this,newConfig);
        }
    }
}
