/*
 * Receives a watermark request's outcome: the Bitmap, or a message with a negative SDK error code.
 */
package com.landaren.sdk.runemark.internal.repository

import android.graphics.Bitmap
import java.io.IOException

/**
 * 网络请求的回调
 */
interface RemoteCallBack {
    @Throws(IOException::class)
    fun requestSuccess(bitmap: Bitmap)

    fun requestFailed(message: String, code: Int)
}
