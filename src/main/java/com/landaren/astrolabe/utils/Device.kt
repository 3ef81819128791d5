package com.landaren.astrolabe.utils

import java.util.UUID

object Device {
    object App {
        /** A fresh id for one report. */
        fun getReportId(): String = UUID.randomUUID().toString()
    }
}

/** Local time in milliseconds. */
fun getLocalTimestamp(): Long = System.currentTimeMillis()
