package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.shenhe.ShenHeManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class OOMConfig private constructor(val loopIntervalMillis: Long, val heapRatioThreshold: Double) {
    class Builder {
        private var loopIntervalMillis = 15_000L
        private var heapRatioThreshold = 0.9

        fun setLoopInterval(millis: Long) = apply { loopIntervalMillis = millis }

        fun setHeapRatioThreshold(ratio: Double) = apply { heapRatioThreshold = ratio }

        fun build() = OOMConfig(loopIntervalMillis, heapRatioThreshold)
    }
}

/**
 * Checks the Java heap once per loop interval, from init on, and reports an OOM risk when its use
 * goes over the threshold ratio of the maximum; once per rise over it.
 */
class OOMPlugin(private val config: OOMConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = "OOMPlugin"
    override val ID: Int
        get() = 1004
    override val VERSION: String
        get() = "2.55.6"

    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "astrolabe-oom").apply { isDaemon = true } }

    @Volatile
    private var task: ScheduledFuture<*>? = null

    @Volatile
    private var overThreshold = false

    /** Used and maximum Java heap, in bytes. */
    internal var heapProvider: () -> Pair<Long, Long> = {
        Runtime.getRuntime().let { Pair(it.totalMemory() - it.freeMemory(), it.maxMemory()) }
    }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        val ctx = context ?: return
        ShenHeManager.instance.add(ctx, BUSINESS_ID, PluginEvent.uploadConfig().build())
        task?.cancel(false)
        task = scheduler.scheduleWithFixedDelay({ check() }, config.loopIntervalMillis, config.loopIntervalMillis, TimeUnit.MILLISECONDS)
    }

    internal fun check() {
        val (used, max) = heapProvider()
        val ratio = used.toDouble() / max
        if (ratio <= config.heapRatioThreshold) {
            overThreshold = false
            return
        }
        if (overThreshold) return
        overThreshold = true
        val data = mapOf("JavaHeapUsed" to used, "JavaHeapMax" to max, "HeapRatio" to ratio)
        val event = PluginEvent(this, data).getEvent() ?: return
        ShenHeManager.instance.report(BUSINESS_ID, event.toString(), true)
    }

    override fun start() {}

    override fun stop() {}

    override fun destroy() {
        task?.cancel(false)
        task = null
    }

    companion object {
        const val BUSINESS_ID = "oom"
    }
}
