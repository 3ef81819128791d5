/*
 * An OkHttp interceptor that records failures without changing the call. A network IOException is
 * recorded with its text and rethrown; a response outside 2xx is recorded with its code and still
 * returned.
 */
package com.landaren.combo.common

import com.landaren.combo.trace.H5LogProxy
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records each request that fails, by status or by network error, through H5LogProxy.
 */
class ReportInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            H5LogProxy.recordEvent(mapOf("module" to "net", "url" to request.url.toString(), "error" to e.toString()))
            throw e
        }
        if (!response.isSuccessful) {
            H5LogProxy.recordEvent(mapOf("module" to "net", "url" to request.url.toString(), "code" to response.code))
        }
        return response
    }
}
