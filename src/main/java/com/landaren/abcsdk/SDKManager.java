/*
 * Keeps a registry of ISDK instances created by reflection from a space-separated list of class
 * names in this package, and broadcasts game events to them. Load must run before GetSDK or
 * ReciveGameEvent find anything, and after the first non-empty list further loads are ignored
 * unless forced. LogInfo and LogError print only while IsDebug is true.
 */
package com.landaren.abcsdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class SDKManager {

    public static SDKManager Instance = new SDKManager();
    public static Application CurrentApplication = null;
    public static Activity CurrentActivity = null;
    public static boolean IsDebug = false;

    private String SDKList = "";
    private HashMap<String, ISDK> Sdks = new HashMap<String, ISDK>();

    SDKManager()
    {
        // The static field already holds an instance, and each construction overwrites it, so the
        // most recently built manager becomes the shared one.
        Instance = this;
    }

    public ArrayList<ISDK> getSdks()
    {
        // Returns a copy, so callers can change the list without touching the registry; order
        // follows the HashMap and is unspecified.
        return new ArrayList<ISDK>(Sdks.values());
    }



    public void Load(String sdkList)
    {
        Load(sdkList, false);
    }

    public void Load(String sdkList, boolean force)
    {
        // Once a list is loaded, only a forced load registers again, so the registered instances
        // keep their state.
        if(!SDKList.isEmpty() && !force)
            return;

        // An empty sdkList is stored as empty, so the next non-forced load still proceeds.
        SDKList = sdkList;
        // Splitting on single spaces turns "Foo  Bar" into "Foo", "", "Bar", and RegisterSDK
        // rejects the empty token with a logged error. A forced load adds to the existing map,
        // replacing instances whose name repeats, and keeps earlier ones.
        String[] sdks = sdkList.split(" ");
        for(String sdk : sdks)
        {
            RegisterSDK(sdk);
        }
    }

    public void RegisterSDK(String sdk)
    {
        if(sdk.isEmpty())
        {
            LogError("ABCSDK", "sdk name cannot be empty");
            return;
        }

        // The token must be a simple class name in this package, such as "Foo" for
        // com.landaren.abcsdk.Foo.
        String sdkClassName = "com.landaren.abcsdk." + sdk;
        Class<?> sdkClass = null;
        try {
            sdkClass = Class.forName(sdkClassName);
        }catch (ClassNotFoundException e) {
            LogError("ABCSDK", String.format("cannot find sdk class named \"%s\" exception : %s %s %s", sdkClassName, e.toString(), e.getMessage(), e.getStackTrace()));
            e.printStackTrace();
            return;
        }

        ISDK mSDK = null;
        try
        {
            Constructor<?> cs = sdkClass.getConstructor();
            if(cs == null)
                return;

            // A class that is not an ISDK fails this cast with a ClassCastException, caught below
            // like a missing constructor, so it is logged and skipped.
            mSDK = (ISDK)cs.newInstance();
        }
        catch(Exception e)
        {
            LogError("ABCSDK", String.format("cannot create sdk instance, class named \"%s\" exception : %s %s %s", sdkClassName, e, e.getMessage(), e.getStackTrace()));
            e.printStackTrace();
            return;
        }

        // The key is the short token, not the full class name, and GetSDK must be called with that
        // same token.
        Sdks.put(sdk, mSDK);
        LogInfo("ABCSDK", String.format("sdk %s registed successfully", sdk));
    }

    public ISDK GetSDK(String sdkName)
    {
        if(Sdks.containsKey(sdkName))
        {
            return Sdks.get(sdkName);
        }

        return null;
    }

    public void ReciveGameEvent(String eventName, String json)
    {
        for (ISDK sdk : Sdks.values()
             ) {
            sdk.onReceiveGameEvent(eventName, json);
        }
    }

    public static void LogInfo(String tag, String msg)
    {
        if(IsDebug)
            Log.i(tag, msg);
    }

    public static void LogError(String tag, String msg)
    {
        if(IsDebug)
            Log.e(tag, msg);
    }
}
