package com.landaren.astrolabe.gamelog_plugin

import android.os.SystemClock

/**
 * Remembers when each stack trace was last let through, for the dedup window of GameLogPlugin.
 */
class GameLogDedupCache(private val maxEntries: Int = 512) {
    private val lastSeen = object : LinkedHashMap<String, Long>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > maxEntries
    }

    /**
     * True when the same stack trace was let through within the last [minutes] minutes; 0 or less
     * never skips. A report that is not skipped starts a new window.
     */
    @Synchronized
    fun shouldSkip(stackTrace: String, minutes: Int): Boolean {
        if (minutes <= 0) return false
        val now = SystemClock.elapsedRealtime()
        val last = lastSeen[stackTrace]
        if (last != null && now - last < minutes * 60_000L) return true
        lastSeen[stackTrace] = now
        return false
    }
}
