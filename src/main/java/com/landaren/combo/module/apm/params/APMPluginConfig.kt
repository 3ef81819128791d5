/*
 * Groups per-feature monitoring switches with nested logback, crash and frame-rate settings in one
 * mutable data class.
 */
package com.landaren.combo.module.apm.params

/**
 * monitor_type, oom_loop_interval, logback_config and crash_config have no defaults, so callers
 * must pass them, even if only as null.
 */
data class APMPluginConfig(
    var crash: Boolean? = false,
    var gamelog: Boolean? = false,
    var anr: Boolean? = false,
    var block: Boolean? = false,
    var block_arm64_fp_enable: Boolean = true,
    var monitor_type: String?,
    var oom: Boolean? = false,
    var oom_loop_interval: Long?,
    var logback: Boolean? = false,
    var logback_config: LogbackPluginConfig?,
    var replay: Boolean? = false,
    var crash_config: CrashConfig?,
    var memory: Boolean? = false,
    var fps_monitor: Boolean? = false,
    var fps_monitor_config: FPSMonitorConfig? = null
)
