/*
 * Builds the JSON envelope of one report. Subclasses supply the plugin data and may replace the
 * custom data. getEvent wraps them with device, app and APM info under uploadContent, inside the
 * service's ids. Any exception while building goes to the callback and yields null.
 */
package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.getLocalTimestamp
import org.json.JSONObject

/**
 * One report of a plugin: the envelope of the service with the device, app, APM and plugin data.
 */
abstract class BaseEvent(
    val plugin: IPlugin,
    val serviceInfo: IServiceInfo,
    val callback: BaseCallback
) {
    /** The global custom data by default. */
    open fun customData(): JSONObject? = Astrolabe.customData?.let { JSONObject(it) }

    abstract fun buildPluginData(): MutableMap<String, Any>

    /** Null when the event could not be built; the callback hears either way. */
    fun getEvent(): JSONObject? {
        return try {
            // One id serves as both ReportId and the envelope's msgId, so the two can be matched.
            val reportId = Device.App.getReportId()
            // OccurTimestamp and LocalTimestamp share this single read.
            val ts = getLocalTimestamp()
            val uploadContent = JSONObject().apply {
                put("ReportId", reportId)
                put("OccurTimestamp", ts)
                put("LocalTimestamp", ts)
                put("DeviceInfo", JSONObject(DeviceInfo().getDeviceInfo()))
                put("AppInfo", JSONObject(AppInfo().getAppInfo()))
                put("APMInfo", JSONObject().apply {
                    put("SDKVersion", Astrolabe.sdkVersion)
                    put("PluginId", plugin.ID)
                    put("PluginName", plugin.NAME)
                    put("PluginVersion", plugin.VERSION)
                })
                put("PluginData", JSONObject(buildPluginData()))
                // When customData() is null, the CustomData key is left out rather than set to
                // null.
                customData()?.let { put("CustomData", it) }
            }
            JSONObject().apply {
                put("applicationId", serviceInfo.applicationId)
                put("applicationName", serviceInfo.applicationName)
                put("msgId", reportId)
                // Whole seconds as a string: 12345678 ms gives "12345".
                put("eventTime", (System.currentTimeMillis() / 1000).toString())
                put("eventId", serviceInfo.eventId)
                put("eventName", serviceInfo.eventName)
                put("uploadContent", uploadContent)
            }.also { callback.onSuccess(it) }
        } catch (e: Exception) {
            callback.onFailed(e)
            null
        }
    }
}
