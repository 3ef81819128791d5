/*
 * Packages one game log record as an event for the base event machinery. The four text fields plus
 * the app's symbol id form the plugin data, while the custom data prefers the global Astrolabe
 * value over the per-event map. It extends BaseEvent with a new ApmServiceInfo and the easy-log
 * callback.
 */
package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.plugin.IPlugin
import org.json.JSONObject

/**
 * 游戏日志数据上报
 */
class GameLogEvent(
    plugin: IPlugin,
    private val logType: String,
    private val stackTrace: String,
    private val title: String,
    private val engineType: String,
    private val customData: Map<String, String>?
) : BaseEvent(
    plugin,
    ApmServiceInfo(),
    callback = BaseCallback.easyLogCallback
) {
    companion object {
        const val KEY_LOG_TYPE = "LogType"
        const val KEY_STACK_TRACE = "StackTrace"
        const val KEY_TITLE = "Title"
        const val KEY_ENGINE_TYPE = "EngineType"
    }

    override fun customData(): JSONObject? {
        // 设置了公共自定义属性则优先使用公共自定义属性，否则使用自定义属性
        val tempCustomData = Astrolabe.customData ?: customData
        // A non-null global value hides the per-event map entirely. A map that is present but
        // empty still yields an empty JSONObject rather than null.
        return if (tempCustomData != null) JSONObject(tempCustomData) else null
    }

    override fun buildPluginData(): MutableMap<String, Any> {
        // SymbolId is read from Params each time this runs, not when the event is built.
        return hashMapOf(
            KEY_LOG_TYPE to logType,
            KEY_STACK_TRACE to stackTrace,
            KEY_TITLE to title,
            KEY_ENGINE_TYPE to engineType,
            "SymbolId" to Params.App.symbolId
        )
    }
}
