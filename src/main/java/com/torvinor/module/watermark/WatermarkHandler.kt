/*
 * Reads a bundled watermark config at game start, turns watermarking on only when the current
 * environment is listed and mappable, and then drives RuneMark to draw marks over game, web and
 * notice windows. Drawing needs two flags: the inner flag, set by onGameInit, and the caller flag,
 * set by callerSetEnable or callerSetConfig. dealRunMark and requestWatermarkWithSpecialRatio ask
 * RuneMark for an image only when both flags are true. onGameInit must run before
 * cloudGameSetActivity, onGameEnter and the ratio request, since each of them checks the inner
 * flag.
 */
package com.torvinor.module.watermark

import android.app.Activity
import android.graphics.Bitmap
import android.view.Window
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.toIntSafely
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.support.constants.ComboConfigKeys
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.AgeGateInterceptor
import com.landaren.combo.common.ReportInterceptor
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IWaterMarkModule
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.module.apm.tools.JSONHelper
import com.landaren.sdk.runemark.RefreshCallback
import com.landaren.sdk.runemark.RuneMark
import com.landaren.sdk.runemark.WindowSizeChangeCallback
import com.landaren.sdk.runemark.constant.RuneMarkEnv
import com.landaren.sdk.runemark.constant.RuneMarkTokenType
import com.landaren.sdk.runemark.internal.h5log.RuneMarkH5LogTrack
import com.landaren.sdk.runemark.internal.view.RuneMarkImageView
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

object WatermarkHandler {
    /**
     * Reset to false at the start of every onGameInit, so a reload that fails or skips setup
     * leaves watermarking off.
     */
    private var innerWatermarkEnable: Boolean = false
    private var callerWatermarkEnable: Boolean = false
    /**
     * Size used for the preload request in dealRunMark; both setters reset width and height to 0
     * before anything else, so only callerSetConfig can make them non-zero.
     */
    private var callerSpecialRatioWidth: Int = 0
    private var callerSpecialRatioHeight: Int = 0

    /**
     * Held weakly so the handler does not keep a destroyed activity alive; it is set by
     * cloudGameSetActivity and cleared in gameActivityDestroy.
     */
    private var cloudGameActivity: WeakReference<Activity>? = null

    /*
    是否让水印覆盖web和通知窗口，由prod配置中的watermark_enable_web_notice决定
     */
    private var enableWebAndNotice: Boolean = true

    fun onGameInit() {
        try {
            innerWatermarkEnable = false
            // A missing asset or bad JSON throws into the catch below, which leaves the inner flag
            // false.
            val str = ComboApplication.getContext().assets.open("watermark_config.json")
                .bufferedReader().use { it.readText() }
            val configJO = JSONObject(str)
            val appCode = configJO.optString("app_id")
            val envs = configJO.optString("enable_envs")
            val envConfig = JSONHelper.fromJSON(envs, ArrayList::class.java)
            // The env int is compared by its string form, so a null list or one without that entry
            // skips all setup.
            if (envConfig != null && envConfig.contains(ConfigCenter.currentConfig().env.toString())) {
                ComboInternal.performanceModule()?.onActionStart("WATER_MARK_INIT", "LOCAL")
                val env = convertComboIntToWatermarkEnv(ConfigCenter.currentConfig().env)
                // The env passed the list check but has no RuneMark mapping, so setup stops with
                // the inner flag still false.
                if (env == null) {
                    ComboLog.w("error env config:${ConfigCenter.currentConfig().env}")
                    return
                }
                innerWatermarkEnable = true

                // True when the key holds "true" or is absent; any other value, such as "false",
                // turns coverWaterMark into a no-op.
                enableWebAndNotice = ConfigCenter.prodConfig().config[ComboConfigKeys.WATER_MARK_ENABLE_WEB_NOTICE]?.toString() == "true" || !ConfigCenter.prodConfig().config.containsKey(ComboConfigKeys.WATER_MARK_ENABLE_WEB_NOTICE)

                RuneMarkH5LogTrack.setNetInterceptor(ReportInterceptor())
                RuneMarkH5LogTrack.comboKibanaRecord {
                    H5LogProxy.recordEvent(it)
                }

                if (ConfigCenter.currentConfig().isOversea) {
                    RuneMark.addNetInterceptor(AgeGateInterceptor())
                }
                // Runs after the interceptors are registered; the overseas age-gate interceptor is
                // added only when isOversea is true.
                RuneMark.init(appCode, env)
                // Client type 2 registers the main activity window here; for other types, windows
                // are added later through cloudGameSetActivity or coverWaterMark.
                if (SDKInfo.getClientType() == 2) {
                    RuneMark.addWindowNeedToCoverRuneMark(SDKConfig.getInstance().activity.window)
                }
                ComboInternal.performanceModule()?.onActionEnd("WATER_MARK_INIT", "DEFAULT")
            }
        } catch (e: Exception) {
            // If the failure comes after the inner flag was set, for example from RuneMark.init,
            // the flag stays true even though the action ends as FAILURE.
            ComboInternal.performanceModule()?.onActionEnd("WATER_MARK_INIT", "FAILURE")
            ComboLog.w("onGameInitSuccess parse config exception", e)
        }
    }

    /**
     * Several combo envs share one target: 0 and 9 both give PROD, and 2 and 11 both give PROD_OS.
     * Any value not listed, such as 4, gives null.
     */
    private fun convertComboIntToWatermarkEnv(comboEnv: Int): RuneMarkEnv? {
        return when (comboEnv) {
            0, 9 -> RuneMarkEnv.PROD

            1 -> RuneMarkEnv.SANDBOX
            2, 11 -> RuneMarkEnv.PROD_OS
            3 -> RuneMarkEnv.SANDBOX_OS

            6 -> RuneMarkEnv.DEV
            7 -> RuneMarkEnv.DEV_OS

            else -> null
        }
    }

    /**
     * Clears any width and height from an earlier callerSetConfig. Only the exact string "true"
     * enables; null, "" or "True" leave the flag false.
     */
    fun callerSetEnable(enable: String?) {
        callerWatermarkEnable = false
        callerSpecialRatioWidth = 0
        callerSpecialRatioHeight = 0
        if (!enable.isNullOrEmpty() && "true" == enable) {
            callerWatermarkEnable = true
        }
    }

    /**
     * Each call starts from the disabled state. Invalid JSON leaves the flag off and the ratio at
     * 0, while a missing "enable" key disables without error.
     */
    fun callerSetConfig(config: String?) {
        callerWatermarkEnable = false
        callerSpecialRatioWidth = 0
        callerSpecialRatioHeight = 0
        if (!config.isNullOrEmpty()) {
            try {
                val jsObject = JSONObject(config)
                callerWatermarkEnable = jsObject.optString("enable") == "true"
                callerSpecialRatioWidth = jsObject.optString("width").toIntSafely(0)
                callerSpecialRatioHeight = jsObject.optString("height").toIntSafely(0)
            } catch (e: JSONException) {
                ComboLog.d("callerSetConfig parse param error", e)
            }
        }
    }

    fun cloudGameSetActivity(activity: Activity) {
        // Calls made before onGameInit enables watermarking are dropped and not stored for later.
        if (!innerWatermarkEnable) {
            ComboLog.d("cloudGameSetActivity but watermark enable false")
            return
        }
        cloudGameActivity = WeakReference(activity)
        RuneMark.addWindowNeedToCoverRuneMark(activity.window)
    }

    fun gameActivityDestroy() {
        // For client type 8, only the stored activity's window is released. If that activity has
        // already been collected, nothing is notified and the reference is not cleared.
        if (SDKInfo.getClientType() == 8) {
            cloudGameActivity?.get()?.window?.let {
                RuneMark.notifyWindowDestroy(it)
                cloudGameActivity = null
            }
        } else {
            RuneMark.notifyWindowDestroy(SDKConfig.getInstance().activity.window)
        }
    }

    fun onGameEnter(userId: String, region: String) {
        ComboLog.v("onGameEnter: $userId $region")
        // The userId and region are captured here, so each window size change redraws the mark
        // with the values from this call.
        RuneMark.addRunMarkWindowSizeChangeCallBack(object : WindowSizeChangeCallback {
            override fun onChange(view: RuneMarkImageView, window: Window, oriWidth: Int, oriHeight: Int) {
                ComboLog.v("onChange: ${view.hashCode()} ${window.hashCode()} $oriWidth $oriHeight")
                dealRunMark(userId, region)
            }
        })
        dealRunMark(userId, region)
    }

    private fun dealRunMark(userId: String, region: String) {
        if (innerWatermarkEnable && callerWatermarkEnable) {
            // For example, userId "42" and region "eu" give "u:42,r:eu".
            val preMarker = "u:$userId,r:$region"
            val jsonObject = JSONObject()
            val loginData = MHYCombo.accountModule()?.loginData
            // With no login data, an empty token and account id are still sent instead of skipping
            // the request.
            val channelToken = loginData?.channelToken ?: ""
            jsonObject.put("game_token", channelToken)
            jsonObject.put("account_id", loginData?.openId ?: "")
            // Client type 8 prefers the stored activity and falls back to the SDK activity once it
            // has been collected.
            val activity = if (SDKInfo.getClientType() == 8) {
                cloudGameActivity?.get() ?: SDKConfig.getInstance().activity
            } else {
                SDKConfig.getInstance().activity
            }
            RuneMark.refreshRuneMark(
                activity,
                preMarker,
                jsonObject.toString(),
                RuneMarkTokenType.GAME_TOKEN,
                refreshCallback = object : RefreshCallback {
                    override fun refreshFailed(message: String, code: Int) {
                        ComboLog.d("refreshFailed $message | $code")
                    }

                    override fun refreshSuccess(bitmap: Bitmap) {
                        ComboLog.d("refreshSuccess")
                    }

                })
            // Preloads an image at the caller's ratio; the result is only logged, and a later
            // requestWatermarkWithSpecialRatio call asks RuneMark again.
            RuneMark.requestWatermarkWithSpecialRatio(
                callerSpecialRatioWidth,
                callerSpecialRatioHeight,
                preMarker, jsonObject.toString(), RuneMarkTokenType.GAME_TOKEN,
                preload = true,
                refreshCallback = object : RefreshCallback {
                    override fun refreshFailed(message: String, code: Int) {
                        ComboLog.d("enter game refresh SpecialRatio Failed $message | $code")
                    }

                    override fun refreshSuccess(bitmap: Bitmap) {
                        ComboLog.d("enter game refresh SpecialRatio Success")
                    }

                })
        } else {
            ComboLog.d("onGameEnter but watermark innerWatermarkEnable $innerWatermarkEnable or callerWatermarkEnable $callerWatermarkEnable")
            // Cache and size callbacks are cleared only when the caller flag is off; if only the
            // inner flag is off, they are left as they are.
            if (!callerWatermarkEnable) {
                RuneMark.clearCacheImage()
                RuneMark.clearRunMarkWindowSizeChangeCallBack()
            }
        }
    }

    fun coverWaterMark(window: Window) {
        // Web and notice windows are covered only if the prod config allows it, while
        // removeWaterMark always notifies RuneMark.
        if (enableWebAndNotice) {
            RuneMark.addWindowNeedToCoverRuneMark(window)
        }
    }

    fun removeWaterMark(window: Window) {
        RuneMark.notifyWindowDestroy(window)
    }

    fun requestWatermarkWithSpecialRatio(
        width: Int,
        height: Int,
        timeout: Int,
        callback: IWaterMarkModule.WatermarkBitmapCallBack
    ) {
        if (innerWatermarkEnable && callerWatermarkEnable) {
            // The marker is built from SDKData's role and server ids instead of the onGameEnter
            // arguments, in the same "u:...,r:..." format.
            val rid = SDKData.getInstance().gameData.roleId
            val sid = SDKData.getInstance().gameData.serverId
            val preMarker = "u:$rid,r:$sid"
            val jsonObject = JSONObject()
            val loginData = MHYCombo.accountModule()?.loginData
            val channelToken = loginData?.channelToken ?: ""
            jsonObject.put("game_token", channelToken)
            jsonObject.put("account_id", loginData?.openId ?: "")
            RuneMark.requestWatermarkWithSpecialRatio(
                width,
                height,
                preMarker,
                jsonObject.toString(),
                RuneMarkTokenType.GAME_TOKEN,
                timeout,
                refreshCallback = object : RefreshCallback {
                    // RuneMark's message and code are passed to the caller's callback in swapped
                    // argument order.
                    override fun refreshFailed(message: String, code: Int) {
                        ComboLog.d("requestWatermarkWithSpecialRatio  Failed $message | $code")
                        callback.onFailed(code, message)
                    }

                    override fun refreshSuccess(bitmap: Bitmap) {
                        ComboLog.d("requestWatermarkWithSpecialRatio SpecialRatio Success")
                        callback.onSuccess(bitmap)
                    }

                })
        } else {
            ComboLog.d("requestWatermarkWithSpecialRatio but watermark innerWatermarkEnable $innerWatermarkEnable or callerWatermarkEnable $callerWatermarkEnable")
            if (!callerWatermarkEnable) {
                RuneMark.clearCacheImage()
                RuneMark.clearRunMarkWindowSizeChangeCallBack()
            }
            // The callback is answered even when disabled, with code -2 and both flag values in
            // the message, so callers always get a reply.
            callback.onFailed(-2, "innerWatermarkEnable $innerWatermarkEnable , callerWatermarkEnable $callerWatermarkEnable")
        }
    }
}
