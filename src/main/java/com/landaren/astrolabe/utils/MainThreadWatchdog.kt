package com.landaren.astrolabe.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Posts to the main thread over and over; when a post is not run within [timeoutMillis], calls
 * [onStall] once with the time the post was made, then waits for the main thread to answer.
 */
class MainThreadWatchdog(
    private val name: String,
    private val timeoutMillis: Long,
    private val onStall: (mainThread: Thread, postedAt: Long) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        // Set before the thread starts: watch() runs only while it is the current one.
        val watcher = Thread({ watch() }, name).apply { isDaemon = true }
        thread = watcher
        watcher.start()
    }

    @Synchronized
    fun stop() {
        thread?.interrupt()
        thread = null
    }

    private fun watch() {
        try {
            while (thread === Thread.currentThread()) {
                val answered = AtomicBoolean(false)
                val postedAt = System.currentTimeMillis()
                mainHandler.post { answered.set(true) }
                Thread.sleep(timeoutMillis)
                if (!answered.get()) {
                    onStall(Looper.getMainLooper().thread, postedAt)
                    while (!answered.get()) Thread.sleep(timeoutMillis / 10 + 1)
                }
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }
}
