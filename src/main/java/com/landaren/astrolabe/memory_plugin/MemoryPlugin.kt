/*
 * Samples the Java heap, native heap and PSS on each tick of the periodic base and reports them as
 * one normal-priority event under "memory". The base is timed by the two overrides: an initial
 * delay of zero, then the config's sample interval.
 */
package com.landaren.astrolabe.memory_plugin

import android.os.Debug
import com.landaren.astrolabe.core.plugin.PeriodicPlugin

class MemoryConfig private constructor(val sampleIntervalMillis: Long) {
    class Builder {
        /**
         * The builder has no setters, so every config samples every 60,000 ms.
         */
        fun build() = MemoryConfig(60_000L)
    }
}

/**
 * Reports the process's memory use (Java heap, native heap, PSS) once per sample interval, from
 * init on.
 */
class MemoryPlugin(private val config: MemoryConfig) : PeriodicPlugin(BUSINESS_ID) {
    override val NAME: String
        get() = "MemoryPlugin"
    override val ID: Int
        get() = 1003
    override val VERSION: String
        get() = "2.55.6"

    override val initialDelayMillis: Long
        get() = 0
    override val intervalMillis: Long
        get() = config.sampleIntervalMillis

    override fun tick() {
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free. PSS is in kilobytes; the other three values are in bytes.
        val data = mapOf(
            "JavaHeapUsed" to runtime.totalMemory() - runtime.freeMemory(),
            "JavaHeapMax" to runtime.maxMemory(),
            "NativeHeapAllocated" to Debug.getNativeHeapAllocatedSize(),
            "PssKb" to Debug.getPss()
        )
        report(data, false)
    }

    companion object {
        const val BUSINESS_ID = "memory"
    }
}
