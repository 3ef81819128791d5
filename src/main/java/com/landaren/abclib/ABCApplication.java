/*
 * Bootstraps the plugin system at process start: onCreate records the application in SDKManager
 * and reads meta-data from the app's own manifest entry. It sets the debug flag from
 * "BuildConfiguration", hands the "SDKList" string to SDKManager.Load, then calls
 * onApplicationCreate on each loaded plugin. Missing application info or meta-data logs an error
 * and skips loading entirely.
 */
package com.landaren.abclib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torvinor.openapi.ComboApplication;
import com.landaren.abcsdk.SDKManager;

public class ABCApplication extends ComboApplication {





    public SDKManager getSDKManager()
    {
        return SDKManager.Instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        SDKManager.CurrentApplication = this;
        Log.i("ABCSDK","ABCApplication onCreate");
        try {
            // 从manifest文件的meta-data中读取配置
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo==null)
            {
                Log.e("ABCSDK","cannot get appinfo !!");
                return;
            }
            if(appInfo.metaData==null)
            {
                Log.e("ABCSDK","cannot get metadata !!");
                return;
            }
            // IsDebug is assigned only when the key exists, otherwise its prior value stays; any
            // value other than exactly "debug" (case-sensitive) sets it false.
            if(appInfo.metaData.getString("BuildConfiguration")!=null)
            {
                SDKManager.IsDebug = appInfo.metaData.getString("BuildConfiguration").equals("debug");
            }
            String sdkList = appInfo.metaData.getString("SDKList");

            // Load must run before the loop, since getSdks() only returns plugins that loading
            // produced; a missing "SDKList" key passes null here.
            this.getSDKManager().Load(sdkList);
            for(var plugin : this.getSDKManager().getSdks()){
                plugin.onApplicationCreate(this);
            }



        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked, so onCreate ends
            // with an exception instead of continuing without plugins.
            throw new RuntimeException(e);
        }
    }



}
