package com.landaren.astrolabe.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

/**
 * Posts to the main thread over and over; when a post is not run within [timeoutMillis], calls
 * [onStall] once with the time the post was made, then waits for the main thread to answer and
 * calls [onAnswer] with the times the post was made and run.
 */
class MainThreadWatchdog(
    private val name: String,
    private val timeoutMillis: Long,
    private val onAnswer: ((postedAt: Long, answeredAt: Long) -> Unit)? = null,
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
                val answeredAt = AtomicLong(0)
                val postedAt = System.currentTimeMillis()
                mainHandler.post { answeredAt.set(System.currentTimeMillis()) }
                Thread.sleep(timeoutMillis)
                if (answeredAt.get() == 0L) {
                    onStall(Looper.getMainLooper().thread, postedAt)
                    while (answeredAt.get() == 0L) Thread.sleep(timeoutMillis / 10 + 1)
                    onAnswer?.invoke(postedAt, answeredAt.get())
                }
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }
}
