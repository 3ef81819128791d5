package com.landaren.astrolabe.memory_plugin

import android.os.Debug
import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.shenhe.ShenHeManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MemoryConfig private constructor(val sampleIntervalMillis: Long) {
    class Builder {
        private var sampleIntervalMillis = 60_000L

        fun setSampleIntervalMillis(millis: Long) = apply { sampleIntervalMillis = millis }

        fun build() = MemoryConfig(sampleIntervalMillis)
    }
}

/**
 * Reports the process's memory use (Java heap, native heap, PSS) once per sample interval, from
 * init on.
 */
class MemoryPlugin(private val config: MemoryConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = "MemoryPlugin"
    override val ID: Int
        get() = 1003
    override val VERSION: String
        get() = "2.55.6"

    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "astrolabe-memory").apply { isDaemon = true } }

    @Volatile
    private var task: ScheduledFuture<*>? = null

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        val ctx = context ?: return
        ShenHeManager.instance.add(ctx, BUSINESS_ID, PluginEvent.uploadConfig().build())
        task?.cancel(false)
        task = scheduler.scheduleWithFixedDelay({ sample() }, 0, config.sampleIntervalMillis, TimeUnit.MILLISECONDS)
    }

    private fun sample() {
        val runtime = Runtime.getRuntime()
        val data = mapOf(
            "JavaHeapUsed" to runtime.totalMemory() - runtime.freeMemory(),
            "JavaHeapMax" to runtime.maxMemory(),
            "NativeHeapAllocated" to Debug.getNativeHeapAllocatedSize(),
            "PssKb" to Debug.getPss()
        )
        val event = PluginEvent(this, data).getEvent() ?: return
        ShenHeManager.instance.report(BUSINESS_ID, event.toString(), false)
    }

    override fun start() {}

    override fun stop() {}

    override fun destroy() {
        task?.cancel(false)
        task = null
    }

    companion object {
        const val BUSINESS_ID = "memory"
    }
}
