/*
 * Logs through android.util.Log under tags prefixed "Astrolabe|". It also keeps each line, with
 * time and level, in a bounded buffer that recentLines copies out; throwables reach Log but not
 * the buffer.
 */
package com.landaren.astrolabe.log

import android.util.Log

/**
 * The SDK's log, over android.util.Log; the last lines are kept for the log-back plugin.
 */
@Suppress("ClassName")
object log {
    private const val PREFIX = "Astrolabe|"
    private const val KEPT_LINES = 200

    private val recent = ArrayDeque<String>()

    fun i(tag: String, msg: String) {
        Log.i(PREFIX + tag, msg)
        keep("I", tag, msg)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(PREFIX + tag, msg, tr)
        keep("W", tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(PREFIX + tag, msg, tr)
        keep("E", tag, msg)
    }

    private fun keep(level: String, tag: String, msg: String) = synchronized(recent) {
        recent.addLast("${System.currentTimeMillis()} $level/$tag: $msg")
        // Drops the oldest line, so at most 200 remain.
        if (recent.size > KEPT_LINES) recent.removeFirst()
    }

    fun recentLines(): List<String> = synchronized(recent) { recent.toList() }
}
