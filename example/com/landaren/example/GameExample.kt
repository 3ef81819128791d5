/*
 * Drives the SDK end to end in one Robolectric test. ApmStubServer and WatermarkStubServer are
 * started first, consent is accepted and ABCActivity is set up. Engine events and MHYCombo
 * invocations are then sent, and a watermark is requested and waited for. Finally the test prints
 * what each server received. Every combo result reaches invokeListener, numbered by the index
 * passed to invoke, so results #1 to #7 can be matched to the calls below.
 */
package com.landaren.example

import android.os.Looper
import com.landaren.abclib.ABCActivity
import com.landaren.abclib.AndroidHelper
import com.landaren.abclib.PrivacySensitiveApiGuard
import com.landaren.combo.MHYCombo
import com.landaren.stubs.ApmStubServer
import com.landaren.stubs.WatermarkStubServer
import com.torvinor.module.watermark.WatermarkBridgeCallBack
import com.torvinor.module.watermark.WatermarkBridgeForUnity
import com.torvinor.module.watermark.WatermarkByteArrayBridgeWrapper
import com.unity3d.player.UnityPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game's part, played under Robolectric: the stand-in servers start on loopback, the manifest
 * brings up ABCApplication and ABCActivity, then the game sends events and invokes modules, and
 * prints what comes back and what the servers received.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun play() {
        ApmStubServer.start()
        WatermarkStubServer.start()
        // Set before the activity setup that follows, so the consent check printed next reflects
        // it.
        UnityPlayer.setPrivacyConsentAccepted(true)
        val activity = Robolectric.buildActivity(ABCActivity::class.java).setup().get()
        println("game: privacy consent accepted -> ${PrivacySensitiveApiGuard.isAccepted()}, activity ${activity.localClassName}")
        // Assigned after setup but before the first invoke, so no result of the numbered calls is
        // missed.
        MHYCombo.invokeListener = MHYCombo.InvokeListener { index, module, function, code, message ->
            println("game: result #$index of $module.$function -> $code $message")
        }

        // Engine events to the SDK manager's APM SDK
        AndroidHelper.SendGameEventWithArg("APM_Common_SetUserId", "10001")
        AndroidHelper.SendGameEventWithArg("APM_GameLog_Report",
            """{"logType":"error","stackTrace":"at Game.Update()","title":"NullReference in Update","isHighPriority":true,"customData":{"scene":"lobby"}}""")

        // The combo modules, by module key
        MHYCombo.setEnvironment(0)
        MHYCombo.setLanguage("en")
        MHYCombo.onGameInitStart()
        // Sent between onGameInitStart and onGameInitSuccess, that is, while the game is still
        // initialising.
        MHYCombo.invoke("watermark", "set_config", """{"enable":"true","width":"400","height":"200"}""", 1)
        MHYCombo.onGameInitSuccess()
        MHYCombo.onGameEnter("10001", "cn_gf01")
        // The apm config is sent before start, and its user_id matches the id set through the
        // engine event above.
        MHYCombo.invoke("apm", "config", """{"game_version":"1.0.0","symbol_id":"abc-symbols-1","user_id":"10001"}""", 2)
        MHYCombo.invoke("apm", "start", """{"crash":true,"gamelog":true,"fps_monitor":true}""", 3)
        MHYCombo.invoke("apm", "gamelog_report",
            """{"logType":"warning","stackTrace":"at Shop.Open()","title":"slow shop","priority":0,"dataJson":"{\"gold\":\"120\"}"}""", 4)
        MHYCombo.invoke("apm", "callback", "", 5)
        println("game: is_last_launch_crashed -> " + MHYCombo.invokeReturn("apm", "is_last_launch_crashed", ""))
        // The returned string is passed on unchanged as the parameter of delete_apk in call #6.
        val moved = MHYCombo.invokeReturn("installation", "move_apk", "")
        println("game: move_apk -> $moved")
        MHYCombo.invoke("installation", "delete_apk", moved, 6)
        // Call #7 names a function used nowhere else, and the listener prints whatever result
        // comes back for it.
        MHYCombo.invoke("installation", "no_such_function", "", 7)

        // A count of one, because either callback ends the wait.
        val done = CountDownLatch(1)
        WatermarkBridgeForUnity.requestWatermarkWithSpecialRation(400, 200, 10, object : WatermarkBridgeCallBack {
            override fun onSuccess(wrapper: WatermarkByteArrayBridgeWrapper) {
                println("game: watermark PNG of ${wrapper.bytes?.size} bytes")
                done.countDown()
            }

            override fun onFailed(code: Int, message: String) {
                println("game: watermark failed $code $message")
                done.countDown()
            }
        })
        // The await result is not checked, so after 20 seconds the test goes on with or without a
        // watermark.
        done.await(20, TimeUnit.SECONDS)
        // Runs the tasks queued on the Robolectric main looper so far, before the uploads are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        // Called with the title of invocation #4's gamelog_report before the uploads are listed.
        ApmStubServer.awaitUpload("slow shop")
        for (upload in ApmStubServer.uploads()) {
            // Each upload body is read as a JSON array of envelopes shaped by BaseEvent.getEvent,
            // with APMInfo and PluginData under uploadContent.
            val events = JSONArray(upload.body)
            for (i in 0 until events.length()) {
                val content = events.getJSONObject(i).getJSONObject("uploadContent")
                println("APM server got at ${upload.path}: ${content.getJSONObject("APMInfo").getString("PluginName")} " +
                    content.getJSONObject("PluginData"))
            }
        }
        for (request in WatermarkStubServer.requests()) {
            println("watermark server got: ${request.width}x${request.height} \"${request.content}\" for ${request.appId}")
        }
    }
}
