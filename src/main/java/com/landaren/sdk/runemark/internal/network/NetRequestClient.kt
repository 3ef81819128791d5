package com.landaren.sdk.runemark.internal.network

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

internal object NetRequestClient {
    private const val MAX_RETRY = 2

    /** Built on each use, so interceptors added later take part. */
    val genMarkClient: OkHttpClient
        get() = GenMarkOkHttpClient()

    val downloadClient: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(20L, TimeUnit.SECONDS).build()
    }

    /**
     * Runs the call, and again up to MAX_RETRY times while it fails on the network. The response
     * handler gets every answer the server gave; the failure handler the last network error.
     */
    fun requestNetWithRetry(
        call: Call,
        failureHandler: (IOException) -> Unit,
        responseHandler: (Response) -> Unit,
        retry: Int = 0
    ) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (retry < MAX_RETRY && !call.isCanceled()) {
                    Log.w("RuneMarkSDK", "request ${call.request().url} failed, retry ${retry + 1}: $e")
                    requestNetWithRetry(call.clone(), failureHandler, responseHandler, retry + 1)
                } else {
                    failureHandler(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { responseHandler(it) }
            }
        })
    }
}
