/*
 * Receives either the finished watermark bitmap or a failure message with code.
 */
package com.landaren.sdk.runemark

import android.graphics.Bitmap

import java.io.IOException

interface RefreshCallback {
    @Throws(IOException::class)
    fun refreshSuccess(bitmap: Bitmap)

    fun refreshFailed(message: String, code: Int)
}
