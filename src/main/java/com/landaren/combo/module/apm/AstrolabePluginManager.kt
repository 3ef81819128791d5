/*
 * Holds up to five monitoring plugins in nullable fields, each filled by its own build method. The
 * start method then starts whichever of them exist, in the fixed order crash, game log, block,
 * OOM, logback. A build must therefore run before start for its plugin to be started. Building
 * again replaces the held instance. Report calls go to the game log or block plugin; without that
 * plugin they are logged and dropped. Custom data and deletion of unsent reports go only to the
 * crash plugin and are skipped silently without it.
 */
package com.landaren.combo.module.apm

import android.util.Log
import com.landaren.astrolabe.block_plugin.BlockConfig
import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.block_plugin.DumpThreadType
import com.landaren.astrolabe.block_plugin.MonitorType
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashConfig
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.CrashType
import com.landaren.astrolabe.gamelog_plugin.EngineType
import com.landaren.astrolabe.gamelog_plugin.GameLogConfig
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.astrolabe.logback_plugin.LogbackConfig
import com.landaren.astrolabe.logback_plugin.LogbackPlugin
import com.landaren.astrolabe.oom_plugin.OOMConfig
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.combo.module.apm.params.LogbackPluginConfig
import com.landaren.combo.module.apm.params.CrashConfig as ComboCrashConfig

/**
 * Builds the plugins that "start" enables, keeps them, and hands each call to the right one.
 */
object AstrolabePluginManager {
    private const val TAG = "AstrolabePluginManager"

    private var crashPlugin: CrashPlugin? = null
    private var gameLogPlugin: GameLogPlugin? = null
    private var blockPlugin: BlockPlugin? = null
    private var oomPlugin: OOMPlugin? = null
    private var logbackPlugin: LogbackPlugin? = null

    /**
     * A null or false anr both disable ANR capture, since only true passes the == true check. The
     * crashConfig argument is accepted but not read here, and the callback only logs where each
     * crash was recorded.
     */
    fun buildCrashPlugin(anr: Boolean?, crashConfig: ComboCrashConfig?): CrashPlugin? {
        val config = CrashConfig.Builder()
            .setAnrEnable(anr == true)
            .setCrashCallBack(object : CrashCallback {
                override fun onSyncCrash(type: Enum<CrashType>, path: String, emergency: String) {
                    Log.w(TAG, "apm crash $type recorded in $path")
                }

                // Async crashes carry their file path in params; a missing "path" key prints as
                // null.
                override fun onAsyncCrash(type: Enum<CrashType>, params: Map<String, String>) {
                    Log.w(TAG, "apm crash $type recorded in ${params["path"]}")
                }
            })
            .build()
        return CrashPlugin(config).also { crashPlugin = it }
    }

    fun buildGameLogPlugin(): GameLogPlugin? {
        val config = GameLogConfig.Builder().setEngineType(EngineType.Unity).build()
        return GameLogPlugin(config).also { gameLogPlugin = it }
    }

    /**
     * A null arm64FpEnable defaults to true, while monitorType is handed to MonitorType.fromValue
     * as given, null included.
     */
    fun buildBlockPlugin(arm64FpEnable: Boolean?, monitorType: String?): BlockPlugin? {
        val config = BlockConfig.Builder()
            .setArm64FpEnable(arm64FpEnable ?: true)
            .setMonitorType(MonitorType.fromValue(monitorType))
            .build()
        return BlockPlugin(config).also { blockPlugin = it }
    }

    fun buildOOMPlugin(loopInterval: Long?): OOMPlugin? {
        val builder = OOMConfig.Builder()
        // Only a positive interval is applied; null, zero or negative leave the builder's default.
        loopInterval?.takeIf { it > 0 }?.let { builder.setLoopInterval(it) }
        return OOMPlugin(builder.build()).also { oomPlugin = it }
    }

    fun buildLogbackPlugin(logbackConfig: LogbackPluginConfig): LogbackPlugin? {
        // A null enable_retrieve counts as false.
        return LogbackPlugin(LogbackConfig(logbackConfig.enable_retrieve == true)).also { logbackPlugin = it }
    }

    /**
     * listOfNotNull skips plugins never built, so start touches only those that exist.
     */
    private fun plugins(): List<IPlugin> = listOfNotNull(crashPlugin, gameLogPlugin, blockPlugin, oomPlugin, logbackPlugin)

    fun start() {
        plugins().forEach { it.start() }
    }

    fun gamelogReport(
        logType: String,
        stackTrace: String,
        title: String,
        isHighPriority: Boolean,
        customData: Map<String, String>?
    ) {
        // Without a built game log plugin, the safe call yields null and the report is only logged
        // as dropped.
        gameLogPlugin?.report(logType, stackTrace, title, isHighPriority, customData)
            ?: Log.d(TAG, "gamelog report dropped: game log plugin not started")
    }

    fun blockReport(
        threadId: Int,
        dmpFlag: Int,
        threadTag: String?,
        duration: Long,
        timestamp: Long,
        customData: Map<String, String>?
    ) {
        // A dmpFlag of 1 dumps the main thread; 0, 2 or any other value dumps the current thread.
        // A null threadTag is sent as an empty string.
        val dumpThreadType = if (dmpFlag == 1) DumpThreadType.MAIN else DumpThreadType.CURRENT
        blockPlugin?.collectNativeThreadStacks(threadId, dumpThreadType, threadTag ?: "", duration, timestamp, customData)
            ?: Log.d(TAG, "block report dropped: block plugin not started")
    }

    fun setCustomData(key: String?, value: String) {
        // Null or empty keys are ignored, and the value is passed on as is.
        if (key.isNullOrEmpty()) return
        crashPlugin?.setCustomData(key, value)
    }

    fun deleteUnsentReports() {
        crashPlugin?.deleteUnsentReports()
    }
}
