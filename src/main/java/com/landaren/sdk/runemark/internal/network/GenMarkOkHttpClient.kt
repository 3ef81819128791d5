/*
 * Builds a new OkHttpClient on each invocation, with a 20-second whole-call timeout and no
 * automatic retry on connection failure. It adds the caller's report interceptor first, if one is
 * set, and then every entry of RuneMark.netInterceptorList.
 */
package com.landaren.sdk.runemark.internal.network

import com.landaren.sdk.runemark.RuneMark
import com.landaren.sdk.runemark.internal.h5log.RuneMarkH5LogTrack
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 返回带有上报拦截器的genMarkUrl的okHttp客户端
 * 调用方没有设置，也不会上报
 */

internal object GenMarkOkHttpClient : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient {
        return OkHttpClient
            .Builder()
            .callTimeout(20L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .apply {
                RuneMarkH5LogTrack.getNetReportInterceptor()?.let {
                    addInterceptor(it)
                }

                // Application interceptors run in the order they were added, so the report
                // interceptor wraps every entry of this list.
                RuneMark.netInterceptorList.forEach {
                    addInterceptor(it)
                }
            }
            .build()
    }
}
