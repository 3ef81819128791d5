/*
 * Implements the internal watermark module interface by forwarding calls to WatermarkHandler. It
 * also has a dispatcher that maps function names given as strings to the two configuration calls.
 * When the object is first used, its init block registers an activity observer that tells the
 * handler about activity destruction. Several hooks have empty bodies: game init start, exit,
 * reconnection, init, environment and language. So of the game hooks, only init success and game
 * enter reach the handler.
 */
package com.torvinor.module.watermark

import android.app.Activity
import android.app.Application
import android.view.Window

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.interf.IWaterMarkModule
import com.landaren.combo.interf.IWaterMarkModuleInternal

object WatermarkModule : IWaterMarkModuleInternal {

    /**
     * Routes by exact function name: "set_config" and "set_enable" pass the params string to the
     * matching caller method, and every other name is an error.
     */
    object Dispatcher : IComboDispatcher {
        override fun invoke(
            functionName: String,
            params: String?,
            index: Int
        ) {
            // A null params value becomes an empty string.
            val paramsStr = params ?: ""

            when (functionName) {
                "set_config" -> {
                    callerSetConfig(paramsStr)
                }
                "set_enable" -> {
                    callerSetEnable(paramsStr)
                }
                else -> {
                    // With a negative index an unknown name is dropped with no reply; otherwise
                    // error -10 is reported through DefaultInvokeCallback for that index.
                    if (index >= 0) {
                        DefaultInvokeCallback(index, "", "").callback(-10, "no such method: $functionName found in combo.")
                    }
                }
            }
        }

        /**
         * Every name gets the same -10 JSON error, e.g. "foo" yields ret "-10" and msg "no such
         * method: foo found in com.torvinor.module.watermark.WatermarkModule$Dispatcher".
         */
        override fun invokeReturn(functionName: String, params: String?): String {
            return "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this.javaClass.name}\"}"
        }
    }

    /**
     * The observer ignores which activity changed, so an ON_DESTROY from any observed activity
     * calls gameActivityDestroy; all other statuses are ignored.
     */
    init {
        LifecycleManager.registerActivityObserver { _, status ->
            if (status == ActivityStatus.ON_DESTROY) {
                WatermarkHandler.gameActivityDestroy()
            }
        }
    }

    override fun setGameActivity(activity: Activity) {
        WatermarkHandler.cloudGameSetActivity(activity)
    }

    override fun requestWatermarkWithSpecialRation(
        width: Int,
        height: Int,
        timeout: Int,
        callback: IWaterMarkModule.WatermarkBitmapCallBack
    ) {
        // The bitmap callback is passed through as is, without the PNG conversion or the
        // error-code folding done in WatermarkBridgeForUnity.
        WatermarkHandler.requestWatermarkWithSpecialRatio(width, height, timeout, callback)
    }

    override fun coverWaterMark(window: Window) {
        WatermarkHandler.coverWaterMark(window)
    }

    override fun removeWaterMark(window: Window) {
        WatermarkHandler.removeWaterMark(window)
    }

    override fun callerSetEnable(enable: String?) {
        WatermarkHandler.callerSetEnable(enable)
    }

    override fun callerSetConfig(config: String?) {
        WatermarkHandler.callerSetConfig(config)
    }

    override fun onGameInitStart() {
    }

    override fun onGameInitSuccess() {
        WatermarkHandler.onGameInit()
    }

    override fun onGameEnter(userId: String, region: String) {
        WatermarkHandler.onGameEnter(userId, region)
    }

    override fun onGameExit() {
    }

    override fun onGameReconnection() {
    }

    override fun init(context: Application) {
    }

    override fun setEnvironment(env: Int) {
    }

    override fun setLanguage(lang: String) {
    }

}
