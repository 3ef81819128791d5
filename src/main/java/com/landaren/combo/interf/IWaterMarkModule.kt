/*
 * Declares the contract for a watermark module that also receives game lifecycle events. Callers
 * configure it through string setters, attach the host activity, then request a watermark bitmap
 * whose result arrives asynchronously through the nested callback.
 */
package com.landaren.combo.interf

import android.app.Activity
import android.graphics.Bitmap
import org.json.JSONException
import java.io.IOException

interface IWaterMarkModule : IComboModuleInterfaceRoot, IGameLifecycle {

    /**
     * Each request reports either a bitmap on success or an error code with a message on failure.
     */
    interface WatermarkBitmapCallBack {
        @Throws(IOException::class)
        fun onSuccess(bitmap: Bitmap)
        fun onFailed(code: Int, message: String)
    }

    fun callerSetConfig(config: String?)
    fun callerSetEnable(enable: String?)

    /**
     * @param activity 宿主 activity
     */
    fun setGameActivity(activity: Activity)

    /**
     * 按指定宽高请求水印
     */
    @Throws(IOException::class, JSONException::class)
    fun requestWatermarkWithSpecialRation(
        width: Int, height: Int, timeout: Int = 30, callback: WatermarkBitmapCallBack
    )
}
