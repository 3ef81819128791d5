/*
 * Snapshots the current Astrolabe state and Build fields into flat maps, which BaseEvent.getEvent
 * puts under AppInfo and DeviceInfo. Each call reads the values afresh. Missing values become
 * empty strings, so the maps hold no nulls.
 */
package com.landaren.astrolabe.core.event

import android.os.Build
import com.landaren.abclib.PrivacySensitiveApiGuard
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.utils.BaseUtils

/** What the app is and who uses it. */
class AppInfo {
    fun getAppInfo(): Map<String, Any> {
        val params = Astrolabe.params
        // Before init, AppId, AppVersion and CompileType are empty and Area falls back to "cn";
        // Lrsag and FtcSwitch go out as their ints.
        return mapOf(
            "AppId" to (params?.appId ?: ""),
            "AppVersion" to (params?.appVersion ?: ""),
            "CompileType" to (params?.compileType?.name ?: ""),
            "Area" to Astrolabe.internalArea.value,
            "PackageName" to (Astrolabe.application?.packageName ?: ""),
            "Channel" to Astrolabe.channel,
            "UserId" to Astrolabe.userId,
            "AccountId" to Astrolabe.accountId,
            "Region" to Astrolabe.region,
            "Lrsag" to Astrolabe.lrsag.value,
            "FtcSwitch" to Astrolabe.ftcSwitch.value,
            "Foreground" to BaseUtils.isApplicationForeground()
        )
    }
}

/** What the device is. */
class DeviceInfo {
    fun getDeviceInfo(): Map<String, Any> {
        // Read through the engine's privacy consent gate: null until the player has consented.
        val deviceName = if (Astrolabe.params?.useDeviceName == true) {
            Astrolabe.application?.let { PrivacySensitiveApiGuard.getGlobalString(it.contentResolver, "device_name") }
        } else null
        return mapOf(
            "UserDeviceId" to Astrolabe.userDeviceId,
            "Brand" to (Build.BRAND ?: ""),
            "Model" to (Build.MODEL ?: ""),
            "OSVersion" to (Build.VERSION.RELEASE ?: ""),
            "SDKInt" to Build.VERSION.SDK_INT,
            "Abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
            "DeviceName" to (deviceName ?: "")
        )
    }
}
