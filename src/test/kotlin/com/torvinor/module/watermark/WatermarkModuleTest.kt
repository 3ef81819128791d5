/*
 * Checks the watermark module through the combo entry points against the same stub server.
 * initGame sets the environment and the module's JSON config, then signals game init. The tests
 * then use the module's requestWatermarkWithSpecialRation, WatermarkBridgeForUnity and the window
 * cover calls. The request and bridge helpers turn each callback into one queue entry, either a
 * size list or a code, and wait up to 20 seconds for it. Views are read through shown and
 * awaitCached, so the main looper is drained first.
 */
package com.torvinor.module.watermark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import com.landaren.abclib.ABCActivity
import com.landaren.combo.MHYCombo
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IWaterMarkModule
import com.landaren.combo.interf.IWaterMarkModuleInternal
import com.landaren.sdk.runemark.RuneMark
import com.landaren.sdk.runemark.awaitCached
import com.landaren.sdk.runemark.shown
import com.landaren.stubs.WatermarkStubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatermarkModuleTest {
    private lateinit var game: Activity
    /**
     * Looked up on each use, so each test gets whatever module the combo registry holds at that
     * moment.
     */
    private val module get() = ComboInternal.module("watermark") as IWaterMarkModuleInternal

    @Before
    fun setUp() {
        WatermarkStubServer.start()
        WatermarkStubServer.clear()
        RuneMark.clearCacheImage()
        game = Robolectric.buildActivity(ABCActivity::class.java).setup().get()
    }

    private fun initGame(env: Int, config: String = """{"enable":"true","width":"300","height":"200"}""") {
        MHYCombo.setEnvironment(env)
        MHYCombo.invoke("watermark", "set_config", config, -1)
        MHYCombo.onGameInitSuccess()
    }

    private fun request(w: Int, h: Int): Any? {
        val q = LinkedBlockingQueue<Any>()
        // 30 is the timeout passed through; a success is reduced to a width and height list so
        // results compare as lists.
        module.requestWatermarkWithSpecialRation(w, h, 30, object : IWaterMarkModule.WatermarkBitmapCallBack {
            override fun onSuccess(bitmap: Bitmap) { q.add(listOf(bitmap.width, bitmap.height)) }
            override fun onFailed(code: Int, message: String) { q.add(code) }
        })
        return q.poll(20, TimeUnit.SECONDS)
    }

    private fun bridge(w: Int, h: Int): Any? {
        val q = LinkedBlockingQueue<Any>()
        WatermarkBridgeForUnity.requestWatermarkWithSpecialRation(w, h, 30, object : WatermarkBridgeCallBack {
            override fun onSuccess(wrapper: WatermarkByteArrayBridgeWrapper) {
                val png = wrapper.bytes!!
                val size = BitmapFactory.decodeByteArray(png, 0, png.size).let { listOf(it.width, it.height) }
                // Bytes 1 to 3 of a PNG signature are the ASCII letters PNG, which checks the
                // format, and the decoded size follows.
                q.add(listOf(png.copyOfRange(1, 4).toString(Charsets.US_ASCII)) + size)
            }
            // Drops the text from the first space through the last |, so code -1 with message
            // a|raw code:-10015 becomes -1 raw code:-10015.
            override fun onFailed(code: Int, message: String) { q.add("$code $message".replace(Regex(" .*\\|"), " ")) }
        })
        return q.poll(20, TimeUnit.SECONDS)
    }

    @Test
    fun gameEnterRefreshesTheGameActivityAndCoversOtherWindows() {
        initGame(1)
        // Entering the game triggers a refresh of the game activity, with content built from the
        // two ids, checked below as u:1001,r:cn01.
        MHYCombo.onGameEnter("1001", "cn01")
        val screen = DisplayMetrics().also { game.windowManager.defaultDisplay.getRealMetrics(it) }
        val bitmap = awaitCached()
        // The full-screen request is the one the refresh made; abc-demo and token type 2 come from
        // the module, not from this test.
        val mark = WatermarkStubServer.requests().first { it.width == screen.widthPixels && it.height == screen.heightPixels }
        assertEquals(listOf("abc-demo", "u:1001,r:cn01", "2"), listOf(mark.appId, mark.content, mark.tokenType))
        val decor = game.window.decorView
        assertEquals(listOf(decor.width, decor.height), shown(game.window)!!.let { listOf(it.width, it.height) })
        assertEquals(listOf(300, 200), request(300, 200))

        val other = Robolectric.buildActivity(Activity::class.java).setup().get().window
        module.coverWaterMark(other)
        assertSame(bitmap, shown(other))
        // After removeWaterMark the window still holds exactly one watermark view, and clearing
        // the cache leaves its bitmap in place.
        module.removeWaterMark(other)
        RuneMark.clearCacheImage()
        assertSame(bitmap, shown(other))
    }

    @Test
    fun requestAnswersMinusTwoUnlessBothEnablesAreOn() {
        initGame(2)
        // Environment 2 answers -2 even though the config enables the module.
        assertEquals(-2, request(300, 200))
        initGame(6)
        MHYCombo.invoke("watermark", "set_enable", "false", -1)
        // With environment 6, set_enable decides: off gives -2, and on gives the requested 90x60.
        assertEquals(-2, request(300, 200))
        MHYCombo.invoke("watermark", "set_enable", "true", -1)
        assertEquals(listOf(90, 60), request(90, 60))
    }

    @Test
    fun bridgeHandsTheGamePngBytesOrTheMappedCode() {
        initGame(0)
        assertEquals(listOf("PNG", 160, 90), bridge(160, 90))
        // Width 0 fails in the SDK with -10015, which the bridge maps to -1 while keeping the raw
        // code in the message.
        assertEquals("-1 raw code:-10015", bridge(0, 90))
        MHYCombo.invoke("watermark", "set_enable", "false", -1)
        assertEquals("-2 raw code:-2", bridge(160, 90))
    }
}
