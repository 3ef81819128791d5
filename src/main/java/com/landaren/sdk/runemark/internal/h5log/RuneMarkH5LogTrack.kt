/*
 * Keeps two hooks that the caller registers in one process-wide object: a sink that receives flat
 * key/value maps for log reporting, and an OkHttp interceptor that the network clients read back.
 * Each record method builds a map tagged with module "water-mark" and hands it to the sink.
 * Setters replace any earlier value, so the last registration wins.
 */
package com.landaren.sdk.runemark.internal.h5log

import okhttp3.Interceptor

/**
 * H5的log回调通道
 * 依赖2个设置的回调：1 上报h5Log；2 添加okHttpInterceptor
 */
internal object RuneMarkH5LogTrack {


    /**
     * 上报了h5的log给调用方，调用方设置的怎么上报到kibana
     * h5的log为上报
     */
    private var comboFunc: ((Map<String, Any>) -> Unit)? = null
    fun comboKibanaRecord(callerComboToRecord: (Map<String, Any>) -> Unit) {
        this.comboFunc = callerComboToRecord
    }


    /**
     * 调用方设置okHttp的拦截器，进行SDK功能的网路请求的异常上报
     */
    private var netReportInterceptor: Interceptor? = null
    fun getNetReportInterceptor() = netReportInterceptor
    fun setNetInterceptor(callerNetReportInterceptor: Interceptor) {
        this.netReportInterceptor = callerNetReportInterceptor
    }


    /**
     * 上报相关kibana log
     */
    internal fun h5logRecord(physicsWidth: Int, physicsHeight: Int, runtimeWidth: Int, runtimeHeight: Int) {
        val map = mutableMapOf<String, Any>().apply {
            put("module", "water-mark")
            put("physics_width", physicsWidth)
            put("physics_height", physicsHeight)
            put("runtime_width", runtimeWidth)
            put("runtime_height", runtimeHeight)
        }
        // With no sink registered, the map is built and then dropped; nothing is queued for later.
        comboFunc?.invoke(map)
    }

    internal fun h5logReportError(errorMsg: String, orientation: Int) {
        val map = mutableMapOf<String, Any>().apply {
            put("module", "water-mark")
            put("errorMsg", errorMsg)
            put("orientation", orientation)
        }
        // Same route as h5logRecord; orientation is whatever rotation index the caller passes,
        // such as the view's stored orientation.
        comboFunc?.invoke(map)
    }

}
