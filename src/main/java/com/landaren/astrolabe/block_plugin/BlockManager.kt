package com.landaren.astrolabe.block_plugin

import android.os.Looper
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.astrolabe.utils.MainThreadWatchdog

/**
 * Watches the main thread while collecting: when it does not answer within the block threshold,
 * its stack is taken, and reported once it answers with how long it was blocked, once per block.
 * Reports go through ShenHe.
 */
class BlockManager(private val config: BlockConfig, private val plugin: IPlugin) {
    /** The main thread's stack, taken while it is blocked. */
    private var blockedStack = ""

    private val watchdog = MainThreadWatchdog("astrolabe-block-watchdog", config.blockThresholdMillis,
        onAnswer = { postedAt, answeredAt ->
            report(Looper.getMainLooper().thread.id.toInt(), "main_thread_block", answeredAt - postedAt, postedAt, blockedStack,
                Astrolabe.customData)
        }) { main, _ -> blockedStack = stackOf(main) }

    init {
        plugin.context?.let {
            ShenHeManager.instance.add(it, BUSINESS_ID, PluginEvent.uploadConfig().build())
        }
    }

    fun startCollect() {
        watchdog.start()
        log.i(TAG, "start collect")
    }

    fun stopCollect() {
        watchdog.stop()
        log.i(TAG, "stop collect")
    }

    /**
     * Reports the stack of the chosen thread with the caller's tag, duration, time and custom data.
     */
    fun collectNativeThreadStacks(
        tid: Int,
        dumpThreadType: DumpThreadType,
        tag: String,
        blockMillisDuration: Long,
        startTimeStamp: Long,
        customData: Map<String, String>?
    ) {
        val thread = if (dumpThreadType == DumpThreadType.MAIN) Looper.getMainLooper().thread else Thread.currentThread()
        report(tid, tag, blockMillisDuration, startTimeStamp, stackOf(thread), customData)
    }

    private fun stackOf(thread: Thread) = thread.stackTrace.joinToString("\n") { "at $it" }

    private fun report(tid: Int, tag: String, duration: Long, startTime: Long, stack: String, customData: Map<String, String>?) {
        val data = mapOf(
            "ThreadId" to tid,
            "Tag" to tag,
            "BlockDuration" to duration,
            "StartTimestamp" to startTime,
            "StackTrace" to stack
        )
        val event = PluginEvent(plugin, data, customData).getEvent() ?: return
        ShenHeManager.instance.report(BUSINESS_ID, event.toString(), false)
    }

    companion object {
        private const val TAG = "BlockManager"
        const val BUSINESS_ID = "block"
    }
}
