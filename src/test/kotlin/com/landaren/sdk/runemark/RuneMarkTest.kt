/*
 * Drives RuneMark end to end under Robolectric against the local watermark stub server. Each test
 * calls the SDK, waits on an Answers queue for a Bitmap or an Int failure code, and checks the
 * window views, the cache and the stub's request log. A test can swap in its own network replies
 * through the answer reference, which the interceptor added in setUp consults on each call. Window
 * changes are posted to the main looper, so view checks go through shown or awaitCached, which run
 * the looper first.
 */
package com.landaren.sdk.runemark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.Window
import com.landaren.sdk.runemark.constant.RuneMarkEnv
import com.landaren.sdk.runemark.constant.RuneMarkTokenType.GT_AUTH_TOKEN
import com.landaren.sdk.runemark.internal.RuneMarkConfig
import com.landaren.sdk.runemark.internal.constant.RuneMarkInnerEnv
import com.landaren.sdk.runemark.internal.view.RuneMarkImageView
import com.landaren.stubs.WatermarkStubServer
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** Collects what a RefreshCallback got: a Bitmap or a failure code. */
class Answers : RefreshCallback {
    /**
     * Holds Bitmap instances on success and boxed Int codes on failure, so a test tells the two
     * apart by type or by equality with a code.
     */
    val q = LinkedBlockingQueue<Any>()
    override fun refreshSuccess(bitmap: Bitmap) { q.add(bitmap) }
    override fun refreshFailed(message: String, code: Int) { q.add(code) }
    /**
     * Waits up to 20 seconds for the next answer and gives null if none came, so a missing
     * callback fails the assertion instead of hanging.
     */
    fun take(): Any? = q.poll(20, TimeUnit.SECONDS)
}

/**
 * Robolectric's main looper is paused here, so posted view updates only run when this drains the
 * queued tasks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What the watermark view that RuneMark put on this window shows, after the posted changes ran. */
fun shown(window: Window): Bitmap? {
    idle()
    val decor = window.decorView as ViewGroup
    // single() throws if the decor holds no RuneMarkImageView or more than one, so each covered
    // window must carry exactly one.
    val view = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<RuneMarkImageView>().single()
    // Null when the view has no drawable, or one that is not a BitmapDrawable, as after the cache
    // is cleared.
    return (view.drawable as? BitmapDrawable)?.bitmap
}

/** refreshRuneMark answers before it caches; wait for the cache, then run the window updates. */
fun awaitCached(): Bitmap {
    val end = System.currentTimeMillis() + 20_000
    // Polls every 10 ms for up to 20 seconds; if the cache is still empty then, the !! below
    // throws.
    while (RuneMarkConfig.lastBitmap == null && System.currentTimeMillis() < end) Thread.sleep(10)
    idle()
    return RuneMarkConfig.lastBitmap!!
}

@RunWith(RobolectricTestRunner::class)
class RuneMarkTest {
    private val token = """{"uid":"7"}"""
    /**
     * Null lets calls through to the stub; a test sets a function here to fake a reply or a
     * failure, and a new test instance starts with null again.
     */
    private val answer = AtomicReference<((Interceptor.Chain) -> Response)?>()
    /**
     * A set handler supplies the whole Response and only reaches the stub if it calls proceed
     * itself, as the gate in the timeout test does.
     */
    private val interceptor = Interceptor { chain -> answer.get()?.invoke(chain) ?: chain.proceed(chain.request()) }

    @Before
    fun setUp() {
        // start returns early once the server runs, so only clear resets the request log between
        // tests.
        WatermarkStubServer.start()
        WatermarkStubServer.clear()
        RuneMark.init("app", RuneMarkEnv.SANDBOX)
        RuneMark.clearCacheImage()
        RuneMark.clearRunMarkWindowSizeChangeCallBack()
        RuneMark.addNetInterceptor(interceptor)
    }

    @After
    fun tearDown() {
        // Removing it keeps this instance's handler out of later tests, which add their own
        // interceptor in setUp.
        RuneMark.netInterceptorList.remove(interceptor)
        RuneMark.clearRunMarkWindowSizeChangeCallBack()
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Blocks until the callback answers with a Bitmap or an Int code, or gives null after 20
     * seconds.
     */
    private fun refresh(activity: Activity, content: String): Any? =
        Answers().also { RuneMark.refreshRuneMark(activity, content, token, GT_AUTH_TOKEN, it) }.take()

    /**
     * Returns the Answers without waiting, so a test can check that nothing arrived or take later.
     */
    private fun special(w: Int, h: Int, content: String, token: String = this.token, timeout: Int = 30, preload: Boolean = false) =
        Answers().also { RuneMark.requestWatermarkWithSpecialRatio(w, h, content, token, GT_AUTH_TOKEN, timeout, preload, it) }

    @Test
    fun refreshCoversWindowsServesCacheAndClearEmptiesBoth() {
        val a = activity()
        val other = activity().window
        RuneMark.addWindowNeedToCoverRuneMark(a.window)
        val bitmap = refresh(a, "c") as Bitmap
        val screen = DisplayMetrics().also { a.windowManager.defaultDisplay.getRealMetrics(it) }
        assertEquals(listOf(screen.widthPixels, screen.heightPixels), listOf(bitmap.width, bitmap.height))
        // The refresh answers before it caches, so awaitCached is needed first; getting the same
        // instance shows the cache holds the answered bitmap.
        assertSame(bitmap, awaitCached())
        assertSame(bitmap, shown(a.window))
        assertSame(bitmap, refresh(a, "c"))
        RuneMark.addWindowNeedToCoverRuneMark(other)
        // A window added after caching is covered at once with the cached bitmap.
        assertSame(bitmap, shown(other))
        // preload with the window's own parameters answers nothing; without it, the window's bitmap
        val preload = special(bitmap.width, bitmap.height, "c", preload = true)
        // Checked at once: a preload matching the window's size and content puts nothing on the
        // queue.
        assertEquals(0, preload.q.size)
        assertSame(bitmap, special(bitmap.width, bitmap.height, "c").take())
        val ratio = special(50, 40, "c").take()
        assertSame(ratio, special(50, 40, "c").take())
        // Only the first refresh and the first 50x40 request reached the stub; every other request
        // so far was served without a genMark call.
        assertEquals(2, WatermarkStubServer.requests().count { it.content == "c" })

        RuneMark.notifyWindowDestroy(other)
        RuneMark.clearCacheImage()
        // Clearing empties the covered window's view, while the destroyed window is no longer
        // updated and keeps its bitmap.
        assertNull(shown(a.window))
        assertSame(bitmap, shown(other))
        refresh(a, "c")
        special(50, 40, "c").take()
        // Two more genMark calls show that the clear emptied both the window cache and the ratio
        // cache.
        assertEquals(4, WatermarkStubServer.requests().count { it.content == "c" })
        RuneMark.notifyWindowDestroy(a.window)
    }

    @Test
    fun aRequestRepeatedAfterItFailedWithNewParametersIsNotAnsweredWithTheOlderBitmap() {
        val a = activity()
        refresh(a, "old")
        awaitCached()
        // The cast fails the test unless the 50x40 request succeeded, so a ratio bitmap for old is
        // cached before failures begin.
        special(50, 40, "old").take() as Bitmap
        answer.set { throw IOException("down") }
        // Both refreshes with the new content fail with the network code -10002 instead of being
        // answered with the cached old bitmap.
        assertEquals(listOf(-10002, -10002), listOf(refresh(a, "new"), refresh(a, "new")))
        assertEquals(listOf(-10002, -10002), listOf(special(60, 40, "old").take(), special(60, 40, "old").take()))
    }

    @Test
    fun specialRatioHasItsSizeTimesOutAndCancelsTheEarlierOne() {
        val gate = CountDownLatch(1)
        // The header carries the unify token, so only requests made with the slow token block on
        // the gate until countDown.
        answer.set { c -> if ("slow" in c.request().header("x-rpc-unify_token")!!) gate.await(); c.proceed(c.request()) }
        val slow = """{"t":"slow"}"""
        // With a timeout of 1 the blocked request answers -10013 while its call still waits on the
        // gate.
        assertEquals(-10013, special(120, 80, "t", slow, timeout = 1).take())
        val earlier = special(120, 80, "e", slow)
        // A later request of the same size with the normal token passes the gate and gets a bitmap
        // of exactly 120x80.
        val bitmap = special(120, 80, "l").take() as Bitmap
        assertEquals(listOf(120, 80), listOf(bitmap.width, bitmap.height))
        gate.countDown()
        // Once the gate opens the earlier call could complete, yet its callback stays silent for a
        // second, because the later request cancelled it.
        assertNull(earlier.q.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun windowSizeChangeReachesTheCallback() {
        val a = activity()
        RuneMark.addWindowNeedToCoverRuneMark(a.window)
        refresh(a, "s")
        val bitmap = awaitCached()
        val changes = LinkedBlockingQueue<List<Int>>()
        RuneMark.addRunMarkWindowSizeChangeCallBack(object : WindowSizeChangeCallback {
            override fun onChange(view: RuneMarkImageView, window: Window, oriWidth: Int, oriHeight: Int) {
                changes.add(listOf(oriWidth, oriHeight))
            }
        })
        // Changes the Robolectric screen to 500x300 dp; dispatching the new configuration to the
        // decor makes the watermark view report a size change.
        RuntimeEnvironment.setQualifiers("w500dp-h300dp")
        a.window.decorView.dispatchConfigurationChanged(a.resources.configuration)
        // poll() does not wait, so the callback must already have run during dispatch, reporting
        // the bitmap's size as the original width and height.
        assertEquals(listOf(bitmap.width, bitmap.height), changes.poll())
        RuneMark.notifyWindowDestroy(a.window)
    }

    @Test
    fun errorsKeepTheirCodes() {
        // Builds a handler that fakes an HTTP reply with the given status and body without
        // reaching the stub.
        fun reply(code: Int, body: String) = { c: Interceptor.Chain ->
            Response.Builder().request(c.request()).protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(body.toResponseBody()).build()
        }
        // Sets the handler, where null lets calls reach the stub, and returns the answer to a w x
        // 10 request.
        fun code(reply: ((Interceptor.Chain) -> Response)?, w: Int = 10, token: String = this.token): Any? {
            answer.set(reply)
            return special(w, 10, "e", token).take()
        }
        val host = RuneMarkInnerEnv.SANDBOX.getEnvHost()
        assertEquals(-10001, code(null, token = "not json"))
        // The stub would answer retcode -1 for width 0, which maps to -10005, so -10015 shows the
        // size is rejected before that.
        assertEquals(-10015, code(null, w = 0))
        // Status 500 gives -10003, a nonzero retcode -10005, retcode -4002 its own -10006, retcode
        // 0 without a url -10007, and a body that is not JSON -10008.
        assertEquals(-10003, code(reply(500, "")))
        assertEquals(-10005, code(reply(200, """{"retcode":-1}""")))
        assertEquals(-10006, code(reply(200, """{"retcode":-4002}""")))
        assertEquals(-10007, code(reply(200, """{"retcode":0,"data":{}}""")))
        assertEquals(-10008, code(reply(200, "<html>")))
        assertEquals(-10002, code({ throw IOException("down") }))
        // From here genMark succeeds and the image download fails: a loopback URL on port 1 gives
        // -10009.
        assertEquals(-10009, code(reply(200, """{"data":{"url":"http://127.0.0.1:1/x.png"}}""")))
        // The stub's ids start at 1, so id 0 has no image and the 404 it answers maps to -10010.
        assertEquals(-10010, code(reply(200, """{"data":{"url":"$host/image/0.png"}}""")))
        // Makes Robolectric's BitmapFactory fail on data that is not an image instead of decoding
        // it to a placeholder.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // A throwaway server on a free loopback port answers every path with the four bytes junk,
        // so the download succeeds but decoding fails with -10011.
        val junk = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { b -> b.write("junk".toByteArray()) } }
            start()
        }
        val url = "http://127.0.0.1:${junk.address.port}/x.png"
        assertEquals(-10011, code(reply(200, """{"data":{"url":"$url"}}""")))
        junk.stop(0)
    }
}
