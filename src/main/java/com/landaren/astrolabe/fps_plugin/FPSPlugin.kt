package com.landaren.astrolabe.fps_plugin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.AppInfo
import com.landaren.astrolabe.core.event.DeviceInfo
import com.landaren.astrolabe.core.event.IServiceInfo
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.shenhe.ShenHeConfig
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.getLocalTimestamp
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * FPS Collection Plugin for Astrolabe.
 *
 * Collects FPS, Jank, and BigJank events using Choreographer and reports
 * aggregated data to Shenhe at configurable intervals.
 *
 * Thread safety model:
 * - Main thread: Choreographer callbacks, the report timer, and the scene
 *   lifecycle calls (marshalled via [runOnMainThreadSync]).
 * - Caller thread: custom data updates.
 *
 * All mutable buffers and batch timestamps are protected by [bufferLock].
 * Main-thread state (currentSecondFrameCount, jankWindow) is only accessed
 * from the main thread and does not need locking.
 *
 * State is split into two layers:
 * - Business properties: MatchId, Scene, Type, QualityLevel, timestamps
 * - Data buffers: FPSSamples, JankTime, BigJankTime (per-second accumulation)
 */
class FPSPlugin(private val config: FPSPluginConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String get() = PLUGIN_NAME
    override val VERSION: String get() = "1.0.0"
    override val ID: Int get() = PLUGIN_ID

    companion object {
        const val PLUGIN_ID = 1011
        const val PLUGIN_NAME = "FPSPlugin"
        const val BUSINESS_ID = "fps_plugin"

        private const val TAG = "FPSPlugin"
        private const val DEBOUNCE_MS = 100L

        private const val JANK_WINDOW_SIZE = 3
        private const val JANK_THRESHOLD_MS = 83.33
        private const val BIG_JANK_THRESHOLD_MS = 125.0
        private const val MAX_CLOCK_JUMP_SECONDS = 10L
        private const val CLOCK_JUMP_FRAME_GAP_TOLERANCE_SECONDS = 2.0

        private const val MAX_CUSTOM_DATA_ENTRIES = 50
        private const val MAX_CUSTOM_DATA_VALUE_LENGTH = 1024

        private const val BACKGROUND_MARKER = -1

        private const val TYPE_FPS = "fps"
        private const val TYPE_JANK = "jank"
        private const val TYPE_BIG_JANK = "big_jank"

        private const val MAIN_THREAD_SYNC_TIMEOUT_MS = 3000L
    }

    // ── Business properties ─────────────────────────────────────────────
    private var matchId = ""
    private var scene = ""
    private var qualityLevel = ""
    private var matchStartTime = 0L
    @Volatile private var sceneActive = false
    @Volatile private var isPaused = false
    @Volatile private var isFirstFrameAfterResume = false
    @Volatile private var lastSceneBeginTimeMs = 0L
    @Volatile private var lastSceneEndTimeMs = 0L
    @Volatile private var currentSecondBoundary = 0L
    private var currentSecondFrameCount = 0

    @Volatile private var lastSettledFps = -1

    // ── Per-second collection buffers (protected by bufferLock) ─────────
    //
    // Lock protocol:
    // - Acquire bufferLock for EVERY read/write of these fields.
    // - Keep lock scope minimal: copy references → clear → release → build JSON.
    // - Writers: onFrame() (fpsSamples, jankTimes, bigJankTimes),
    //   onResume (via fillBackgroundGap), flushBatch, sceneBegin (via clear()).
    private val bufferLock = ReentrantLock()
    // Per-frame-event storage (consumed on report)
    private var fpsSamples = mutableListOf<Int>()          // one entry per second (FPS or -1)
    private var jankTimes = mutableListOf<Long>()          // epoch sec, one per jank event
    private var bigJankTimes = mutableListOf<Long>()       // epoch sec, one per bigJank event

    // ── Per-second batch state (protected by bufferLock — visibility fence) ──
    // Every read/write must be inside bufferLock.
    /** Epoch second when the current report interval started (ReportStartTime). */
    private var reportStartTime = 0L
    /** Monotonic second (nanoTime/1e9) when the current report interval started. */
    private var batchStartMonotonic = 0L

    // ── Jank detection (main-thread only, no lock needed) ───────────────
    private val jankWindow = DoubleArray(JANK_WINDOW_SIZE)
    private var jankWindowIndex = 0

    // Number of entries in jankWindow that are valid since the current window
    // was first armed. Detection is skipped until this reaches JANK_WINDOW_SIZE.
    private var jankWindowCount = 0

    // ── Last frame timestamp in nanoTime (main-thread only) ──
    private var lastFrameNanos = 0L

    // ── Custom data (guarded by synchronized(customDataMap)) ────────────
    private val customDataMap = mutableMapOf<String, String>()

    // Lifecycle
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    // ── Choreographer callback ──────────────────────────────────────────
    private var choreographerCallback: Choreographer.FrameCallback? = null

    // ── Report timer ────────────────────────────────────────────────────
    private var reportRunnable: Runnable? = null

    // ── Testable clock providers ──────────────────────────────────────────
    // System.nanoTime() drives the monotonic frame clock (handles time jumps,
    // immune to user-adjusted wall time). Wall time is used for report timestamps.
    internal var nanoTimeProvider: () -> Long = { System.nanoTime() }
    internal var wallTimeSecProvider: () -> Long = { System.currentTimeMillis() / 1000L }

    // ── Test hooks ────────────────────────────────────────────────────────
    // The dump functions return thread-safe copies of the buffers.
    internal var reportInterceptor: ((JSONObject) -> Unit)? = null

    internal fun dumpFpsSamples(): List<Int> = bufferLock.withLock { fpsSamples.toList() }

    internal fun dumpJankTimes(): List<Long> = bufferLock.withLock { jankTimes.toList() }

    internal fun dumpBigJankTimes(): List<Long> = bufferLock.withLock { bigJankTimes.toList() }

    // ── Main thread handler ─────────────────────────────────────────────
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        val ctx = context ?: return

        ShenHeManager.instance.add(
            ctx,
            BUSINESS_ID,
            ShenHeConfig.Builder().apply {
                setArea(Astrolabe.internalArea.value)
                setShenheReportSizeLimit(Params.App.isShenheReportSizeLimit)
                setReportUrl("${IServiceInfo.switchEnv(Astrolabe.internalArea.value)}apm/dataUpload")
                setDbMaxCount(2000)
                setReportSize(10)
                setMemoryCacheSize(30)
                setTimeInterval(6000L)
                setExpiredTime(Pair(7L, TimeUnit.DAYS))
            }.build()
        )

        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the transition to foreground resumes. Moving between activities of a
                // foreground app leaves collection running.
                if (BaseUtils.isApplicationForeground()) onResume()
            }

            override fun onActivityStopped(activity: Activity) {
                // Pauses only when no activity keeps the app in foreground.
                if (!BaseUtils.isApplicationForeground()) onPause()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        BaseUtils.registerActivityLifecycleCallbacks(lifecycleCallbacks!!)

        log.i(TAG, "FPSPlugin init, reportInterval=${config.reportIntervalMinutes}min")
    }

    override fun start() {
        // No-op: collection starts on SceneBegin, not on plugin start.
    }

    override fun stop() {
        // No-op: collection stops on SceneEnd, not on plugin stop.
    }

    override fun destroy() {
        sceneActive = false
        isPaused = false
        stopCollection()
        stopReportTimer()

        bufferLock.withLock {
            fpsSamples.clear()
            jankTimes.clear()
            bigJankTimes.clear()
            currentSecondFrameCount = 0
            reportStartTime = 0L
            batchStartMonotonic = 0L
        }

        clearCustomData()

        lifecycleCallbacks?.let { BaseUtils.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null

        choreographerCallback = null

        lastFrameNanos = 0L
        lastSettledFps = -1
        currentSecondBoundary = 0L
        jankWindowCount = 0
        jankWindowIndex = 0
    }

    fun sceneBegin(sceneName: String, qualityLevelValue: String) {
        runOnMainThreadSync {
            val now = SystemClock.elapsedRealtime()
            // Calls within 100 ms of the previous accepted begin are dropped entirely, including
            // any implicit end.
            if (now - lastSceneBeginTimeMs < DEBOUNCE_MS) {
                log.i(TAG, "SceneBegin ignored: debounce")
                return@runOnMainThreadSync
            }

            lastSceneBeginTimeMs = now

            // If already active, end implicitly
            if (sceneActive) {
                log.i(TAG, "Implicit SceneEnd for scene: ${this.scene}")
                // Flushed before matchId and scene change below, so the closing events carry the
                // old scene. isAbnormal makes their MatchEndTime 0.
                flushBatch(isSceneEnd = true, isAbnormal = true)
                stopCollection()
                stopReportTimer()
                // Custom data is cleared only when a scene was active; data set before the first
                // scene begins is kept.
                clearCustomData()
            }

            val newMatchId = Device.App.getReportId()
            val nowSec = systemTimeSec()
            val monotonicEpochSec = nanoTimeProvider() / 1_000_000_000L

            // Backgrounded before SceneBegin: collection waits for onResume()
            val wasPaused = isPaused

            // Reset buffers and batch start in one locked block.
            bufferLock.withLock {
                fpsSamples.clear()
                jankTimes.clear()
                bigJankTimes.clear()
                reportStartTime = nowSec
                batchStartMonotonic = monotonicEpochSec
            }

            matchId = newMatchId
            scene = sceneName
            qualityLevel = qualityLevelValue
            matchStartTime = nowSec
            currentSecondBoundary = monotonicEpochSec
            currentSecondFrameCount = 0
            // Reset the jank window so detection warms up again.
            jankWindowCount = 0
            jankWindowIndex = 0
            // isPaused survives sceneEnd. A scene begun in background stays idle until onResume,
            // the only path that then starts its collection and timer.
            isFirstFrameAfterResume = wasPaused
            sceneActive = true

            // Branch on paused state:
            // - paused: defer collection/timer — onResume() restarts them.
            // - active: start immediately.
            if (!wasPaused) {
                startCollection()
                startReportTimer()
            }

            log.i(TAG, "SceneBegin: scene=${this.scene}, quality=${this.qualityLevel}, matchId=$matchId")
        }
    }

    fun sceneEnd() {
        runOnMainThreadSync {
            if (!sceneActive) {
                log.i(TAG, "SceneEnd ignored: no active scene")
                return@runOnMainThreadSync
            }

            val now = SystemClock.elapsedRealtime()
            if (now - lastSceneEndTimeMs < DEBOUNCE_MS) {
                log.i(TAG, "SceneEnd ignored: debounce")
                return@runOnMainThreadSync
            }
            lastSceneEndTimeMs = now

            // The flush precedes clearCustomData so the final events still carry the custom data.
            flushBatch(isSceneEnd = true, isAbnormal = false)
            stopCollection()
            stopReportTimer()
            sceneActive = false
            clearCustomData()

            log.i(TAG, "SceneEnd: matchId=$matchId")
        }
    }

    fun setCustomData(jsonString: String) {
        try {
            // A parse failure throws here, before the map is touched, leaving it unchanged.
            val json = JSONObject(jsonString)
            val keys = json.keys()
            var truncated = false
            val droppedKeys = mutableListOf<String>()

            synchronized(customDataMap) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Once 50 keys are held, new keys are dropped, but existing keys can still be
                    // overwritten.
                    if (!customDataMap.containsKey(key) && customDataMap.size >= MAX_CUSTOM_DATA_ENTRIES) {
                        droppedKeys.add(key)
                        continue
                    }

                    // Non-string values are stored in their string form.
                    val value = json.optString(key, "")

                    if (value.length > MAX_CUSTOM_DATA_VALUE_LENGTH) truncated = true
                    customDataMap[key] = value.take(MAX_CUSTOM_DATA_VALUE_LENGTH)
                }
            }

            if (droppedKeys.isNotEmpty()) {
                log.i(TAG, "SetCustomData: capacity reached ($MAX_CUSTOM_DATA_ENTRIES), dropped keys: ${droppedKeys.joinToString()}")
            }
            if (truncated) log.i(TAG, "SetCustomData: value length exceeded, truncated to $MAX_CUSTOM_DATA_VALUE_LENGTH chars")
        } catch (e: Throwable) {
            log.i(TAG, "SetCustomData: invalid JSON: ${e.message}")
        }
    }

    fun onPause() {
        // Unsynchronized pre-check to avoid posting. It is repeated on the main thread because the
        // state may change before the block runs.
        if (isPaused) return
        runOnMainThreadSync {
            if (isPaused) return@runOnMainThreadSync
            isPaused = true
            // With no active scene only the paused state is kept, so a scene begun in background
            // waits for onResume.
            if (!sceneActive) return@runOnMainThreadSync
            stopCollection()
            stopReportTimer()

            // Do NOT manually add the current partial second's FPS to keep data
            // semantics consistent: every FPS sample represents a full second.
            // The partial count is settled later (when onResume detects a
            // new second boundary) or discarded.
            flushBatch(isSceneEnd = false, false)

            log.i(TAG, "OnPause")
        }
    }

    fun onResume() {
        if (!isPaused) return

        runOnMainThreadSync {
            if (!isPaused) return@runOnMainThreadSync
            // A scene that ended in background leaves only the paused state to clear, so the next
            // scene begun in foreground starts collecting at once.
            if (!sceneActive) {
                isPaused = false
                return@runOnMainThreadSync
            }

            val nowSec = nanoTimeProvider() / 1_000_000_000L
            val gapSeconds = (nowSec - currentSecondBoundary).toInt().coerceAtLeast(0)

            // Settle the partial second count as a complete second.
            // This matches the "every FPS entry is a full second" semantics.
            if (gapSeconds > 0 && currentSecondFrameCount > 0) {
                bufferLock.withLock { fpsSamples.add(currentSecondFrameCount) }
                currentSecondBoundary++
                currentSecondFrameCount = 0
            }

            fillBackgroundGap(currentSecondBoundary, nowSec)

            isPaused = false
            // Together with clearing lastFrameNanos, this discards both the seeding frame and
            // the next interval after resume.
            isFirstFrameAfterResume = true

            // Re-arm jank window so detection warms up again.
            jankWindowCount = 0
            jankWindowIndex = 0
            currentSecondFrameCount = 0
            currentSecondBoundary = nowSec

            // Reset interframe state so the resumption gap is not measured as a frame
            lastFrameNanos = 0L

            startCollection()
            startReportTimer()

            log.i(TAG, "OnResume: gap=${gapSeconds}s")
        }
    }

    private fun fillBackgroundGap(startSec: Long, endSec: Long) {
        var cursor = startSec
        val maxBatch = config.getValidatedInterval() * 60
        while (cursor < endSec) {
            val remainingInBatch = bufferLock.withLock {
                // Seconds still free in the current batch, counted on the monotonic clock.
                // maxBatch is the report interval in seconds, so with a 1-minute interval and
                // batchStartMonotonic 1000, a cursor of 1030 leaves 30.
                maxOf(0, maxBatch - (cursor - batchStartMonotonic).toInt())
            }

            // Batch is full. Flush, but KEEP cursor so the remaining gap is appended.
            // reportStartTime will be updated by flushBatch to match the cursor.
            if (remainingInBatch == 0) {
                // The batch is already full on entry. flushBatch moves batchStartMonotonic to the
                // present monotonic second, so it is pulled back to cursor below; later batches
                // are then sized from the gap position, not from now.
                flushBatch(isSceneEnd = false, isAbnormal = false, overrideEndTime = syntheticBatchEndTime(cursor))
                bufferLock.withLock {
                    batchStartMonotonic = cursor
                }
                continue
            }

            // Fills up to the gap end or the batch limit, whichever is nearer. Example with
            // maxBatch 60, batch start 1000, cursor 1030 and end 1150: 30 markers, flush, 60
            // markers, flush, then 30 markers left in the open batch.
            val fillCount = minOf((endSec - cursor).toInt(), remainingInBatch)

            val batchFull = bufferLock.withLock {
                fpsSamples.addAll(Collections.nCopies(fillCount, BACKGROUND_MARKER))
                cursor += fillCount
                (cursor - batchStartMonotonic).toInt() >= maxBatch
            }
            // A batch that fills exactly at endSec is left open; the report timer or the next
            // flush sends it.
            if (batchFull && cursor < endSec) {
                flushBatch(isSceneEnd = false, isAbnormal = false, overrideEndTime = syntheticBatchEndTime(cursor))
                bufferLock.withLock {
                    batchStartMonotonic = cursor
                }
            }
        }
    }

    /**
     * Computes the synthetic batch end time that aligns with [cursor] for background gap fill.
     * Returns the epoch second when [cursor] would be the end of the current batch.
     */
    private fun syntheticBatchEndTime(cursor: Long): Long {
        // Converts a monotonic second to wall time by its offset from the batch start. Example:
        // reportStartTime 5000, batchStartMonotonic 1000 and cursor 1060 give 5060.
        return bufferLock.withLock { reportStartTime + (cursor - batchStartMonotonic) }
    }

    // ── Collection ──────────────────────────────────────────────────────

    private fun startCollection() {
        lastFrameNanos = 0L
        lastSettledFps = -1

        val cb = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                onFrame(frameTimeNanos)
                // Re-register on main thread for next frame only if this is still
                // the active callback. This prevents a canceled callback (one that
                // raced with stopCollection) from rescheduling itself.
                if (sceneActive && !isPaused && choreographerCallback === this) {
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }
        }
        choreographerCallback = cb

        // Only register for next frame on main thread
        runOnMainThread {
            // A stop or restart between posting and running replaces choreographerCallback, so a
            // stale callback is never registered.
            if (choreographerCallback === cb) {
                Choreographer.getInstance().postFrameCallback(cb)
            }
        }
    }

    private fun stopCollection() {
        val cb = choreographerCallback ?: return
        // Set to null first to prevent re-registration in doFrame
        choreographerCallback = null

        // Remove from Choreographer on main thread
        runOnMainThread {
            Choreographer.getInstance().removeFrameCallback(cb)
        }
    }

    internal fun invokeOnFrame(frameTimeNanos: Long) = onFrame(frameTimeNanos)

    private fun onFrame(frameTimeNanos: Long) {
        // System.nanoTime() is immune to user-adjusted wall time and handles time jumps.
        val nowNanos = nanoTimeProvider()
        val lastNanos = lastFrameNanos
        // Zero means no frame has been seen since collection (re)started. This frame only seeds
        // the interval clock and is neither counted nor checked for jank.
        if (lastNanos == 0L) {
            lastFrameNanos = nowNanos
            return
        }
        val frameTimeMs = (nowNanos - lastNanos) / 1_000_000.0  // nanos -> millis
        lastFrameNanos = nowNanos
        if (isFirstFrameAfterResume) {
            isFirstFrameAfterResume = false
            return
        }
        // A non-positive interval (the provider returned the same or an earlier value) drops the
        // frame without counting it.
        if (frameTimeMs <= 0.0) return

        // These seconds come from the monotonic clock and share its arbitrary origin. They are
        // bucket indices, not epoch seconds, unlike the jank timestamps, which use wall time.
        val nowSec = nowNanos / 1_000_000_000L

        guardClockJump(nowSec, frameTimeMs)

        // 1. Settle elapsed per-second buckets first.
        while (nowSec > currentSecondBoundary) {
            // When a callback arrives after several seconds, the first elapsed second gets the
            // frame count and each later one gets 0. Example: boundary 100 with 58 frames, next
            // frame at second 102: pushes 58 and 0, the boundary becomes 102, and this frame
            // counts as 1 there.
            settleCurrentSecond()
            currentSecondBoundary++
            currentSecondFrameCount = 0
        }

        // 2. Count the current frame in its true epoch-second bucket.
        currentSecondFrameCount++

        // 3. Feed the frame-time pattern used for Jank / BigJank detection.
        detectJank(frameTimeMs, systemTimeSec())
    }

    /**
     * Settles the current second's FPS count before advancing the boundary to
     * match the elapsed epoch second.
     */
    private fun settleCurrentSecond() {
        val settledCount = currentSecondFrameCount
        // Always push one FPS entry per settled second.
        bufferLock.withLock { fpsSamples.add(settledCount) }
        lastSettledFps = settledCount
    }

    /**
     * Jank detection against a moving window of recent frame times.
     *
     * The first [JANK_WINDOW_SIZE] frame samples after the window is reset
     * only fill the window and are not classified.
     *
     * Algorithm:
     *   avg = sum(jankWindow) / JANK_WINDOW_SIZE  (3)
     *   if jank (frameTimeMs > avg * 2):
     *     if frameTimeMs > BIG_JANK_THRESHOLD_MS (125ms): BigJank
     *     elif frameTimeMs > JANK_THRESHOLD_MS (83.33ms): Jank
     *   jankWindow[idx] = min(frameTimeMs, BIG_JANK_THRESHOLD_MS)
     *   idx = (idx + 1) % JANK_WINDOW_SIZE
     *
     * Data representation: per-event timestamps (epoch seconds).
     * Count = jankTimes.size / bigJankTimes.size.
     * Same-second same-type events are retained as separate entries.
     */
    private fun detectJank(frameTimeMs: Double, timestampSec: Long) {
        // 1. Warmup: while not full, record sample and skip detection.
        if (jankWindowCount < JANK_WINDOW_SIZE) {
            // Warmup fills slots 0 to 2 in order and leaves jankWindowIndex at 0, which is then
            // the oldest slot to overwrite.
            jankWindow[jankWindowCount++] = frameTimeMs
            return
        }

        // 2. Detection: compare against windowed sum / JANK_WINDOW_SIZE threshold.
        val avg = jankWindow.sum() / JANK_WINDOW_SIZE

        // Example: a window of 16.7, 16.7 and 16.7 gives avg 16.7 and a cut of 33.4. A 100 ms
        // frame is a jank and a 200 ms frame a big jank. A 50 ms frame passes the ratio but
        // neither threshold, so nothing is recorded.
        if (frameTimeMs > avg * 2.0) {
            when {
                frameTimeMs > BIG_JANK_THRESHOLD_MS ->
                    bufferLock.withLock { bigJankTimes.add(timestampSec) }
                frameTimeMs > JANK_THRESHOLD_MS ->
                    bufferLock.withLock { jankTimes.add(timestampSec) }
            }
        }

        // 3. Store value into ring buffer (capped by BigJank threshold), advance index.
        jankWindow[jankWindowIndex] = minOf(frameTimeMs, BIG_JANK_THRESHOLD_MS)
        jankWindowIndex = (jankWindowIndex + 1) % JANK_WINDOW_SIZE
    }

    // ── Report Timer ────────────────────────────────────────────────────

    private fun startReportTimer() {
        stopReportTimer()
        val intervalMs = config.getValidatedInterval() * 60 * 1000L
        val current = systemTimeSec()
        val batchStart = bufferLock.withLock { reportStartTime }
        val elapsedMs = if (batchStart > 0) (current - batchStart).coerceAtLeast(0) * 1000L else 0L
        // The first delay covers only what remains of the current batch. Example: a 5-minute
        // interval with reportStartTime 120 s ago gives 180000 ms. A batch older than the interval
        // flushes at once. A reportStartTime of 0 means unset and waits a full interval.
        val delayMs = (intervalMs - elapsedMs).coerceAtLeast(0)

        val runnable = object : Runnable {
            override fun run() {
                if (sceneActive) flushBatch(isSceneEnd = false, false)
                // Reposts itself until stopReportTimer removes it, even when no scene is active.
                mainHandler.postDelayed(this, intervalMs)
            }
        }
        reportRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun stopReportTimer() {
        reportRunnable?.let { mainHandler.removeCallbacks(it) }
        reportRunnable = null
    }

    // ── Shenhe Reporting ────────────────────────────────────────────────

    /**
     * Flushes accumulated data and reports it to Shenhe as up to 3 events.
     *
     * Thread-safe: atomically snapshots and swaps data buffers under [bufferLock]
     * so collection can continue into fresh buffers while the JSON is built.
     *
     * @param isAbnormal The scene ended implicitly; `MatchEndTime` is reported as 0.
     * Produces:
     *   1. Type=fps  — FPSSamples array
     *   2. Type=jank — JankCount (n) + JankTime array, omitted when n=0
     *   3. Type=big_jank — BigJankCount (n) + BigJankTime array, omitted when n=0
     */
    private fun flushBatch(isSceneEnd: Boolean, isAbnormal: Boolean, overrideEndTime: Long? = null) {
        // Atomically swap out all data buffers and reset batch start under lock.
        val endTime: Long
        val fpsCopy: MutableList<Int>
        val jankCopy: MutableList<Long>
        val bigJankCopy: MutableList<Long>

        // Acquire lock once to atomically compute endTime, capture timestamps,
        // and swap all data buffers. Prevents tearing between timestamp advance
        // and buffer swap.
        val startTime: Long
        // Both clocks are read before taking the lock. The override comes from gap filling, where
        // the batch ends at a synthetic time instead of now.
        val endTimeCandidate = overrideEndTime ?: systemTimeSec()
        val monotonicNow = nanoTimeProvider() / 1_000_000_000L

        bufferLock.withLock {
            // Buffers are swapped, not cleared, so the lists sent below belong only to this flush
            // and the JSON is built without holding the lock.
            fpsCopy = fpsSamples
            jankCopy = jankTimes
            bigJankCopy = bigJankTimes
            startTime = reportStartTime

            fpsSamples = mutableListOf()
            jankTimes = mutableListOf()
            bigJankTimes = mutableListOf()

            // Advance reportStartTime to this batch's end time.
            reportStartTime = endTimeCandidate
            // Advance batchStartMonotonic to the current monotonic second.
            batchStartMonotonic = monotonicNow
        }
        // Keeps ReportEndTime from preceding ReportStartTime when wall time moves backwards.
        endTime = maxOf(endTimeCandidate, startTime)

        // A scene end always sends an fps event, even with no samples, so every scene has an end
        // record. Jank events below are sent only when non-empty.
        if (fpsCopy.isNotEmpty() || isSceneEnd) {
            reportToShenhe(buildPluginData(
                startTime = startTime,
                endTime = endTime,
                isSceneEnd = isSceneEnd,
                isAbnormal = isAbnormal,
                type = TYPE_FPS
            ).apply {
                put("FPSSamples", JSONArray(fpsCopy))
            })
        }

        if (jankCopy.isNotEmpty()) {
            reportToShenhe(buildPluginData(
                startTime = startTime,
                endTime = endTime,
                isSceneEnd = isSceneEnd,
                isAbnormal = isAbnormal,
                type = TYPE_JANK
            ).apply {
                put("JankCount", jankCopy.size)
                put("JankTime", JSONArray(jankCopy))
            })
        }

        if (bigJankCopy.isNotEmpty()) {
            reportToShenhe(buildPluginData(
                startTime = startTime,
                endTime = endTime,
                isSceneEnd = isSceneEnd,
                isAbnormal = isAbnormal,
                type = TYPE_BIG_JANK
            ).apply {
                put("BigJankCount", bigJankCopy.size)
                put("BigJankTime", JSONArray(bigJankCopy))
            })
        }
    }

    private fun buildPluginData(
        startTime: Long,
        endTime: Long,
        isSceneEnd: Boolean,
        isAbnormal: Boolean,
        type: String
    ): JSONObject {
        return JSONObject().apply {
            put("MatchId", matchId)
            put("Scene", scene)
            put("MatchStartTime", matchStartTime)
            put("Type", type)
            put("ReportStartTime", startTime)
            put("ReportEndTime", endTime)
            put("QualityLevel", qualityLevel)
            if (isSceneEnd) {
                // Abnormal lifecycle end: `MatchEndTime = 0`.
                put("MatchEndTime", if (isAbnormal) 0L else endTime)
            }
        }
    }

    private fun reportToShenhe(pluginData: JSONObject) {
        // Test hook: when set, only the interceptor receives a copy of the plugin data.
        reportInterceptor?.let { interceptor ->
            interceptor(JSONObject(pluginData.toString()))
            return
        }

        // Snapshot custom data under its monitor, then build JSON outside it.
        val customDataCopy = synchronized(customDataMap) { HashMap(customDataMap) }
        val customDataSnapshot: JSONObject? =
            if (customDataCopy.isNotEmpty()) {
                JSONObject().apply {
                    for ((key, value) in customDataCopy) put(key, value)
                }
            } else null

        // The same id serves as both ReportId and msgId.
        val msgId = Device.App.getReportId()
        val ts = getLocalTimestamp()
        val uploadContent = JSONObject().apply {
            put("ReportId", msgId)
            put("OccurTimestamp", ts)
            put("LocalTimestamp", ts)
            put("DeviceInfo", JSONObject(DeviceInfo().getDeviceInfo()))
            put("AppInfo", JSONObject(AppInfo().getAppInfo()))
            put("APMInfo", JSONObject().apply {
                put("SDKVersion", Astrolabe.sdkVersion)
                put("PluginId", PLUGIN_ID)
                put("PluginName", PLUGIN_NAME)
                put("PluginVersion", VERSION)
            })
            put("PluginData", pluginData)
            if (customDataSnapshot != null) put("CustomData", customDataSnapshot)
        }

        val shenheJson = JSONObject().apply {
            put("applicationId", 900007)
            put("applicationName", "apm")
            put("msgId", msgId)
            // Event time comes from the system clock directly, not from wallTimeSecProvider.
            put("eventTime", (System.currentTimeMillis() / 1000).toString())
            put("eventId", 100011)
            put("eventName", "APMReport")
            put("uploadContent", uploadContent)
        }

        ShenHeManager.instance.report(BUSINESS_ID, shenheJson.toString(), config.isHighPriority)
    }

    private fun clearCustomData() {
        synchronized(customDataMap) { customDataMap.clear() }
    }

    // ── Test helpers ───────────────────────────────────────────────────────

    internal fun initForTest() {
        sceneActive = true
        isPaused = false
        isFirstFrameAfterResume = false
        matchId = "test-match-id"
        scene = "test-scene"
        qualityLevel = "high"
        matchStartTime = wallTimeSecProvider()
        currentSecondBoundary = nanoTimeProvider() / 1_000_000_000L
        currentSecondFrameCount = 0
        lastFrameNanos = 0L
        jankWindowCount = 0
        jankWindowIndex = 0
        lastSettledFps = -1
        bufferLock.withLock {
            fpsSamples.clear()
            jankTimes.clear()
            bigJankTimes.clear()
            reportStartTime = matchStartTime
            batchStartMonotonic = currentSecondBoundary
        }
    }

    /**
     * Returns the last full-second count, or -1 until a second is settled after collection
     * (re)starts.
     */
    fun getCurrentFps(): Int = lastSettledFps

    private fun guardClockJump(nowSec: Long, frameTimeMs: Double) {
        // A zero boundary means no bucket has been started, as after destroy. The first measured
        // frame sets it.
        if (currentSecondBoundary == 0L) {
            currentSecondBoundary = nowSec
            return
        }

        val secondsSinceStart = nowSec - currentSecondBoundary
        // Resets only when the monotonic gap is over 10 s and exceeds this frame's own interval by
        // more than 2 s. Example: boundary 100, nowSec 115. A 14500 ms interval does not trigger
        // (15 is not above 16.5), so the settle loop writes 15 entries. A 16 ms interval does
        // trigger: the batch is flushed and those seconds get no entries.
        if (secondsSinceStart > MAX_CLOCK_JUMP_SECONDS &&
            secondsSinceStart > (frameTimeMs / 1000.0) + CLOCK_JUMP_FRAME_GAP_TOLERANCE_SECONDS
        ) {
            log.i(TAG, "Large monotonic gap detected, flush and reset boundary from $currentSecondBoundary to $nowSec (delta=${secondsSinceStart}s)")
            flushBatch(false, false)
            currentSecondBoundary = nowSec
            currentSecondFrameCount = 0
            // Jank warmup restarts, so the current frame only seeds the window.
            jankWindowCount = 0
            jankWindowIndex = 0
        }
    }

    // ── Thread helpers ──────────────────────────────────────────────────

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Like [runOnMainThread] but blocks the caller until the block completes.
     *
     * Used by public APIs (sceneBegin/sceneEnd/onPause/onResume) that touch
     * Choreographer state (currentSecondBoundary, currentSecondFrameCount, etc.).
     * Ensures these mutations are fully visible to the Choreographer
     * callback on the main thread when the public method returns.
     *
     * Timeout prevents indefinite blocking if the main thread is paused or blocked
     * (e.g., during ANR, debugger breakpoint, or heavy workload).
     */
    private fun runOnMainThreadSync(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the block runs inline; posting and then waiting would block on
            // itself until the timeout.
            block()
        } else {
            val latch = CountDownLatch(1)
            val cancelled = AtomicBoolean(false)
            mainHandler.post(Runnable {
                try {
                    // After a timeout or interrupt, the posted block is skipped if it has not
                    // started yet. A block already running still completes, after the caller has
                    // returned.
                    if (!cancelled.get()) {
                        block()
                    }
                } catch (e: Throwable) {
                    log.i(TAG, "runOnMainThreadSync action failed: ${e.message}")
                } finally {
                    // Runs even when the block throws. The exception is caught above, so the
                    // caller is always released and never sees it.
                    latch.countDown()
                }
            })
            try {
                if (!latch.await(MAIN_THREAD_SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    cancelled.set(true)
                    log.i(TAG, "runOnMainThreadSync timeout, main thread might be blocked")
                }
            } catch (e: InterruptedException) {
                cancelled.set(true)
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt()
                log.i(TAG, "runOnMainThreadSync interrupted: ${e.message}")
            }
        }
    }

    private fun systemTimeSec(): Long = wallTimeSecProvider()  // delegate to testable provider
}
