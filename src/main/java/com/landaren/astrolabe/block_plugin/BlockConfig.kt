package com.landaren.astrolabe.block_plugin

/** Who a block report is for: the APM's own watch, the business's calls, or both. */
enum class MonitorType(val value: String) {
    APM_REPORT("apm_report"),
    BUSINESS_REPORT("business_report"),
    ALL_REPORT("all_report");

    companion object {
        /** APM_REPORT for a value that names none. */
        fun fromValue(value: String?): MonitorType = values().firstOrNull { it.value == value } ?: APM_REPORT
    }
}

/** Whose stack collectNativeThreadStacks dumps. */
enum class DumpThreadType {
    CURRENT, MAIN
}

class BlockConfig private constructor(builder: Builder) {
    val monitorType: MonitorType = builder.monitorType
    val arm64FpEnable: Boolean = builder.arm64FpEnable
    /** The main thread counts as blocked when it does not answer within this time. */
    val blockThresholdMillis: Long = builder.blockThresholdMillis

    class Builder {
        internal var monitorType = MonitorType.APM_REPORT
        internal var arm64FpEnable = true
        internal var blockThresholdMillis = 3000L

        fun setMonitorType(monitorType: MonitorType) = apply { this.monitorType = monitorType }

        fun setArm64FpEnable(enable: Boolean) = apply { arm64FpEnable = enable }

        fun setBlockThresholdMillis(millis: Long) = apply { blockThresholdMillis = millis }

        fun build() = BlockConfig(this)
    }
}
