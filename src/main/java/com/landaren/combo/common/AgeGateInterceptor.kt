package com.landaren.combo.common

import com.landaren.combo.config.ConfigCenter
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tells the server the age gate of the setting's prod config, when it has one.
 */
class AgeGateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val ageGate = ConfigCenter.prodConfig().config["age_gate"]
            ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("x-rpc-age_gate", ageGate.toString()).build())
    }
}
