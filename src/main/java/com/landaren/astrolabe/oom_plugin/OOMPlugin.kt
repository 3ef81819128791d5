package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.plugin.PeriodicPlugin

class OOMConfig private constructor(val loopIntervalMillis: Long, val heapRatioThreshold: Double) {
    class Builder {
        private var loopIntervalMillis = 15_000L

        fun setLoopInterval(millis: Long) = apply { loopIntervalMillis = millis }

        fun build() = OOMConfig(loopIntervalMillis, 0.9)
    }
}

/**
 * Checks the Java heap once per loop interval, from init on, and reports an OOM risk when its use
 * goes over the threshold ratio of the maximum; once per rise over it.
 */
class OOMPlugin(private val config: OOMConfig) : PeriodicPlugin(BUSINESS_ID) {
    override val NAME: String
        get() = "OOMPlugin"
    override val ID: Int
        get() = 1004
    override val VERSION: String
        get() = "2.55.6"

    override val initialDelayMillis: Long
        get() = config.loopIntervalMillis
    override val intervalMillis: Long
        get() = config.loopIntervalMillis

    @Volatile
    private var overThreshold = false

    /** Used and maximum Java heap, in bytes. */
    internal var heapProvider: () -> Pair<Long, Long> = {
        Runtime.getRuntime().let { Pair(it.totalMemory() - it.freeMemory(), it.maxMemory()) }
    }

    override fun tick() {
        val (used, max) = heapProvider()
        val ratio = used.toDouble() / max
        if (ratio <= config.heapRatioThreshold) {
            overThreshold = false
            return
        }
        if (overThreshold) return
        overThreshold = true
        val data = mapOf("JavaHeapUsed" to used, "JavaHeapMax" to max, "HeapRatio" to ratio)
        report(data, true)
    }

    companion object {
        const val BUSINESS_ID = "oom"
    }
}
