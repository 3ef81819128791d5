package com.landaren.sdk.runemark.internal.repository

import java.io.IOException

/**
 * The watermark URL request could not reach the server.
 */
internal class GenMarkFailureHandler(private val remoteCallBack: RemoteCallBack) : ((IOException) -> Unit) {
    override fun invoke(e: IOException) {
        remoteCallBack.requestFailed("gen url network error:${e.message}", -10002)
    }
}

/**
 * The watermark image could not be downloaded.
 */
internal class DownloadFailureHandler(private val remoteCallBack: RemoteCallBack) : ((IOException) -> Unit) {
    override fun invoke(e: IOException) {
        remoteCallBack.requestFailed("download network error:${e.message}", -10009)
    }
}
