/*
 * Tests FPSPlugin in two ways. The first uses Robolectric's paused Choreographer, where frames
 * arrive only as the main looper is stepped. The second uses initForTest with a hand-set Clock,
 * calls invokeOnFrame directly and reads the per-second samples and jank lists through the dump
 * methods. nanoTimeProvider and wallTimeSecProvider replace the clocks the plugin reads, and
 * reportInterceptor collects the reports it produces. ShadowChoreographer's pause and frame delay
 * are set through static methods, so restoreChoreographer puts them back after each test.
 */
package com.landaren.astrolabe

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.landaren.astrolabe.fps_plugin.FPSPlugin
import com.landaren.astrolabe.fps_plugin.FPSPluginConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FPSPluginTest {
    @After
    fun restoreChoreographer() {
        ShadowChoreographer.setPaused(false)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15))
    }

    /** With the Choreographer paused, a frame comes at each step of the clock past the next vsync. */
    private fun step(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Steps in 16 ms pieces and drops any remainder: run(1500) makes 93 steps, 1488 ms.
     */
    private fun run(millis: Long) = repeat((millis / 16).toInt()) { step(16) }

    /** The next frame comes [millis] after the one before it. */
    private fun slowFrame(millis: Long) {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(millis))
        step(16)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        step(millis)
    }

    /**
     * One int per second of the report, read from the FPSSamples array; -1 marks a second spent in
     * background, as the last test shows.
     */
    private fun samples(data: JSONObject) = data.getJSONArray("FPSSamples").let { a -> (0 until a.length()).map { a.getInt(it) } }

    @Test
    fun `scenes are counted on the Choreographer and their reports reach the server`() {
        val fps = FPSPlugin(FPSPluginConfig(reportIntervalMinutes = 1, priority = 1))
        ApmTestSupport.init(fps)
        // Frames come on Robolectric's clock (as on a device, long after second 0 of the monotonic
        // clock), one every 16 ms while the main looper is stepped.
        fps.nanoTimeProvider = { (SystemClock.uptimeMillis() + 1_000_000L) * 1_000_000L }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val battle = "battle-" + UUID.randomUUID()
        val lobby = "lobby-" + UUID.randomUUID()

        fps.sceneBegin(battle, "high")
        run(1500)
        // At 16 ms frames the window average is near 16 ms, so a 100 ms frame is over twice that
        // and over 83.33 ms (a jank), and the 200 ms one below is over 125 ms (a big jank).
        slowFrame(100)
        run(1000)
        slowFrame(200)
        run(1000)
        // About 3 s in background (187 steps, 2992 ms); this gap shows up as -1 samples in the
        // battle's last report.
        activity.pause().stop()
        run(3000)
        activity.restart()
        run(1200)
        fps.sceneBegin(lobby, "low")
        val longValue = "v".repeat(2000)
        // 61 keys, one of them 2000 characters long; the report keeps 50 keys and cuts the long
        // value to 1024 characters.
        fps.setCustomData(JSONObject().put("long", longValue).apply { repeat(60) { put("k$it", "$it") } }.toString())
        // 7562 steps, just over two minutes, so the one-minute timer flushes the lobby twice
        // before sceneEnd.
        run(121_000)
        // Read while frames run steadily: 1000 / 16 = 62.5, so a settled second holds 62 or 63
        // frames.
        val currentFps = fps.getCurrentFps()
        run(500)
        fps.sceneEnd()

        // takeIf yields null until the lobby report carrying MatchEndTime is among the events, so
        // await gets nothing before the last report is in.
        val events = ApmTestSupport.await {
            ApmTestSupport.events().filter { it.getJSONObject("PluginData").optString("Scene") in setOf(battle, lobby) }
                .takeIf { e -> e.any { it.getJSONObject("PluginData").run { getString("Scene") == lobby && has("MatchEndTime") } } }
        }
        val data = events.map { it.getJSONObject("PluginData") }
        // optLong gives -1 when MatchEndTime is absent, and coerceAtMost(1) folds any real end
        // time to 1 while keeping 0 and -1.
        val types = data.map { it.getString("Scene").take(5) + ":" + it.getString("Type") + ":" + it.optLong("MatchEndTime", -1).coerceAtMost(1) }
        // Scene:Type:MatchEndTime (-1 none, 0 abnormal end, 1 a time). Background flushes the battle, the second begin ends it
        // abnormally, the timer (each minute) and the end flush the lobby.
        assertEquals(listOf("battl:fps:-1", "battl:jank:-1", "battl:big_jank:-1", "battl:fps:0", "lobby:fps:-1", "lobby:fps:-1", "lobby:fps:1"), types)
        // The first battle report spans the seconds that held the slow frames, hence the range is
        // wider than the 62..63 of steady seconds.
        assertTrue(samples(data[0]).all { it in 50..63 })
        assertEquals(1, data[1].getInt("JankCount"))
        assertEquals(1, data[2].getInt("BigJankCount"))
        assertEquals(2, samples(data[3]).count { it == -1 })
        // Each timer report holds about 60 one-second samples; the first may be a partial second,
        // so it is left out of the 62..63 check.
        assertTrue(data.subList(4, 6).map { samples(it) }.all { it.size in 59..61 && it.drop(1).all { n -> n in 62..63 } })
        // sceneEnd's report ends the match at its own report end time.
        assertEquals(data[6].getLong("ReportEndTime"), data[6].getLong("MatchEndTime"))
        assertTrue(currentFps in 62..63)

        val end = events.last()
        assertEquals("/cn/apm/dataUpload", end.getString("Path"))
        assertEquals("FPSPlugin", end.getJSONObject("APMInfo").getString("PluginName"))
        assertEquals("test-app", end.getJSONObject("AppInfo").getString("AppId"))
        val custom = end.getJSONObject("CustomData")
        assertEquals(50, custom.length())
        assertEquals(longValue.take(1024), custom.getString("long"))
    }

    @Test
    fun `a scene begun in foreground after the last one ended in background is collected`() {
        val fps = testPlugin(Clock())
        fps.nanoTimeProvider = { (SystemClock.uptimeMillis() + 1_000_000L) * 1_000_000L }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        fps.onPause()
        fps.sceneEnd()
        fps.onResume()
        fps.sceneBegin("next", "high")
        run(2100)
        assertTrue(fps.getCurrentFps() in 62..63)
    }

    /**
     * Nanosecond time read by nanoTimeProvider; frameAt moves it before each frame.
     */
    private class Clock(var nanos: Long = 0L)

    /**
     * A plugin with a one-minute interval whose monotonic clock reads clock, whose wall clock is
     * fixed at 5000 s and whose reports are appended to reports.
     */
    private fun testPlugin(clock: Clock, reports: MutableList<JSONObject> = mutableListOf()) =
        FPSPlugin(FPSPluginConfig(reportIntervalMinutes = 1)).apply {
            nanoTimeProvider = { clock.nanos }
            wallTimeSecProvider = { 5000L }
            reportInterceptor = { reports.add(it) }
            initForTest()
        }

    /**
     * The 0 frame time is ignored by what these tests assert: they rely on the plugin timing each
     * frame by nanoTimeProvider, set here to millis.
     */
    private fun FPSPlugin.frameAt(clock: Clock, millis: Long) {
        clock.nanos = millis * 1_000_000L
        invokeOnFrame(0L)
    }

    @Test
    fun `a jump of the monotonic clock restarts the count, a long frame fills the seconds it spans`() {
        val clock = Clock(100_000_000_000L)
        val longFrame = testPlugin(clock)
        // Frames at 100.5 s and 115 s: the 14.5 s frame fills each second it spans with 0, giving
        // 15 zero samples.
        longFrame.frameAt(clock, 100_500)
        longFrame.frameAt(clock, 115_000)
        assertEquals(List(15) { 0 }, longFrame.dumpFpsSamples())

        // The new plugin starts while the shared clock reads 115 s; the 15 s jump to its first
        // frame is not filled with zeros, and the second from 130 s settles as a single sample of
        // 1 when the frame at 131 s comes.
        val jump = testPlugin(clock)
        jump.frameAt(clock, 130_000)
        jump.frameAt(clock, 130_016)
        jump.frameAt(clock, 131_000)
        assertEquals(listOf(1), jump.dumpFpsSamples())
    }

    @Test
    fun `a frame is a jank over twice the window average and 83_33 ms, a big jank over 125 ms`() {
        val clock = Clock(100_000_000_000L)
        val fps = testPlugin(clock)
        var t = 100_000L
        fps.frameAt(clock, t)
        // The intervals sit on each side of the limits: 84 and 83 around 83.33 ms, 126 and 125
        // around 125 ms, and 100 after three 60 ms frames stays under twice that window's average.
        for (interval in listOf(16, 16, 16, 84, 16, 16, 16, 83, 16, 16, 16, 126, 16, 16, 16, 125, 60, 60, 60, 100)) {
            t += interval
            fps.frameAt(clock, t)
        }
        assertEquals(2, fps.dumpJankTimes().size)
        assertEquals(1, fps.dumpBigJankTimes().size)
    }

    @Test
    fun `a background gap is filled with -1 samples and flushed per report interval`() {
        val clock = Clock(1_000_000_000_000L)
        val reports = mutableListOf<JSONObject>()
        val fps = testPlugin(clock, reports)
        fps.frameAt(clock, 1_000_000)
        fps.frameAt(clock, 1_000_500)
        fps.onPause()
        // 1150 s: background lasts from 1000.5 s to 1150 s.
        clock.nanos = 1_150_000_000_000L
        fps.onResume()
        // The 150 seconds from 1000 s to 1150 s become one counted second and 149 of -1: two
        // reports of 60 were already taken, leaving 30.
        assertEquals(List(30) { -1 }, fps.dumpFpsSamples())
        fps.destroy()

        assertEquals(listOf(1) + List(59) { -1 }, samples(reports[0]))
        assertEquals(List(60) { -1 }, samples(reports[1]))
        // With the wall clock fixed at 5000 s, each report's times advance by its 60 samples: 5000
        // to 5060, then 5060 to 5120.
        assertEquals(listOf(5000L, 5060L, 5060L, 5120L), reports.flatMap { listOf(it.getLong("ReportStartTime"), it.getLong("ReportEndTime")) })
        // A timed flush carries no MatchEndTime, unlike the report sceneEnd makes.
        assertFalse(reports[0].has("MatchEndTime"))
    }
}
