/*
 * Turns block monitoring on and off as the app's visibility changes. init builds a BlockManager
 * and registers lifecycle callbacks that call start when the app enters the foreground and stop
 * when it enters the background. start and stop reach the manager only when monitorType is
 * APM_REPORT or ALL_REPORT, while native thread stack collection runs only for BUSINESS_REPORT or
 * ALL_REPORT. destroy unregisters the callbacks and then stops collection.
 */
package com.landaren.astrolabe.block_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.EmptyActivityLifecycleCallbacks

class BlockPlugin(private val config: BlockConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = TAG
    override val ID: Int
        get() = 1005
    override val VERSION: String
        get() = "2.55.6"

    /**
     * Null until init runs, so the safe calls in start, stop and collectNativeThreadStacks do
     * nothing before then.
     */
    private var manager: BlockManager? = null
    private var lifecycleCallbacks: EmptyActivityLifecycleCallbacks? = null

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        log.i(TAG, "init BlockPlugin")
        manager = BlockManager(config, this)
        lifecycleCallbacks = object : EmptyActivityLifecycleCallbacks() {
            override fun onEnterForeground() {
                start()
            }

            override fun onEnterBackground() {
                stop()
            }
        }
        BaseUtils.registerActivityLifecycleCallbacks(lifecycleCallbacks!!)
    }

    override fun start() {
        // With monitorType BUSINESS_REPORT alone, startCollect is never called; that mode only
        // serves collectNativeThreadStacks.
        if (config.monitorType.value == MonitorType.APM_REPORT.value || config.monitorType.value == MonitorType.ALL_REPORT.value) {
            manager?.startCollect()
        }
    }

    override fun stop() {
        if (config.monitorType.value == MonitorType.APM_REPORT.value || config.monitorType.value == MonitorType.ALL_REPORT.value) {
            manager?.stopCollect()
        }
    }

    override fun destroy() {
        // A destroyed plugin no longer follows the app's visibility.
        lifecycleCallbacks?.let { BaseUtils.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        // Runs after unregistering, so no later foreground event can restart collection once
        // destroy has stopped it.
        stop()
    }

    /**
     * collect stacks for a certain thread to native
     * @param tid threadId
     * @param dumpThreadType dump thread stack, current or main
     * @param tag tag for this duplicate key
     * @param blockMillisDuration block time duration
     * @param startTimeStamp dump stacks time
     * @param customData custom data, key-value pair
     */
    fun collectNativeThreadStacks(
        tid: Int,
        dumpThreadType: DumpThreadType,
        tag: String,
        blockMillisDuration: Long,
        startTimeStamp: Long,
        customData: Map<String, String>?
    ) {
        // A non-null global Astrolabe.customData takes precedence, and the caller's map is then
        // ignored entirely; the caller's map is used only when the global map is null.
        val data = Astrolabe.customData ?: customData
        if (config.monitorType.value == MonitorType.BUSINESS_REPORT.value || config.monitorType.value == MonitorType.ALL_REPORT.value) {
            manager?.collectNativeThreadStacks(tid, dumpThreadType, tag, blockMillisDuration, startTimeStamp, data)
        }
    }

    companion object {
        private const val TAG = "BlockPlugin"
    }
}
