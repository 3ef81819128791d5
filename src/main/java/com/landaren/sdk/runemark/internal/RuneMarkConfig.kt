/*
 * Keeps one process-wide watermark state: it fetches watermark bitmaps through RemoteRepository,
 * caches the latest result under a request-parameter key, and draws it on every window registered
 * for coverage. There are two request paths. The window-sized path keys the request on the
 * window's screen size, and its bitmap is pushed to every registered RuneMarkImageView. The
 * special-ratio path runs through RxJava with an optional timeout, and each new request cancels
 * the previous one. Both paths share the cache fields, and error code -10006 wipes both caches and
 * blanks every overlay. View work is posted to the main looper, and the rotation recorded at
 * request time is used later to turn the image when the display rotation has changed.
 */
package com.landaren.sdk.runemark.internal

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Window
import android.widget.FrameLayout
import com.landaren.sdk.runemark.RefreshCallback
import com.landaren.sdk.runemark.WindowSizeChangeCallback
import com.landaren.sdk.runemark.constant.RuneMarkEnv
import com.landaren.sdk.runemark.constant.RuneMarkTokenType
import com.landaren.sdk.runemark.internal.constant.RuneMarkInnerEnv
import com.landaren.sdk.runemark.internal.entry.RxException
import com.landaren.sdk.runemark.internal.h5log.RuneMarkH5LogTrack
import com.landaren.sdk.runemark.internal.repository.RemoteCallBack
import com.landaren.sdk.runemark.internal.repository.RemoteRepository
import com.landaren.sdk.runemark.internal.view.RuneMarkImageView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Implementing WindowSizeChangeCallback lets every RuneMarkImageView created here report size
 * changes to this object, which relays them to the single listener set by the caller.
 */
object RuneMarkConfig : WindowSizeChangeCallback {

    /**
     * Changed only by initRuneMark; stays PROD until that is called.
     */
    var runeMarkInnerEnv = RuneMarkInnerEnv.PROD
        private set

    /**
     * Stays empty until initRuneMark runs; nothing in this object checks it before sending
     * requests.
     */
    var runeMarkAppId: String = ""
        private set

    /**
     * Bound to the main looper, so posted blocks run on the UI thread whatever thread calls in;
     * lazy, so it is created on first use.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // 最近的水印原图
    internal var lastBitmap: Bitmap? = null
    // 最近的水印原图请求参数，比较参数看是否需要重新请求
    // 参数相同 lastBitmap不为null 直接返回 lastBitmap
    // 参数相同 lastBitmap为null 请求 并且缓存
    // 参数不同 不比较 正常请求并且缓存
    internal var lastBitmapRequestParam = ""

    // 最近的特殊比例水印图
    internal var lastSpecialRatioBitmap: Bitmap? = null
    // 最近的特殊比例水印图请求参数
    // 参数相同 直接返回 lastSpecialRatioBitmap
    // 参数不同 请求，成功后缓存
    internal var lastSpecialRatioBitmapRequestParam = ""

    // 特殊水印比例请求RxJava
    // 新请求的开始 之前的请求取消
    private var specialRatioBitmapRequestDisposable: Disposable? = null

    /**
     * 已绑定水印View的window集合
     */
    private var windowImageMap: MutableMap<Window, RuneMarkImageView> = mutableMapOf()

    /**
     * 请求水印的时候的Window窗口方向
     * ps: 设备窗口方向变化之后需要根据变化的情况对水印进行对应旋转处理
     */
    private var windowsOrientationWhenRequest: Int = 0

    /**
     * Holds only one listener at a time; while it is null, onChange drops size-change events.
     */
    private var runeMarkWindowSizeChangeCallBack: WindowSizeChangeCallback? = null

    /**
     * 设置appId entry
     */
    fun initRuneMark(appId: String, env: RuneMarkEnv = RuneMarkEnv.PROD) {
        // The appId is stored as given, with no validation.
        runeMarkAppId = appId
        // The lookup goes by name, so every RuneMarkEnv constant needs a RuneMarkInnerEnv constant
        // with the same name, or valueOf throws IllegalArgumentException.
        runeMarkInnerEnv = RuneMarkInnerEnv.valueOf(env.name)
    }

    /**
     * 设置水印视图大小变化的监听回调
     */
    fun addRunMarkWindowSizeChangeCallBack(windowSizeChangeCallback: WindowSizeChangeCallback? = null) {
        // Replaces any earlier listener; the null default acts like
        // clearRunMarkWindowSizeChangeCallBack.
        runeMarkWindowSizeChangeCallBack = windowSizeChangeCallback
    }

    /**
     * 清除水印视图大小变化的监听回调
     */
    fun clearRunMarkWindowSizeChangeCallBack() {
        runeMarkWindowSizeChangeCallBack = null
    }

    /**
     * 请求水印图
     * @param activity 目标activity
     * @param content 业务侧传入的参数
     * @param tokenInfo Token参数信息
     * @param tokenType Token参数类型
     * @param refreshCallback 结果回调接口
     */
    fun requestRuneMark(
        activity: Activity,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        refreshCallback: RefreshCallback
    ) {
        // Only the activity's window is used, for its size and rotation; the window is not
        // registered for drawing, which needs a separate addWindowNeedToCoverRuneMark call.
        requestRuneMarkInner(
            activity.window,
            content,
            tokenInfo,
            tokenType,
            refreshCallback
        )
    }

    private fun requestRuneMarkInner(
        target: Window,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        refreshCallback: RefreshCallback
    ) {
        val size = getScreenSize(target)
        // Recorded before the cache check, so every call, cache hit or not, resets the reference
        // rotation that coverRuneMark compares against.
        windowsOrientationWhenRequest = getScreenRotation(target)
        // 请求参数
        val currentBitmapRequestParams = "${size.width}-${size.height}-$content-$tokenInfo-${tokenType.name}"
        // 请求参数一致 lastBitmap不为null直接返回 否则需要重新网络请求
        if (currentBitmapRequestParams == lastBitmapRequestParam) {
            // For example, a 1080x2400 screen with content "a", token "t" and type X gives the key
            // "1080-2400-a-t-X".
            Log.i("RuneMarkSDK", "requestRuneMark params equal-$currentBitmapRequestParams")
            // With a matching key but a null lastBitmap (an earlier request still pending or
            // failed), execution falls through and requests again without touching the key.
            lastBitmap?.let {
                Log.i("RuneMarkSDK", "requestRuneMark params equal lastBitmap not null")
                // 直接返回 lastBitmap
                refreshCallback.refreshSuccess(it)
                // A cache hit answers synchronously on the caller's thread and does not re-notify
                // the windows.
                return
            }
            Log.i("RuneMarkSDK", "requestRuneMark param equals window ratio param lastBitmapRequestParam=$lastBitmapRequestParam")
        } else {
            // 请求参数不一致 执行请求 重新缓存参数信息
            lastBitmapRequestParam = currentBitmapRequestParams
            // The bitmap of the earlier parameters no longer answers for these.
            lastBitmap = null
        }

        RemoteRepository.requestMarkUrl(
            size.width,
            size.height,
            content,
            tokenInfo,
            tokenType,
            object : RemoteCallBack {
                override fun requestSuccess(bitmap: Bitmap) {
                    Log.i("RuneMarkSDK", "requestRuneMark requestSuccess, params currentBitmapRequestParams=$currentBitmapRequestParams lastBitmapRequestParam=$lastBitmapRequestParam")
                    // The caller hears about every success, including replies to parameters that
                    // have since been replaced.
                    refreshCallback.refreshSuccess(bitmap)
                    // 回调结果和窗口同步完事 回调结果和请求时参数一致时候(参数变了网络请求也要继续但不要缓存)
                    if (currentBitmapRequestParams == lastBitmapRequestParam) {
                        // Windows are updated and the bitmap is cached only if no request with
                        // different parameters started meanwhile; e.g. after request A then
                        // request B, A's reply reaches its caller but is neither drawn nor cached.
                        notifyBitmapChange(bitmap)
                        lastBitmap = bitmap
                    }
                }

                override fun requestFailed(message: String, code: Int) {
                    Log.i("RuneMarkSDK", "requestRuneMark requestFailed, params currentBitmapRequestParams=$currentBitmapRequestParams lastBitmapRequestParam=$lastBitmapRequestParam" +
                            "msg=$message code=$code")
                    // Code -10006 means the watermark is switched off; if the key is still
                    // current, both caches are wiped and overlays blanked, while a stale -10006 is
                    // only forwarded.
                    if (code == -10006
                        && currentBitmapRequestParams == lastBitmapRequestParam) {
                        // 水印关闭并且当前参数未变化 清除缓存
                        notifyBitmapChange(null)
                        lastBitmap = null
                        lastBitmapRequestParam = ""
                        lastSpecialRatioBitmap = null
                        lastSpecialRatioBitmapRequestParam = ""
                    }
                    // The failure is always forwarded, after any clearing above.
                    refreshCallback.refreshFailed(message, code)
                }

            }
        )
    }

    /**
     * 请求特殊比例水印图
     * @param width 特殊比例水印宽度
     * @param height 特殊比例水印高度
     * @param content 业务侧传入的参数
     * @param tokenInfo Token参数信息
     * @param tokenType Token参数类型
     * @param requestTimeOut 请求自定义超时时间（秒）
     * @param refreshCallback 结果回调接口
     */
    fun requestSpecialRatioRuneMark(
        width: Int,
        height: Int,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        requestTimeOut: Int,
        preload: Boolean = false,
        refreshCallback: RefreshCallback
    ) {
        // 请求参数
        val currentBitmapRequestParams = "$width-$height-$content-$tokenInfo-${tokenType.name}"
        // 说明和原图水印图参数一致的话，不需要特殊比例水印接口请求，直接清空当前缓存的特殊比例水印并返回
        if (currentBitmapRequestParams == lastBitmapRequestParam) {
            // 如果是预请求 当做是走默认比例成功 正常返回
            if (preload) {
                // A preload whose key equals the window key returns with no callback at all,
                // whether or not lastBitmap is set, and leaves the caches alone.
                return
            }
            // If lastBitmap is still null, execution falls through and the same size is requested
            // through the special-ratio path under this key.
            lastBitmap?.let {
                Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark special ratio param equals window ratio param clear cache and return")
                // 清空缓存
                lastSpecialRatioBitmap = null
                lastSpecialRatioBitmapRequestParam = ""
                // 直接返回 lastBitmap
                refreshCallback.refreshSuccess(it)
                return
            }
        }
        // 请求参数一致 lastSpecialRatioBitmap不为null 说明当前参数已经请求直接返回该bitmap 否则需要重新网络请求
        if (currentBitmapRequestParams == lastSpecialRatioBitmapRequestParam) {
            // Same rule as the window path: a non-null cached bitmap for an identical key is
            // returned at once, and a null one means request again.
            Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark params equal-$currentBitmapRequestParams")
            lastSpecialRatioBitmap?.let {
                Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark params equal lastBitmap not null")
                // 直接返回 lastSpecialRatioBitmap
                refreshCallback.refreshSuccess(it)
                return
            }
        } else {
            // 请求参数不一致 执行请求 重新缓存参数信息
            lastSpecialRatioBitmapRequestParam = currentBitmapRequestParams
            // The bitmap of the earlier parameters no longer answers for these.
            lastSpecialRatioBitmap = null
        }

        // 这时候需要暂停一下之前的特殊比例请求 新的特殊比例到来了
        if (specialRatioBitmapRequestDisposable != null && !specialRatioBitmapRequestDisposable!!.isDisposed) {
            // After dispose the earlier subscriber's lambdas never run, so the earlier caller gets
            // no callback; the RemoteRepository call itself is not cancelled, and its late reply
            // reaches a disposed emitter that drops it.
            Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark previous request not finish force finish")
            specialRatioBitmapRequestDisposable?.dispose()
        }

        // subscribeOn(io) starts requestMarkUrl on an io thread; there is no observeOn, so
        // refreshCallback runs on whichever thread emits, which for a timeout is RxJava's
        // computation scheduler.
        specialRatioBitmapRequestDisposable = Observable
            .create<Bitmap> { emitter ->
                RemoteRepository.requestMarkUrl(
                    width,
                    height,
                    content,
                    tokenInfo,
                    tokenType,
                    object : RemoteCallBack {
                        override fun requestSuccess(bitmap: Bitmap) {
                            emitter.onNext(bitmap)
                            // Completing right after the single item stops the timeout timer.
                            emitter.onComplete()
                        }

                        override fun requestFailed(message: String, code: Int) {
                            // Calling onError on a disposed emitter would send the error to
                            // RxJavaPlugins as undeliverable, so it is skipped once cancelled.
                            if (!emitter.isDisposed) {
                                emitter.onError(RxException(code, message))
                            }
                        }
                    }
                )
            }
            .subscribeOn(Schedulers.io())
            .let {
                // Zero or negative means no timeout; with 5, a reply later than five seconds ends
                // as a TimeoutException.
                if (requestTimeOut > 0) {
                    // 设置自定义超时时间
                    it.timeout(requestTimeOut.toLong(), TimeUnit.SECONDS)
                } else {
                    it
                }
            }
            .subscribe({
                Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark special ratio request success")
                // The special-ratio bitmap is cached under the key set earlier and returned, but
                // never pushed to registered windows.
                lastSpecialRatioBitmap = it
                refreshCallback.refreshSuccess(it)
            }, {
                Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark special ratio request error")
                if (it is TimeoutException) {
                    // A timeout leaves the key set and the bitmap null, so an identical later call
                    // sends a new request.
                    refreshCallback.refreshFailed("requestSpecialRatioRuneMark special ratio request time out", -10013)
                } else if (it is RxException) {
                    // Unlike the window path, -10006 here clears both caches and blanks overlays
                    // without comparing keys.
                    if (it.code == -10006) {
                        // 水印关闭 清除缓存
                        Log.i("RuneMarkSDK", "requestSpecialRatioRuneMark special ratio request error response rune mark close")
                        notifyBitmapChange(null)
                        lastBitmap = null
                        lastBitmapRequestParam = ""
                        lastSpecialRatioBitmap = null
                        lastSpecialRatioBitmapRequestParam = ""
                    }
                    refreshCallback.refreshFailed(it.rxMessage, it.code)
                } else {
                    Log.w("RuneMarkSDK", "requestSpecialRatioRuneMark special ratio request error unknown exception")
                    // Any other throwable maps to -10014, with its message or a fixed fallback.
                    refreshCallback.refreshFailed(it.message ?: "special ratio request unknown exception", -10014)
                }
            })
    }

    /**
     * After this full reset every overlay is blank, and the next request with any parameters goes
     * to the network.
     */
    fun clearCacheImage() {
        notifyBitmapChange(null)
        lastBitmap = null
        lastBitmapRequestParam = ""
        lastSpecialRatioBitmap = null
        lastSpecialRatioBitmapRequestParam = ""
    }

    fun addWindowNeedToCoverRuneMark(window: Window) {
        // Posted because creating the view and calling addView must happen on the UI thread.
        uiHandler.post {
            // Adding a window twice is ignored apart from a warning.
            if (!windowImageMap.containsKey(window)) {
                RuneMarkImageView(window.context).apply {
                    // 窗口大小变化需要跟随目标View变化的 所以回调通知该类 然后让观察者做处理
                    setScreenSizeChangeHandle(this@RuneMarkConfig)
                    // 当前Window对应水印View的绑定
                    attachWindow(window)
                    // Full-size layout so the watermark covers the whole decor view.
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    (window.decorView as? FrameLayout)?.addView(this)
                    // The view goes into the map even when the decor view is not a FrameLayout and
                    // nothing was added.
                    windowImageMap[window] = this
                    // A window registered after a bitmap has arrived gets the cached one;
                    // coverRuneMark posts again, so it is drawn in a later message.
                    lastBitmap?.let {
                        coverRuneMark(window, it)
                    }
                }
            } else {
                Log.w("RuneMarkSDK", "add window cover rune mark duplicate")
            }
        }
    }

    fun notifyWindowDestroy(window: Window) {
        // Posted like the add, so an add still queued for this window runs first and is undone.
        uiHandler.post {
            if (windowImageMap.containsKey(window)) {
                // Removing the entry drops the map's reference to the Window, and detachWindow is
                // called on the view that was bound to it.
                windowImageMap.remove(window)?.detachWindow()
            } else {
                Log.w("RuneMarkSDK", "remove window cover rune mark not contains")
            }
        }
    }

    internal fun notifyBitmapChange(bitmap: Bitmap?) {
        // Each window gets its own posted update through coverRuneMark.
        for (window in windowImageMap.keys) {
            coverRuneMark(window, bitmap)
        }
    }

    /**
     * bitmap不为null时按窗口方向设置水印 为null时清除水印
     */
    private fun coverRuneMark(target: Window, bitmap: Bitmap?) {
        // The view lookup happens when the post runs, so a window removed in the meantime is
        // skipped by the safe call.
        uiHandler.post {
            if (bitmap != null) {
                try {
                    // bitmap不为null 获取下当前窗口方向 和 请求时候窗口方向对比 做旋转处理
                    val windowOrientation = getScreenRotation(target)
                    // Rotations are Surface constants counting quarter turns (0 to 3); a request
                    // at ROTATION_0 shown at ROTATION_90 gives diff 1 and a 90° turn, and the
                    // reverse gives -90°.
                    val orientationDiff = windowOrientation - windowsOrientationWhenRequest
                    if (orientationDiff != 0) {
                        // 存在方向不一致的情况 则需要根据角度去旋转下
                        val matrix = Matrix()
                        matrix.setRotate(orientationDiff * 90f)
                        // A new rotated bitmap is made on every such cover; the source bitmap
                        // stays unchanged for later use.
                        val bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                        windowImageMap[target]?.setImageBitmapAndWindowOrientation(bmp, getScreenRotation(target))
                    } else {
                        // 方向完全一致 直接展示
                        windowImageMap[target]?.setImageBitmapAndWindowOrientation(bitmap, getScreenRotation(target))
                    }
                } catch (e: Exception) {
                    // A failure in rotation or drawing is logged, and that window keeps its
                    // previous image.
                    Log.w("RuneMarkSDK", "coverRuneMark exception")
                    e.printStackTrace()
                }
            } else {
                // A null bitmap clears the view and resets its orientation to 0.
                windowImageMap[target]?.setImageBitmapAndWindowOrientation(null, 0)
            }
        }
    }

    /**
     * Real metrics include system bars; without a window manager or display, the system resources'
     * metrics are used instead.
     */
    fun getScreenSize(window: Window): Size {
        val screen = window.windowManager?.defaultDisplay?.run {
            DisplayMetrics().apply {
                getRealMetrics(this)
            }
        } ?: Resources.getSystem().displayMetrics

        var noncompatWidthPixels = 0
        var noncompatHeightPixels = 0
        try {
            val classType = screen::class.java
            // These fields are not part of the public DisplayMetrics API, so reflection may fail
            // and leave both values at 0.
            noncompatWidthPixels = classType.getField("noncompatWidthPixels").get(screen) as Int
            noncompatHeightPixels = classType.getField("noncompatHeightPixels").get(screen) as Int
        } catch (e: Throwable) {
            Log.w("RuneMarkSDK", "get physics screen size error:$e")
        }

        // Both the reflected values and the plain pixel values are logged on every call, zeros
        // included.
        RuneMarkH5LogTrack.h5logRecord(noncompatWidthPixels, noncompatHeightPixels, screen.widthPixels, screen.heightPixels)

        // Both reflected values must be positive; e.g. 0x0 from a failed lookup falls back to
        // widthPixels x heightPixels.
        return if (noncompatWidthPixels > 0 && noncompatHeightPixels > 0) {
            Size(noncompatWidthPixels, noncompatHeightPixels)
        } else {
            Size(screen.widthPixels, screen.heightPixels)
        }
    }

    /**
     * Unlike getScreenSize, this does not guard against a null window manager.
     */
    private fun getScreenRotation(target: Window) = target.windowManager.defaultDisplay.rotation

    override fun onChange(
        view: RuneMarkImageView,
        window: Window,
        oriWidth: Int,
        oriHeight: Int
    ) {
        // With no listener registered the event is dropped.
        runeMarkWindowSizeChangeCallBack?.onChange(view, window, oriWidth, oriHeight)
    }
}
