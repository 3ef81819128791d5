/*
 * Runs the "apm" combo jobs as the game would after the application started, with uploads checked
 * on ApmStubServer. config sets identity and version, start initialises Astrolabe with the plugins
 * its JSON flags enable, and the other jobs report, set fields or answer state. AstrolabeModule
 * and AstrolabePluginManager keep start's result in private fields, so forgetStart clears them by
 * reflection and lets each test start again. nextLaunch also builds a new ABCApplication to act as
 * a later process. uploaded waits for the upload whose body holds a given text and returns that
 * event's uploadContent. setUp and tearDown reset custom data, box config, the listener and the
 * plugins that keep working.
 */
package com.landaren.combo.module.apm

import android.os.Looper
import android.provider.Settings
import com.landaren.abclib.ABCApplication
import com.landaren.astrolabe.battlelog_plugin.BattleLogPlugin
import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.fps_plugin.FPSPlugin
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.astrolabe.logback_plugin.LogbackPlugin
import com.landaren.astrolabe.memory_plugin.MemoryPlugin
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.replay_plugin.ReplayPlugin
import com.landaren.combo.MHYCombo
import com.landaren.stubs.ApmStubServer
import com.unity3d.player.UnityPlayer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The "apm" jobs as the game calls them, through MHYCombo after the application started. */
@RunWith(RobolectricTestRunner::class)
class ApmComboDispatcherTest {
    /**
     * Crash and ANR files are written under the app's files dir in astrolabe/crash.
     */
    private val crashDir get() = File(RuntimeEnvironment.getApplication().filesDir, "astrolabe/crash")

    private fun invoke(name: String, params: String? = "", index: Int = -1) = MHYCombo.invoke("apm", name, params, index)

    private fun invokeReturn(name: String) = MHYCombo.invokeReturn("apm", name, null)

    /**
     * Writes a private field by reflection; getDeclaredField only finds fields declared on
     * target's own class, not inherited ones.
     */
    private fun set(target: Any, name: String, value: Any?) =
        target::class.java.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    /** start runs once per process: forget the last one so that each test starts its own. */
    private fun forgetStart() {
        set(AstrolabeModule, "isStart", false)
        set(AstrolabeModule, "isFPSMonitorEnabled", false)
        set(AstrolabeModule, "fpsPlugin", null)
        // Nulling these makes the next start create fresh plugins instead of keeping the old ones.
        listOf("crashPlugin", "gameLogPlugin", "blockPlugin", "oomPlugin", "logbackPlugin")
            .forEach { set(AstrolabePluginManager, it, null) }
    }

    private fun restart(flags: String) {
        forgetStart()
        invoke("start", flags)
    }

    /** The uploadContent of the uploaded event that holds [text]. */
    private fun uploaded(text: String): JSONObject {
        // Fails with the searched text rather than a null-pointer error when nothing matched.
        val upload = ApmStubServer.awaitUpload(text) ?: throw AssertionError("no upload holds $text")
        val events = JSONArray(upload.body)
        // An upload body is an array of events; the first one whose JSON holds the text is taken.
        return (0 until events.length()).map { events.getJSONObject(it) }
            .first { text in it.toString() }.getJSONObject("uploadContent")
    }

    /**
     * The job runs on its own thread and is joined, so the crash happens off the test thread and
     * has been handled when this returns.
     */
    private fun crashOnThread(message: String) =
        Thread { invoke("crash_in_java", message) }.apply { start(); join() }

    @Before
    fun setUp() {
        ApmStubServer.start()
        ApmStubServer.clear()
        Astrolabe.setCustomData("")
        Astrolabe.setBoxConfig("{}")
    }

    @After
    fun tearDown() {
        MHYCombo.invokeListener = null
        // These plugins are destroyed so their work stops before the next test begins.
        listOf(CrashPlugin::class.java, MemoryPlugin::class.java, OOMPlugin::class.java, FPSPlugin::class.java)
            .forEach { Astrolabe.getAPM()?.getPlugin(it)?.destroy() }
        Astrolabe.setCustomData("")
        Astrolabe.setBoxConfig("{}")
    }

    @Test
    fun configThenStartInitialisesAstrolabeOnceWithThePluginsTheFlagsEnable() {
        invoke("config", """{"game_version":"2.1","symbol_id":"sym-9","a_id":"a0","user_id":"u0",
            "user_device_id":"d0","use_device_name":true}""")
        // Every flag is on, with business_report as the block monitor type and a 100 ms OOM loop.
        restart("""{"crash":true,"gamelog":true,"block":true,"monitor_type":"business_report","oom":true,
            "oom_loop_interval":100,"logback":true,"logback_config":{"enable_retrieve":true},"replay":true,
            "memory":true,"fps_monitor":true}""")
        val apm = Astrolabe.getAPM()!!
        // 95 of 100 gives the ratio 0.95 checked below in the uploaded HeapRatio.
        apm.getPlugin(OOMPlugin::class.java)!!.heapProvider = { Pair(95L, 100L) }
        listOf(CrashPlugin::class.java, GameLogPlugin::class.java, BlockPlugin::class.java, OOMPlugin::class.java,
            LogbackPlugin::class.java, ReplayPlugin::class.java, BattleLogPlugin::class.java, MemoryPlugin::class.java,
            FPSPlugin::class.java).forEach { assertNotNull(it.simpleName, apm.getPlugin(it)) }
        val p = Astrolabe.params!!
        // appId and appKey appear in neither JSON here.
        assertEquals(listOf("abc-demo", "abc-demo-secret", "2.1", "sym-9"), listOf(p.appId, p.appKey, p.appVersion, p.symbolId))
        assertEquals(Astrolabe.AREA.CN, p.area)
        assertEquals(Astrolabe.CompileType.DEBUG, p.compileType)
        assertTrue(p.accEnabled && p.useDeviceName)
        assertEquals(listOf("a0", "u0", "d0", "1"),
            listOf(Astrolabe.accountId, Astrolabe.userId, Astrolabe.userDeviceId, Astrolabe.channel))
        // The log-back plugin sends the log at start; the OOM plugin checks the heap every 100 ms.
        assertTrue(uploaded("\"PluginName\":\"LogbackPlugin\"").getJSONObject("PluginData").getString("Logs").isNotEmpty())
        assertEquals(0.95, uploaded("HeapRatio").getJSONObject("PluginData").getDouble("HeapRatio"), 0.001)
        Thread.sleep(300) // three more checks over the threshold: still one report per rise
        assertEquals(1, ApmStubServer.uploads().count { "HeapRatio" in it.body })

        // A second start while already started keeps the same APM instance.
        invoke("start", """{"gamelog":true}""")
        assertSame(apm, Astrolabe.getAPM())
    }

    @Test
    fun malformedStartInitialisesAstrolabeWithNoPlugin() {
        // The JSON is cut off, yet start still initialises Astrolabe, only without any plugin.
        restart("""{"crash":true,""")
        val apm = Astrolabe.getAPM()!!
        assertNull(apm.getPlugin(CrashPlugin::class.java))
        assertNull(apm.getPlugin(GameLogPlugin::class.java))
    }

    @Test
    fun gamelogAndBlockReportsReachTheServerAndMalformedOnesNothing() {
        restart("""{"gamelog":true,"block":true,"monitor_type":"business_report"}""")
        // Truncated params: neither report may reach the server, as the last check of this test
        // shows.
        invoke("gamelog_report", """{"stackTrace":"bad-report",""")
        invoke("block_report", """{"threadTag":"bad-report",""")
        invoke("gamelog_report", """{"logType":"error","stackTrace":"st-gl","title":"title-gl","priority":0,
            "dataJson":"{\"k\":\"v-gl\"}"}""")
        // Block reports are not urgent: they go when ten are queued.
        repeat(10) {
            invoke("block_report", """{"threadId":7,"dmpFlag":1,"threadTag":"tag-bl","duration":300,"timestamp":5,
                "dataJson":"{\"k\":\"v-bl\"}"}""")
        }
        val gamelog = uploaded("title-gl")
        assertEquals("st-gl", gamelog.getJSONObject("PluginData").getString("StackTrace"))
        assertEquals("v-gl", gamelog.getJSONObject("CustomData").getString("k"))
        val block = uploaded("tag-bl")
        assertEquals(300, block.getJSONObject("PluginData").getInt("BlockDuration"))
        assertEquals("v-bl", block.getJSONObject("CustomData").getString("k"))
        assertTrue(ApmStubServer.uploads().none { "bad-report" in it.body })
    }

    @Test
    fun settersChangeWhatTheNextReportCarries() {
        restart("""{"gamelog":true}""")
        invoke("set_aid", "a1")
        invoke("set_uid", "u1")
        invoke("set_user_device_id", "d1")
        invoke("set_server_id", "s1")
        invoke("set_custom_data", """{"ck":"cv"}""")
        // The x calls must leave 2 and 1 in place, as AppInfo shows below.
        invoke("set_lrsag", "2")
        invoke("set_lrsag", "x")
        invoke("set_ftc_switch", "1")
        invoke("set_ftc_switch", "x")
        // A five-minute dedup window, which the second st-set report falls inside.
        invoke("set_box_config", """{"apm_gamelog_dedup_minutes":"5"}""")
        val report = """{"stackTrace":"st-set","priority":0,"title":"""
        invoke("gamelog_report", "$report\"first-set\"}")
        invoke("gamelog_report", "$report\"dup-set\"}")
        invoke("gamelog_report", """{"stackTrace":"st-other","priority":0,"title":"last-set"}""")
        val event = uploaded("first-set")
        val app = event.getJSONObject("AppInfo")
        // The server id arrives as Region, and lrsag and the FTC switch as numbers.
        assertEquals(listOf("a1", "u1", "s1", 2, 1),
            listOf("AccountId", "UserId", "Region", "Lrsag", "FtcSwitch").map { app.get(it) })
        assertEquals("d1", event.getJSONObject("DeviceInfo").getString("UserDeviceId"))
        assertEquals("cv", event.getJSONObject("CustomData").getString("ck"))
        // The box config's dedup window drops the same stack trace; uploads go in order.
        uploaded("last-set")
        assertTrue(ApmStubServer.uploads().none { "dup-set" in it.body })
    }

    @Test
    fun reportsCarryTheDeviceNameOnlyWithTheEnginesPrivacyConsent() {
        // use_device_name is on, yet the name stays empty until the engine's privacy consent is
        // given.
        Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, "device_name", "Secret Phone 42")
        invoke("config", """{"use_device_name":true}""")
        restart("""{"gamelog":true}""")
        fun deviceName(title: String): String {
            invoke("gamelog_report", """{"stackTrace":"st-$title","priority":0,"title":"$title"}""")
            return uploaded(title).getJSONObject("DeviceInfo").getString("DeviceName")
        }
        try {
            assertEquals("", deviceName("name-withheld"))
            UnityPlayer.setPrivacyConsentAccepted(true)
            assertEquals("Secret Phone 42", deviceName("name-given"))
        } finally {
            // Consent is set through a static call, so it is reset here for later tests.
            UnityPlayer.setPrivacyConsentAccepted(false)
        }
    }

    /**
     * A new process: what the last one held in memory is gone, its files stay, and the manifest's
     * application starts again (APMSDK's own crash plugin included).
     */
    private fun nextLaunch() {
        // Set to null on the class, as a new process would hold it.
        CrashPlugin::class.java.getDeclaredField("lastLaunchCrashed").apply { isAccessible = true }.set(null, null)
        forgetStart()
        val app = ABCApplication()
        // Attaching the same base context lets the new application find the files the last launch
        // left.
        shadowOf(app).callAttach(RuntimeEnvironment.getApplication().baseContext)
        app.onCreate()
    }

    @Test
    fun javaCrashIsWrittenWithCustomDataAndTheNextLaunchAnswersItCrashed() {
        restart("""{"crash":true}""")
        invoke("crash_add_custom_key_value", """{"key":"ck","value":"cv-crash"}""")
        // crash_delete_unsent_dump removes the first crash file, so only boom-sent remains for the
        // next launch to upload.
        crashOnThread("boom-deleted")
        val report = crashDir.listFiles()!!.single().readText()
        assertTrue("boom-deleted" in report && "cv-crash" in report)
        invoke("crash_delete_unsent_dump")
        assertEquals(0, crashDir.listFiles()!!.size)
        crashOnThread("boom-sent")

        nextLaunch()
        invoke("config", """{"game_version":"2.1"}""")
        invoke("start", """{"crash":true}""")
        // is_last_launch_crashed answers the string "true".
        assertEquals("true", invokeReturn("is_last_launch_crashed"))
        assertTrue("boom-sent" in uploaded("boom-sent").getJSONObject("PluginData").getString("StackTrace"))
        // After the upload the crash file is gone, and the deleted crash never reached the server.
        assertEquals(0, crashDir.listFiles()!!.size)
        assertEquals(1, ApmStubServer.uploads().count { "boom-sent" in it.body })
        assertTrue(ApmStubServer.uploads().none { "boom-deleted" in it.body })
    }

    @Test
    fun makeAnrIsRecordedByTheAnrWatch() {
        restart("""{"crash":true,"anr":true}""")
        invoke("make_anr")
        // Idling the main looper runs what is queued on it before the anr_ file is read.
        shadowOf(Looper.getMainLooper()).idle()
        val anr = crashDir.listFiles { f -> f.name.startsWith("anr_") }!!.single().readText()
        assertTrue(anr.contains("makeANR"))
    }

    @Test
    fun fpsJobsAreNoOpsUntilStartEnablesTheFpsMonitor() {
        restart("""{"gamelog":true}""")
        // Without fps_monitor in start, scene calls do nothing, the current FPS answers "-1" and
        // fpsPlugin stays null.
        invoke("fps_scene_begin", """{"scene":"scene-off"}""")
        assertEquals("-1", invokeReturn("fps_get_current_fps"))
        assertNull(AstrolabeModule::class.java.getDeclaredField("fpsPlugin").apply { isAccessible = true }.get(AstrolabeModule))

        // priority is given as a string in fps_monitor_config.
        restart("""{"fps_monitor":true,"fps_monitor_config":{"priority":"1"}}""")
        // A frame per 16 ms of the looper clock; the plugin settles a count per real second.
        ShadowChoreographer.setPaused(true)
        invoke("fps_scene_begin", """{"scene":"scene-on","quality_level":"high"}""")
        invoke("set_fps_custom_data", """{"fk":"fv"}""")
        // A five-second real-time cap; each pass steps the looper 16 ms and sleeps 5 ms of real
        // time so that real seconds pass for the plugin.
        val end = System.currentTimeMillis() + 5000
        // A second that began before the first counted frame settles as 0: wait for a full one.
        while (invokeReturn("fps_get_current_fps")!!.toInt() <= 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        assertTrue(invokeReturn("fps_get_current_fps")!!.toInt() > 0)
        invoke("fps_scene_end")
        // Ending the scene uploads its report with the quality level and the FPS custom data.
        val event = uploaded("scene-on")
        assertEquals("high", event.getJSONObject("PluginData").getString("QualityLevel"))
        assertEquals("fv", event.getJSONObject("CustomData").getString("fk"))
    }

    @Test
    fun callbackAnswersThroughTheExternContextAndUnknownNamesAnswerMinusTen() {
        val got = mutableListOf<String>()
        MHYCombo.invokeListener = MHYCombo.InvokeListener { index, module, name, code, _ -> got += "$index $module $name $code" }
        invoke("callback", null, 3)
        invoke("no_such_job", "", 4)
        invoke("no_such_job", "", -1)
        // callback answers code 0 through the extern context; an unknown job answers -10 only when
        // the index is not -1, as the missing entry for the last call shows.
        assertEquals(listOf("3 apm callback 0", "4 apm no_such_job -10"), got)
        // invokeReturn answers an unknown job with JSON whose ret is the string "-10".
        assertEquals("-10", JSONObject(invokeReturn("no_such_job")!!).getString("ret"))
    }
}
