/*
 * Registers the "logback" business with the shared upload manager at init; on start, if retrieval
 * is enabled, it sends the logger's recent lines as one high-priority event. init must come first,
 * because the manager drops events for a business id that is not registered.
 */
package com.landaren.astrolabe.logback_plugin

import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.shenhe.ShenHeManager

class LogbackConfig(val enableRetrieve: Boolean)

/**
 * Sends the SDK's recent log lines back to the APM server when started, if retrieval is enabled.
 */
class LogbackPlugin(private val config: LogbackConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = "LogbackPlugin"
    override val ID: Int
        get() = 1008
    override val VERSION: String
        get() = "2.55.6"

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        val ctx = context ?: return
        // Without a context nothing is registered, so start's report is dropped.
        ShenHeManager.instance.add(ctx, BUSINESS_ID, PluginEvent.uploadConfig().build())
    }

    override fun start() {
        if (!config.enableRetrieve) return
        // The lines are joined with newlines into one "Logs" value. If getEvent gives null,
        // nothing is sent.
        val event = PluginEvent(this, mapOf("Logs" to log.recentLines().joinToString("\n"))).getEvent() ?: return
        ShenHeManager.instance.report(BUSINESS_ID, event.toString(), true)
    }

    override fun stop() {}

    override fun destroy() {}

    companion object {
        const val BUSINESS_ID = "logback"
    }
}
