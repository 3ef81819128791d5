/*
 * Drives BlockPlugin under Robolectric, where the test thread is the main looper's thread.
 * Sleeping on it therefore holds the main thread, and idling the main looper lets queued posts
 * run. Every plugin is built with a 200 ms threshold and registered through init, which also
 * shortens the upload interval of the block business id and clears what the server received.
 * Reports are then read back from the server and filtered by the Tag field of PluginData. The
 * first test checks that a hold is reported only in foreground and that business collection passes
 * its arguments through. The second checks how MonitorType splits watching the main thread from
 * collecting on call.
 */
package com.landaren.astrolabe

import android.app.Activity
import android.os.Looper
import com.landaren.astrolabe.block_plugin.BlockConfig
import com.landaren.astrolabe.block_plugin.BlockManager
import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.block_plugin.DumpThreadType
import com.landaren.astrolabe.block_plugin.MonitorType
import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.stubs.ApmStubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockPluginTest {
    /**
     * Every plugin in this file shares THRESHOLD, so the duration bounds and waits below all
     * follow from it.
     */
    private fun plugin(type: MonitorType) =
        BlockPlugin(BlockConfig.Builder().setMonitorType(type).setBlockThresholdMillis(THRESHOLD).build())

    private fun init(vararg plugins: BlockPlugin) {
        ApmTestSupport.init(*plugins)
        // Block reports are not urgent; the test has them uploaded every 100 ms instead of 10 s.
        ShenHeManager.instance.add(RuntimeEnvironment.getApplication(), BlockManager.BUSINESS_ID,
            PluginEvent.uploadConfig().setTimeInterval(100).build())
        ApmStubServer.clear()
    }

    /**
     * Keeps the PluginData of each received event whose Tag equals tag; getJSONObject throws if an
     * event carries no PluginData.
     */
    private fun reports(tag: String) = ApmTestSupport.events().map { it.getJSONObject("PluginData") }.filter { it.getString("Tag") == tag }

    private fun awaitReport(tag: String): JSONObject = ApmTestSupport.await { reports(tag).firstOrNull() }

    /** Blocks of the main thread taken while [holdMainThread] held it (not left from elsewhere). */
    private fun blocks() = reports("main_thread_block").filter { "holdMainThread" in it.getString("StackTrace") }

    /** The main thread (this test's) runs nothing posted to it for [millis], then answers. */
    private fun holdMainThread(millis: Long) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `a blocked main thread is reported while the app is in the foreground`() {
        val plugin = plugin(MonitorType.ALL_REPORT)
        init(plugin)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        holdMainThread(HELD)
        // Reported once the main thread answers: from the watchdog's post, made within a threshold of the hold's start.
        val block = ApmTestSupport.await { blocks().firstOrNull() }
        // With HELD 1000 and THRESHOLD 200 the accepted range is 750..1100 ms: the watchdog's post
        // may land up to one threshold after the hold began, and the extra 50 and 100 ms allow for
        // scheduling.
        assertTrue(block.getLong("BlockDuration") in HELD - THRESHOLD - 50..HELD + 100)

        plugin.collectNativeThreadStacks(7, DumpThreadType.MAIN, "business", 500L, 1234L, mapOf("c" to "d"))
        val business = awaitReport("business")
        // Business collection reports the thread id, duration and start timestamp exactly as given
        // (7, 500, 1234).
        assertEquals(listOf(7L, 500L, 1234L), listOf("ThreadId", "BlockDuration", "StartTimestamp").map { business.getLong(it) })

        shadowOf(Looper.getMainLooper()).idle()
        // Stopping the only activity puts the app in background. The sleep lets a check already
        // under way finish, and clear then drops anything it uploaded, so only the 800 ms hold
        // below could produce a report.
        activity.pause().stop()
        Thread.sleep(THRESHOLD)
        ApmStubServer.clear()
        holdMainThread(THRESHOLD * 4)
        // Two more thresholds give a late report time to arrive before the list is required to be
        // empty.
        Thread.sleep(THRESHOLD * 2)
        assertEquals(emptyList<JSONObject>(), blocks())
    }

    @Test
    fun `BUSINESS_REPORT collects on call only, APM_REPORT watches the main thread only`() {
        val business = plugin(MonitorType.BUSINESS_REPORT)
        init(business)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Under BUSINESS_REPORT a 600 ms hold must not be reported; the empty check comes only
        // after the by-business report arrived, giving any block report the same time to show up.
        holdMainThread(THRESHOLD * 3)
        business.collectNativeThreadStacks(1, DumpThreadType.CURRENT, "by-business", 1L, 1L, null)
        awaitReport("by-business")
        assertEquals(emptyList<JSONObject>(), blocks())

        val apm = plugin(MonitorType.APM_REPORT)
        // A second init installs an APM_REPORT plugin; stopping and restarting the activity brings
        // the app back to foreground, where the first test showed blocks are watched.
        init(apm)
        activity.pause().stop().restart()
        // Blocks from the earlier phase started before this moment; the StartTimestamp filter
        // below keeps only ones from the coming hold.
        val start = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idle()
        apm.collectNativeThreadStacks(1, DumpThreadType.CURRENT, "by-apm", 1L, 1L, null)
        // A block that starts now is queued after what the call above would have queued.
        holdMainThread(THRESHOLD * 3)
        ApmTestSupport.await { blocks().firstOrNull { it.getLong("StartTimestamp") >= start } }
        // APM_REPORT ignores explicit collection: even once a later block has been uploaded, no
        // by-apm report exists.
        assertEquals(emptyList<JSONObject>(), reports("by-apm"))
        shadowOf(Looper.getMainLooper()).idle()
        activity.pause().stop()
    }

    /**
     * THRESHOLD is both the block threshold and the unit of the waits; HELD is the hold used in
     * the first test.
     */
    private companion object {
        const val THRESHOLD = 200L
        const val HELD = 1000L
    }
}
