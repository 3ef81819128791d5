/*
 * Holds the FPS report interval and priority; priority 1 alone counts as high, and
 * getValidatedInterval brings the stored interval into the range 1 to 10 minutes.
 */
package com.landaren.astrolabe.fps_plugin

/**
 * FPS 插件配置
 */
data class FPSPluginConfig(
    /**
     * 上报间隔（分钟），默认 3 分钟，最大 10 分钟
     */
    val reportIntervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
    /**
     * 上报优先级（0=低，1=高）
     */
    val priority: Int = 0
) {

    /**
     * 判断是否高优先级
     */
    val isHighPriority: Boolean
        get() = priority == 1

    companion object {


        /**
         * 默认上报间隔（分钟）
         */
        const val DEFAULT_INTERVAL_MINUTES = 3

        /**
         * 最大上报间隔（分钟）
         */
        const val MAX_INTERVAL_MINUTES = 10
    }

    /**
     * 非正数回退为默认间隔，超过上限时截断为最大间隔
     */
    fun getValidatedInterval(): Int {
        // For example, 0 or -5 yields 3, 25 yields 10, and 7 passes through unchanged.
        return when {
            reportIntervalMinutes <= 0 -> DEFAULT_INTERVAL_MINUTES
            reportIntervalMinutes > MAX_INTERVAL_MINUTES -> MAX_INTERVAL_MINUTES
            else -> reportIntervalMinutes
        }
    }
}
