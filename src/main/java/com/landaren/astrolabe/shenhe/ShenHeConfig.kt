package com.landaren.astrolabe.shenhe

import java.util.concurrent.TimeUnit

/**
 * How one business id uploads: where to, in batches of what size, how often, and how many events
 * may wait for how long.
 */
class ShenHeConfig private constructor(builder: Builder) {
    val area = builder.area
    val isReportSizeLimit = builder.reportSizeLimit
    val reportUrl = builder.reportUrl
    val dbMaxCount = builder.dbMaxCount
    val reportSize = builder.reportSize
    val memoryCacheSize = builder.memoryCacheSize
    val timeInterval = builder.timeInterval
    val expiredTime = builder.expiredTime

    class Builder {
        internal var area = ""
        internal var reportSizeLimit = false
        internal var reportUrl = ""
        internal var dbMaxCount = 1000
        internal var reportSize = 10
        internal var memoryCacheSize = 30
        internal var timeInterval = 10_000L
        internal var expiredTime = Pair(7L, TimeUnit.DAYS)

        fun setArea(area: String) = apply { this.area = area }

        fun setShenheReportSizeLimit(limit: Boolean) = apply { reportSizeLimit = limit }

        fun setReportUrl(url: String) = apply { reportUrl = url }

        fun setDbMaxCount(count: Int) = apply { dbMaxCount = count }

        fun setReportSize(size: Int) = apply { reportSize = size }

        fun setMemoryCacheSize(size: Int) = apply { memoryCacheSize = size }

        /** Milliseconds between two uploads of what is queued. */
        fun setTimeInterval(interval: Long) = apply { timeInterval = interval }

        fun setExpiredTime(expiredTime: Pair<Long, TimeUnit>) = apply { this.expiredTime = expiredTime }

        fun build() = ShenHeConfig(this)
    }
}
