/*
 * Static entry points that forward a named game event to SDKManager.Instance.ReciveGameEvent,
 * using an empty string for an absent or null argument.
 */
package com.landaren.abclib;

import com.landaren.abcsdk.SDKManager;

public class AndroidHelper {
    public static void SendGameEvent(String eventName)
    {
        SDKManager.Instance.ReciveGameEvent(eventName,"");

    }
    public static void SendGameEventWithArg(String eventName,String arg)
    {
        if(arg==null)
        {
            arg="";
        }
        SDKManager.Instance.ReciveGameEvent(eventName,arg);

    }
}
