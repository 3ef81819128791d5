/*
 * Robolectric tests of the ABC SDK stack as started in the test application. They cover the SDK
 * manager's registration and loading of SDKs by name, forwarding of activity callbacks, and game
 * events reaching the APM SDK and its crash and game log plugins. They also cover APM
 * initialisation from manifest meta-data. Before each test RecordingSDK is registered and its
 * shared call list cleared, so each test sees only its own calls. The logs helper collects only
 * error-level messages for a tag.
 */
package com.landaren.abclib

import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.landaren.abcsdk.RecordingSDK
import com.landaren.abcsdk.SDKManager
import com.landaren.abcsdk.apmlib.APMSDK
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.stubs.ApmStubServer
import java.io.File
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ABCApplicationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each access, so it returns the SDK currently registered under that name.
     */
    private val apm get() = SDKManager.Instance.GetSDK("apmlib.APMSDK") as APMSDK

    @Before
    fun record() {
        // The call list is a companion field shared across tests, so it has to be emptied before
        // each one.
        SDKManager.Instance.RegisterSDK("RecordingSDK")
        RecordingSDK.calls.clear()
    }

    /**
     * ShadowLog keeps every log line; filtering to ERROR keeps warnings and info from matching.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).filter { it.type == Log.ERROR }.map { it.msg }

    @Test
    fun startRegistersAndInitialisesApmSdkFromTheManifest() {
        // The debug flag, app id, symbol id, area and compile type come from the manifest
        // meta-data. The plugins held by the APM SDK must be the very instances Astrolabe
        // registered.
        assertTrue(SDKManager.IsDebug)
        assertSame(apm.crashPlugin, Astrolabe.getAPM()?.getPlugin(CrashPlugin::class.java))
        assertSame(apm.gameLogPlugin, Astrolabe.getAPM()?.getPlugin(GameLogPlugin::class.java))
        assertSame(app, Astrolabe.application)
        val params = Astrolabe.params!!
        assertEquals(listOf("abc-demo", "abc-symbols-1", "cn", "DEBUG"), listOf(params.appId, params.symbolId, params.area.value, params.compileType.name))
    }

    @Test
    fun tokensNamingNoClassOrNoSdkAreLoggedAndSkipped() {
        // Two tokens separated by a space: one names no class, the other a class that is not an
        // SDK. Neither may be registered, and each gets its own error line.
        SDKManager.Instance.Load("NoSuchSDK NotAnSDK", true)
        assertNull(SDKManager.Instance.GetSDK("NoSuchSDK"))
        assertNull(SDKManager.Instance.GetSDK("NotAnSDK"))
        val errors = logs("ABCSDK")
        assertTrue(errors.any { "cannot find sdk class named \"com.landaren.abcsdk.NoSuchSDK\"" in it })
        assertTrue(errors.any { "cannot create sdk instance, class named \"com.landaren.abcsdk.NotAnSDK\"" in it })
    }

    @Test
    fun activityForwardsEveryCallbackToEverySdk() {
        // setup drives create, start and resume, which become the first three recorded calls and
        // make the activity current. The manual calls follow in order, then pause, stop and
        // destroy.
        val controller = Robolectric.buildActivity(ABCActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity, SDKManager.CurrentActivity)
        shadowOf(activity).callOnActivityResult(5, 6, null)
        activity.onRequestPermissionsResult(7, arrayOf(), intArrayOf())
        activity.onNewIntent(Intent())
        activity.onLowMemory()
        // Level 20 must appear as "trim 20", showing the argument is passed through.
        activity.onTrimMemory(20)
        activity.onWindowFocusChanged(false)
        activity.onConfigurationChanged(Configuration())
        controller.pause().stop().destroy()
        assertEquals(listOf("create", "start", "resume", "result 5 6", "permissions 7", "newIntent", "lowMemory", "trim 20",
            "focus false", "configuration", "pause", "stop", "destroy"), RecordingSDK.calls)
    }

    @Test
    fun gameEventsReachEverySdkAndSetTheApmIdsOfReports() {
        ApmStubServer.start()
        val events = listOf("SetUserId" to "u1", "SetAccountId" to "a1", "SetUserDeviceId" to "d1", "SetRegion" to "r1", "SetChannel" to "c1")
        // The five APM_Common_ events are recorded first, so drop(5) leaves the unknown event and
        // the report with a null argument, which is recorded as empty quotes.
        events.forEach { (name, arg) -> AndroidHelper.SendGameEventWithArg("APM_Common_$name", arg) }
        AndroidHelper.SendGameEvent("APM_Unknown")
        AndroidHelper.SendGameEventWithArg("APM_GameLog_Report", null)
        assertEquals("event APM_Common_SetUserId 'u1'", RecordingSDK.calls.first())
        assertEquals(listOf("event APM_Unknown ''", "event APM_GameLog_Report ''"), RecordingSDK.calls.drop(5))
        // The APM SDK logs both the unknown name and the unparsable empty report as errors, while
        // the recording SDK still receives both.
        assertTrue(logs("APMSDK").containsAll(listOf("invalid event APM_Unknown", "cannot parse  to json, when report game log")))

        // A unique title lets awaitUpload pick this test's report out of any earlier uploads.
        val title = "title-${System.nanoTime()}"
        AndroidHelper.SendGameEventWithArg("APM_GameLog_Report",
            """{"logType":"error","stackTrace":"at $title","title":"$title","isHighPriority":true,"customData":{"lvl":5}}""")
        val body = ApmStubServer.awaitUpload(title)!!.body
        // The ids set above must travel with the report, and the integer customData value 5 must
        // arrive as the string "5".
        for (s in listOf("\"UserId\":\"u1\"", "\"AccountId\":\"a1\"", "\"UserDeviceId\":\"d1\"", "\"Region\":\"r1\"", "\"Channel\":\"c1\"", "\"lvl\":\"5\"")) {
            assertTrue(s, s in body)
        }
    }

    @Test
    fun crashEventsReachTheCrashPlugin() {
        // "stage:boss" must show up as the JSON pair "stage":"boss" in the single crash file
        // written by the default uncaught handler.
        AndroidHelper.SendGameEventWithArg("APM_Crash_AddCrashCustomData", "stage:boss")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        val reports = File(app.filesDir, "astrolabe/crash").listFiles()!!
        assertTrue(reports.single().readText().contains("\"stage\":\"boss\""))
        // Deleting unsent reports must leave the crash directory empty.
        AndroidHelper.SendGameEvent("APM_Crash_DeleteUnsentReports")
        assertEquals(0, File(app.filesDir, "astrolabe/crash").listFiles()!!.size)
        assertThrows(NotImplementedError::class.java) { AndroidHelper.SendGameEvent("APM_Block_CollectNativeThreadStacks") }
    }

    @Test
    fun aMissingMetaDataKeyLeavesApmUninitialised() {
        // Removing the SymbolId meta-data makes a fresh APMSDK skip initialisation, so its crash
        // plugin is not the one Astrolabe holds.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.remove("SymbolId")
        val sdk = APMSDK()
        sdk.onApplicationCreate(app)
        assertNotSame(sdk.crashPlugin, Astrolabe.getAPM()?.getPlugin(CrashPlugin::class.java))
    }
}
