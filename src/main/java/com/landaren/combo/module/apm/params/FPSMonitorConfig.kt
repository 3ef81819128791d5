/*
 * Frame-rate monitor settings: a reporting interval in minutes, default 3, and a string priority.
 */
package com.landaren.combo.module.apm.params

data class FPSMonitorConfig(var report_interval_minutes: Int? = 3, var priority: String? = "0")
