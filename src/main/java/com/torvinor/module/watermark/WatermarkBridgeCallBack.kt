/*
 * Result of a watermark request: the wrapped image bytes, or a code and message.
 */
package com.torvinor.module.watermark

interface WatermarkBridgeCallBack {
    fun onSuccess(wrapper: WatermarkByteArrayBridgeWrapper)

    fun onFailed(code: Int, message: String)
}
