/*
 * Turns the bitmap-based watermark request into a byte-array result for a Unity-facing callback,
 * and brackets each request with performance start and end marks. WatermarkHandler does the
 * request. On success the bitmap is PNG-encoded and passed on in a
 * WatermarkByteArrayBridgeWrapper. On failure the raw code is folded to -2 or -1, with the raw
 * code added to the message.
 */
package com.torvinor.module.watermark

import android.graphics.Bitmap

import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IWaterMarkModule

import java.io.ByteArrayOutputStream

object WatermarkBridgeForUnity {

    @JvmStatic
    fun requestWatermarkWithSpecialRation(
        width: Int,
        height: Int,
        timeout: Int = 30,
        callback: WatermarkBridgeCallBack
    ) {

        // The start mark is set before the request, and each outcome closes it with its own tag:
        // DEFAULT on success, FAILURE on failure.
        ComboInternal.performanceModule()?.onActionStart("SET_WATER_MARK", "LOCAL")

        WatermarkHandler.requestWatermarkWithSpecialRatio(width, height, timeout, object : IWaterMarkModule.WatermarkBitmapCallBack{
            override fun onSuccess(bitmap: Bitmap) {
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val bytes = baos.toByteArray()
                baos.close()
                callback.onSuccess(WatermarkByteArrayBridgeWrapper().apply {
                    this.bytes = bytes
                })
                // The end mark is set only after callback.onSuccess returns, so the callback's own
                // work falls inside the measured span.
                ComboInternal.performanceModule()?.onActionEnd("SET_WATER_MARK", "DEFAULT")
            }

            override fun onFailed(code: Int, message: String) {
                // -10006 and -2 are reported as -2, every other code as -1
                when (code) {
                    -10006, -2 -> {
                        callback.onFailed(
                            -2,
                            message + "|raw code:" + code
                        )
                    }
                    else -> {
                        // For example, code 5 with message "timeout" reaches the callback as -1
                        // and "timeout|raw code:5".
                        callback.onFailed(
                            -1,
                            message + "|raw code:" + code
                        )
                    }
                }
                ComboInternal.performanceModule()?.onActionEnd("SET_WATER_MARK", "FAILURE")
            }
        })
    }
}
