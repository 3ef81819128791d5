/*
 * Keeps one channel per business id, pairing its config with an in-memory queue and a repeating
 * flush task. report appends to the queue and trims it under the channel's lock, then may ask for
 * an early flush. flush runs only on the single scheduler thread, so uploads never overlap. Each
 * flush first drops expired events, then posts batches until the queue is empty or an upload
 * fails; a failed batch goes back to the front of the queue.
 */
package com.landaren.astrolabe.shenhe

import android.content.Context
import com.landaren.astrolabe.log.log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads report events per business id: each id queues its events and POSTs them, as a JSON
 * array, to its report URL. A high-priority event is sent at once, the rest when reportSize are
 * queued or timeInterval has passed. At most dbMaxCount events wait, none longer than expiredTime.
 */
class ShenHeManager private constructor() {
    /**
     * time is the wall-clock time of report, used for expiry. post puts event into the JSON array
     * unchanged.
     */
    private class Pending(val time: Long, val event: String)

    /**
     * Every access to the queue synchronizes on the Channel object. task is kept so that
     * registering the id again can cancel it.
     */
    private class Channel(val config: ShenHeConfig, val queue: ArrayDeque<Pending>) {
        var task: ScheduledFuture<*>? = null
    }

    /**
     * A business id that is not in this map has its reports dropped and its flushes return at
     * once.
     */
    private val channels = ConcurrentHashMap<String, Channel>()

    /**
     * With one daemon thread, flushes for all ids run one at a time, and the thread does not keep
     * the process from exiting.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "astrolabe-shenhe").apply { isDaemon = true }
    }

    private val client = OkHttpClient()

    /** Registers (or re-registers) a business id; events already queued for it are kept. */
    fun add(context: Context, businessId: String, config: ShenHeConfig) {
        val old = channels[businessId]
        // cancel(false) lets a running upload finish. Reusing the old queue keeps pending events
        // across a config change.
        old?.task?.cancel(false)
        val channel = Channel(config, old?.queue ?: ArrayDeque())
        // Fixed delay means the first flush comes one timeInterval after add, and each later one
        // comes timeInterval after the previous flush ends. A slow upload therefore delays the
        // next one instead of stacking.
        channel.task = executor.scheduleWithFixedDelay(
            { flush(businessId) }, config.timeInterval, config.timeInterval, TimeUnit.MILLISECONDS
        )
        channels[businessId] = channel
        log.i(TAG, "business $businessId reports to ${config.reportUrl}")
    }

    fun report(businessId: String, event: String, isHighPriority: Boolean) {
        val channel = channels[businessId]
        if (channel == null) {
            log.w(TAG, "business $businessId is not registered, event dropped")
            return
        }
        // The append and the trim happen under one lock, and the oldest events are evicted first.
        // Example: with dbMaxCount 1000 and 1000 events queued, a new event evicts the oldest, so
        // queued stays 1000.
        val queued = synchronized(channel) {
            channel.queue.addLast(Pending(System.currentTimeMillis(), event))
            while (channel.queue.size > channel.config.dbMaxCount) {
                channel.queue.removeFirst()
            }
            channel.queue.size
        }
        if (isHighPriority || queued >= channel.config.reportSize) {
            // The flush is queued on the scheduler, so report never waits on the network.
            executor.execute { flush(businessId) }
        }
    }

    private fun flush(businessId: String) {
        val channel = channels[businessId] ?: return
        val config = channel.config
        while (true) {
            val batch = synchronized(channel) {
                // The cutoff comes from the expiry pair. The default of 7 DAYS is 604,800,000 ms,
                // so events reported more than a week ago are dropped.
                val expiredBefore = System.currentTimeMillis() - config.expiredTime.second.toMillis(config.expiredTime.first)
                channel.queue.removeAll { it.time < expiredBefore }
                // The batch is removed while the lock is held, but the upload runs outside it, so
                // report is not blocked during the network call.
                takeBatch(channel.queue, config)
            }
            if (batch.isEmpty()) return
            // If a batch fails, this flush ends and the rest of the queue waits for the next run.
            if (!post(config.reportUrl, batch)) {
                synchronized(channel) {
                    // Reversed so that addFirst restores the batch's order ahead of events
                    // reported meanwhile. The trim then removes from the newest end, which spares
                    // the requeued older events.
                    batch.asReversed().forEach { channel.queue.addFirst(it) }
                    while (channel.queue.size > config.dbMaxCount) channel.queue.removeLast()
                }
                return
            }
        }
    }

    /** Up to reportSize events; with the size limit on, no more than MAX_BODY_CHARS of them. */
    private fun takeBatch(queue: ArrayDeque<Pending>, config: ShenHeConfig): List<Pending> {
        val batch = mutableListOf<Pending>()
        var chars = 0
        // maxOf(1, …) lets a reportSize of 0 or less still take one event, so flush always makes
        // progress. The first event is always taken, so an oversized event is sent alone. Sizes
        // are counted in chars, not bytes. Example: with the limit on and 300,000-char events,
        // 600,000 exceeds 524,288, so each batch holds one event.
        while (queue.isNotEmpty() && batch.size < maxOf(1, config.reportSize)) {
            val next = queue.first()
            if (config.isReportSizeLimit && batch.isNotEmpty() && chars + next.event.length > MAX_BODY_CHARS) break
            chars += next.event.length
            batch.add(queue.removeFirst())
        }
        return batch
    }

    private fun post(url: String, batch: List<Pending>): Boolean {
        // The events are joined with commas inside brackets, unchanged.
        val body = batch.joinToString(",", "[", "]") { it.event }
        return try {
            val request = Request.Builder().url(url).post(body.toRequestBody(JSON)).build()
            // use closes the response. Any status outside 2xx counts as a failure, and the batch
            // is requeued.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) log.w(TAG, "upload to $url answered ${response.code}")
                response.isSuccessful
            }
        } catch (e: IOException) {
            log.w(TAG, "upload to $url failed", e)
            false
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws this for a URL it cannot parse. That counts as a failed
            // upload, so the batch is requeued and retried on every flush.
            log.w(TAG, "invalid report url $url", e)
            false
        }
    }

    companion object {
        private const val TAG = "ShenHe"
        private const val MAX_BODY_CHARS = 512 * 1024
        private val JSON = "application/json; charset=utf-8".toMediaType()

        val instance: ShenHeManager by lazy { ShenHeManager() }
    }
}
