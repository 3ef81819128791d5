/*
 * Tests the combo framework through MHYCombo, recording what its invokeListener receives as index,
 * module, function, code and message. Rec implements every module and dispatcher interface and
 * appends each call it gets to a shared list. The first test checks what the framework holds with
 * no load call of its own. The second loads its own factory through ComboInternal.load, then
 * checks routing, the -10 answer for an unknown module, and that setters and game lifecycle calls
 * reach each registration of Rec.
 */
package com.landaren.combo

import android.app.Application
import com.landaren.abclib.ABCActivity
import com.landaren.combo.base.*
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.extern.api.*
import com.landaren.combo.framework.*
import com.landaren.combo.interf.*
import com.torvinor.openapi.ComboApplication
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A module, extern module and dispatcher of both kinds, recording what reaches it. */
class Rec : IComboModuleInterfaceRoot, IGameLifecycle, IComboExternInterface, IComboDispatcher, IComboExternDispatcher {
    override fun init(context: Application) { calls += "init" }
    /**
     * Records the channel id of the context it was given; the test expects 1.
     */
    override fun init(context: Application, comboExternContext: IComboExternContext) { calls += "init ${comboExternContext.getComboChannelId()}" }
    override fun setEnvironment(env: Int) { calls += "env $env" }
    override fun setLanguage(lang: String) { calls += "lang $lang" }
    override fun onGameInitStart() { calls += "initStart" }
    override fun onGameInitSuccess() { calls += "initSuccess" }
    override fun onGameEnter(userId: String, region: String) { calls += "enter $userId $region" }
    override fun onGameExit() { calls += "exit" }
    override fun onGameReconnection() { calls += "reconnect" }
    /**
     * Answers with code 1 and the params as message under the module name "rec", which is why a
     * call made through "ext" also reaches the listener as rec.
     */
    override fun invoke(functionName: String, params: String?, index: Int) =
        DefaultInvokeCallback(index, functionName, "rec").callback(1, "$params")
    override fun invokeReturn(functionName: String, params: String?) = "$functionName $params"

    /**
     * The factory hands the framework class names, not instances, so calls on whatever instance it
     * builds must land in a shared list.
     */
    companion object { val calls = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class ComboFrameworkTest {
    private val results = mutableListOf<String>()

    @Before
    fun listen() {
        // The listener is a global hook; unlisten clears it and sets ConfigCenter back to env 0 so
        // the next test starts from the same state.
        MHYCombo.invokeListener = MHYCombo.InvokeListener { i, m, f, c, msg -> results += "$i $m $f $c $msg" }
    }

    @After
    fun unlisten() {
        MHYCombo.invokeListener = null
        ConfigCenter.setEnv(0)
    }

    @Test
    fun startLoadsTheProjectsModulesAndFollowsTheActivity() {
        // No load call is made in this test, so these keys are what the framework already holds;
        // the pay module is logged as not part of the project.
        assertEquals(setOf("installation", "watermark"), ComboInternal.modules.keys)
        assertEquals(setOf("installation", "watermark"), ComboInternal.dispatchers.keys)
        assertEquals(setOf("apm"), ComboInternal.externModules.keys)
        assertEquals(setOf("apm"), ComboInternal.externDispatchers.keys)
        assertTrue(ShadowLog.getLogsForTag("ComboInternal").any { "pay.platform.PayPlatformModule is not part" in it.msg })
        // The extern module's context is the framework's: its callback reaches the game's listener.
        MHYCombo.invoke("apm", "callback", null, 7)
        // Code 0 and an empty message come from the extern context's callback.
        assertEquals(listOf("7 apm callback 0 "), results)
        assertSame(RuntimeEnvironment.getApplication(), ComboApplication.getContext())
        val activity = Robolectric.buildActivity(ABCActivity::class.java).setup().get()
        assertSame(activity, ComboApplication.getCurrentActivity())
    }

    @Test
    fun theGamesEntryReachesDispatchersAndEveryModule() {
        val rec = Rec::class.java.name
        Rec.calls.clear()
        ComboInternal.load(RuntimeEnvironment.getApplication(), object : IComboModuleFactory {
            // "gone" names no existing class; the calls below show the rest still loads.
            override fun loadComboModules() = hashMapOf<Any?, Any?>("rec" to rec, "gone" to "no.such.Module")
            override fun loadDispatchers() = hashMapOf<Any?, Any?>("rec" to rec)
            override fun loadExternModules() = hashMapOf<Any?, Any?>("ext" to rec)
            override fun loadExternDispatchers() = hashMapOf<Any?, Any?>("ext" to rec)
        })
        MHYCombo.invoke("rec", "f", "p", 1)
        MHYCombo.invoke("ext", "g", "q", 2)
        MHYCombo.invoke("nope", "h", null, 3)
        // "ext" is reached through the extern registrations; "nope" answers -10 with a message
        // naming it.
        assertEquals(listOf("1 rec f 1 p", "2 rec g 1 q", "3 nope h -10 no such module: nope found in combo."), results)
        assertEquals("f p", MHYCombo.invokeReturn("rec", "f", "p"))
        assertEquals("g q", MHYCombo.invokeReturn("ext", "g", "q"))
        // For an unknown module invokeReturn answers JSON whose ret is the string "-10".
        assertTrue(MHYCombo.invokeReturn("nope", "f", null)!!.contains("\"ret\":\"-10\""))

        MHYCombo.setEnvironment(2)
        MHYCombo.setLanguage("en")
        MHYCombo.onGameInitStart()
        MHYCombo.onGameInitSuccess()
        MHYCombo.onGameEnter("u1", "r1")
        MHYCombo.onGameExit()
        MHYCombo.onGameReconnection()
        val each = listOf("env 2", "lang en", "initStart", "initSuccess", "enter u1 r1", "exit", "reconnect")
        // One init per kind of registration (module, then extern module with channel 1), then each
        // setter and lifecycle call twice, once for each registration of Rec.
        assertEquals(listOf("init", "init 1") + each.flatMap { listOf(it, it) }, Rec.calls)
        // setEnvironment also stores the env in ConfigCenter.
        assertEquals(2, ConfigCenter.currentConfig().env)
    }
}
