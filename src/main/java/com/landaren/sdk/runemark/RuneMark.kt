package com.landaren.sdk.runemark

import android.app.Activity
import android.view.Window

import com.landaren.sdk.runemark.constant.RuneMarkEnv
import com.landaren.sdk.runemark.constant.RuneMarkTokenType
import com.landaren.sdk.runemark.internal.RuneMarkConfig

import java.io.IOException

import okhttp3.Interceptor

import org.json.JSONException

/**
 * 水印服务类
 * 1. 单UI设计
 * 如果全局应用中仅存在1套水印设计，则可以直接使用[init]方法初始化，然后使用[refreshRuneMark]方法刷新水印图片
 * 2. 全局多UI设计
 * 适用于存在多UI设计情况，需要调用[requestWatermarkWithSpecialRatio] 方法主动请求指定宽高的水印
 * 3. 水印Token设置请参考[RuneMarkTokenType]
 * 4. 适配自定义的拦截器，请使用[addNetInterceptor]方法添加
 */
object RuneMark {
    /**
     * Shared by the whole process through this object. Insertion order is kept, and nothing here
     * ever removes an entry.
     */
    var netInterceptorList = mutableListOf<Interceptor>()

    /**
     * 初始化
     * @param appId         app code
     * @param env           设置当前运行环境
     * @return none.
     */
    fun init(
        appId: String,
        env: RuneMarkEnv = RuneMarkEnv.PROD
    ) {
        // env defaults to PROD. Per the class doc, single-design apps call this before
        // refreshRuneMark.
        RuneMarkConfig.initRuneMark(appId, env)
    }

    /**
     * 添加自定义interceptor
     *
     * @return none.
     */
    fun addNetInterceptor(interceptor: Interceptor) {
        // The check uses the interceptor's equals, so adding the same instance twice keeps one
        // entry. The lookup is a linear scan.
        if (!netInterceptorList.contains(interceptor)) {
            netInterceptorList.add(interceptor)
        }
    }

    /**
     * 添加窗口大小变化监听
     *
     * @param runeMarkWindowSizeChangeCallBack 窗口变化监听
     * @return none.
     */
    fun addRunMarkWindowSizeChangeCallBack(runeMarkWindowSizeChangeCallBack: WindowSizeChangeCallback? = null) {
        // A null callback, which is also the default, is passed through unchanged rather than
        // ignored here.
        RuneMarkConfig.addRunMarkWindowSizeChangeCallBack(runeMarkWindowSizeChangeCallBack)
    }

    /**
     * 删除窗口大小变化监听
     *
     * @ return none.
     */
    fun clearRunMarkWindowSizeChangeCallBack() {
        // Removes size-change callbacks registered through addRunMarkWindowSizeChangeCallBack.
        RuneMarkConfig.clearRunMarkWindowSizeChangeCallBack()
    }

    /**
     * 刷新水印，示例如下：
     * ```
     *class TestActivity: AppCompatActivity() {
     *   override fun onCreate(savedInstanceState: Bundle?) {
     *      super.onCreate(savedInstanceState)
     *      setContentView(R.layout.activity_test)
     *      RuneMark.refreshRuneMark(
     *         this,
     *         "test",
     *         "yourToken",
     *         RuneMarkTokenType.GT_AUTH_TOKEN,
     *         object : RefreshCallback {
     *              @Throws(IOException::class)
     *              override fun refreshSuccess(bitmap: Bitmap) {
     *                  recycler_view?.setRuneMark(bitmap)
     *              }
     *              override fun refreshFailed(message: String, code: Int) {
     *              }
     *         })
     *    }
     * }
     *```
     *
     * @param activity  上下文
     * @param content  水印内容
     * @param tokenInfo       刷新的时候依赖的用户凭证信息
     * @param tokenType   刷新的时候依赖的用户凭证类型信息
     * @param refreshCallback      对外水印加载刷新后的回调
     * @return none.
     */
    @Throws(IOException::class, JSONException::class)
    fun refreshRuneMark(
        activity: Activity,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        refreshCallback: RefreshCallback
    ) {
        // Unlike requestWatermarkWithSpecialRatio, this passes the activity and no explicit size.
        // It also declares JSONException, which the other request does not.
        RuneMarkConfig.requestRuneMark(activity, content, tokenInfo, tokenType, refreshCallback)
    }

    /**
     *
     * 请求水印，示例如下：
     * ```
     *class TestActivity: AppCompatActivity() {
     *   override fun onCreate(savedInstanceState: Bundle?) {
     *      super.onCreate(savedInstanceState)
     *      setContentView(R.layout.activity_test)
     *      RuneMark.requestWatermarkWithSpecialRatio(
     *         200,
     *         200,
     *         "test",
     *         "yourToken",
     *         RuneMarkTokenType.GT_AUTH_TOKEN,
     *         30,
     *         true,
     *         object : RefreshCallback {
     *              @Throws(IOException::class)
     *              override fun refreshSuccess(bitmap: Bitmap) {
     *                  recycler_view?.setRuneMark(bitmap)
     *              }
     *              override fun refreshFailed(message: String, code: Int) {
     *
     *              }
     *         })
     *    }
     * }
     *```
     *
     * @param width  预期水印图宽度
     * @param height  预期水印图高度
     * @param content  水印内容
     * @param tokenInfo       刷新的时候依赖的用户凭证信息
     * @param tokenType      刷新的时候依赖的用户凭证类型信息
     * @param requestTimeOut     请求超时时间
     * @param preload        是否预加载
     * @param refreshCallback      对外水印回调
     * @return none.
     */
    @Throws(IOException::class)
    fun requestWatermarkWithSpecialRatio(
        width: Int,
        height: Int,
        content: String,
        tokenInfo: String,
        tokenType: RuneMarkTokenType,
        requestTimeOut: Int = 30,
        preload: Boolean = false,
        refreshCallback: RefreshCallback
    ) {
        // Because refreshCallback follows two defaulted parameters, Kotlin callers that keep the
        // defaults must pass it by name. The timeout defaults to 30 and preload defaults to false.
        RuneMarkConfig.requestSpecialRatioRuneMark(
            width,
            height,
            content,
            tokenInfo,
            tokenType,
            requestTimeOut,
            preload,
            refreshCallback
        )
    }

    /**
     * 添加需要覆盖水印的窗口，示例如下：
     * ```
     *
     * class TestActivity(): AppCompatActivity() {
     *      override fun onCreate(savedInstanceState: Bundle?) {
     *          super.onCreate(savedInstanceState)
     *          setContentView(R.layout.activity_test)
     *          RuneMark.addWindowNeedToCoverRuneMark(window)
     *          recycler_view?.setLayoutManager(LinearLayoutManager(this))
     *          val pair: MutableList<Pair<Int, Int>> = mutableListOf()
     *          pair.add(Pair(1, 1))
     *          pair.add(Pair(1, 2))
     *          pair.add(Pair(2, 2))
     *          recycler_view?.setAdapter(TestAdapter(pair))
     *      }
     *
     *   override fun onDestroy() {
     *       super.onDestroy()
     *       RuneMark.notifyWindowDestroy(window)
     *    }
     *}
     *```
     * @param window 需要覆盖的窗口对象
     * @return none.
     */
    fun addWindowNeedToCoverRuneMark(window: Window) {
        // Call this once the window exists, for example after setContentView in onCreate.
        RuneMarkConfig.addWindowNeedToCoverRuneMark(window)
    }

    /**
     * 窗口销毁通知水印业务模块，示例同上面方法
     * @param window 已销毁的窗口对象
     * @return none.
     */
    fun notifyWindowDestroy(window: Window) {
        // Pair each addWindowNeedToCoverRuneMark call with this one for the same window, typically
        // from onDestroy as in the example above.
        RuneMarkConfig.notifyWindowDestroy(window)
    }

    /**
     * 清除本地缓存
     */
    fun clearCacheImage() {
        RuneMarkConfig.clearCacheImage()
    }

}
