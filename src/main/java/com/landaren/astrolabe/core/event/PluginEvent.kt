package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.shenhe.ShenHeConfig
import org.json.JSONObject

/**
 * An APM report of a plugin whose data is a plain map; the symbol id is added to it.
 */
class PluginEvent(
    plugin: IPlugin,
    private val pluginData: Map<String, Any>,
    private val custom: Map<String, String>? = Astrolabe.customData
) : BaseEvent(plugin, ApmServiceInfo(), BaseCallback.easyLogCallback) {
    override fun customData(): JSONObject? = custom?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

    override fun buildPluginData(): MutableMap<String, Any> =
        HashMap(pluginData).apply { put("SymbolId", Params.App.symbolId) }

    companion object {
        /** Upload settings of an APM business id in the app's area. */
        fun uploadConfig(): ShenHeConfig.Builder = ShenHeConfig.Builder()
            .setArea(Astrolabe.internalArea.value)
            .setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit)
            .setReportUrl(IServiceInfo.switchEnv(Astrolabe.internalArea.value) + "apm/dataUpload")
    }
}
