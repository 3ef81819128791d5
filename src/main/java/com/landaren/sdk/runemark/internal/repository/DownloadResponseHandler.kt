/*
 * Turns a download response into exactly one callback. A status outside 200–299 reports -10010
 * with the code and message. A missing body, or bytes BitmapFactory cannot decode, reports -10011.
 * A decoded bitmap goes to requestSuccess.
 */
package com.landaren.sdk.runemark.internal.repository

import android.graphics.BitmapFactory
import okhttp3.Response

/**
 * Decodes the downloaded watermark image into a Bitmap.
 */
internal class DownloadResponseHandler(private val remoteCallBack: RemoteCallBack) : ((Response) -> Unit) {
    override fun invoke(response: Response) {
        if (!response.isSuccessful) {
            remoteCallBack.requestFailed("download server error code=${response.code} message=${response.message}", -10010)
            return
        }
        val bytes = response.body?.bytes()
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap == null) {
            remoteCallBack.requestFailed("download image decode error", -10011)
            return
        }
        remoteCallBack.requestSuccess(bitmap)
    }
}
