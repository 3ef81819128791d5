/*
 * Tests GameLogPlugin's report path up to the server. Each report is found again by a stack trace
 * made unique with a random UUID, so events from other reports cannot match it. The first test
 * checks the uploaded fields and the upload path per area. The second checks dedup by stack trace
 * within a box-config window on the Robolectric clock, the custom-data size limit, and global
 * custom data replacing a report's own. restore resets the area flag, box config and custom data,
 * which are global, so one test's settings don't reach the next.
 */
package com.landaren.astrolabe

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.gamelog_plugin.EngineType
import com.landaren.astrolabe.gamelog_plugin.GameLogConfig
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GameLogPluginTest {
    /**
     * One plugin serves both init calls of the first test; its engine type reads back as the
     * report's EngineType.
     */
    private val plugin = GameLogPlugin(GameLogConfig.Builder().setEngineType(EngineType.Unity).build())

    @After
    fun restore() {
        Params.App.isAreaSensitive = false
        Astrolabe.setBoxConfig("{}")
        Astrolabe.setCustomData("")
    }

    private fun report(stackTrace: String, customData: Map<String, String>? = null, title: String = "title") =
        plugin.report("error", stackTrace, title, true, customData)

    /** The events the server got with this stack trace. */
    private fun received(stackTrace: String) =
        ApmTestSupport.events().filter { it.getJSONObject("PluginData").getString("StackTrace") == stackTrace }

    private fun awaitOne(stackTrace: String): JSONObject = ApmTestSupport.await { received(stackTrace).singleOrNull() }

    @Test
    fun `a report reaches the server through the business id that init registered`() {
        ApmTestSupport.init(plugin)
        val stack = "at Game.update " + UUID.randomUUID()
        plugin.report("exception", stack, "NullReference", true, mapOf("level" to "3"))
        val event = awaitOne(stack)
        assertEquals("/cn/apm/dataUpload", event.getString("Path"))
        val data = event.getJSONObject("PluginData")
        assertEquals(listOf("exception", "NullReference", "Unity", "sym"),
            listOf("LogType", "Title", "EngineType", "SymbolId").map { data.getString(it) })
        assertEquals("3", event.getJSONObject("CustomData").getString("level"))
        assertEquals("GameLogPlugin", event.getJSONObject("APMInfo").getString("PluginName"))

        // With the area sensitive, init registers an id per area and the report takes the app's.
        Params.App.isAreaSensitive = true
        // The same plugin is registered again, now with the OS area.
        ApmTestSupport.init(plugin, area = Astrolabe.AREA.OS)
        val osStack = "at Game.update " + UUID.randomUUID()
        report(osStack)
        assertEquals("/os/apm/dataUpload", awaitOne(osStack).getString("Path"))
    }

    @Test
    fun `repeats within the dedup window are skipped, long custom data is dropped, global custom data wins`() {
        ApmTestSupport.init(plugin)
        Astrolabe.setBoxConfig("""{"apm_gamelog_dedup_minutes":"5"}""")
        val stack = "at Battle.tick " + UUID.randomUUID()
        report(stack, title = "first")
        // 299 s after the first report the same stack is still inside the 300 s window and is
        // dropped; 2 s more put it at 301 s, so "after" is sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299))
        report(stack, title = "within")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        report(stack, title = "after")
        // Limit 6144 characters, counted as the JSON text {"k":"..."}.
        val fits = "at fits " + UUID.randomUUID()
        // {"k":""} is 8 characters, so 6136 é make 6144 and fit, while 6137 e make 6145 and go
        // over; é counts as one character like e.
        report(fits, mapOf("k" to "é".repeat(6136)))
        val tooLong = "at tooLong " + UUID.randomUUID()
        report(tooLong, mapOf("k" to "e".repeat(6137)))
        // Set after the earlier reports, so only the next report sees it.
        Astrolabe.setCustomData("""{"global":"1"}""")
        val global = "at global " + UUID.randomUUID()
        report(global, mapOf("k" to "v"))

        val globalEvent = awaitOne(global)
        assertEquals(listOf("first", "after"), received(stack).map { it.getJSONObject("PluginData").getString("Title") })
        assertEquals(6136, awaitOne(fits).getJSONObject("CustomData").getString("k").length)
        // Over the limit the report is still sent, just without CustomData.
        assertFalse(awaitOne(tooLong).has("CustomData"))
        // The report's own k is gone: CustomData is exactly the global object.
        assertEquals("""{"global":"1"}""", globalEvent.getJSONObject("CustomData").toString())
    }
}
