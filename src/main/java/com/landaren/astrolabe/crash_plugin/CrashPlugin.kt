/*
 * Records crashes as JSON report files under filesDir/astrolabe/crash and sends them at a later
 * init. init registers the crash business id, uploads and deletes leftover files, installs the
 * process-wide CrashHandler and, with anrEnable, starts the watchdog. Uncaught exceptions flow
 * from CrashHandler to onJavaCrash and record, and stalls flow from the watchdog to record. Custom
 * data from setCustomData is merged with the global custom data at record time. Nothing is written
 * before init, since record needs reportDir.
 */
package com.landaren.astrolabe.crash_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.shenhe.ShenHeManager
import com.landaren.astrolabe.utils.MainThreadWatchdog
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Writes each uncaught Java exception, and with anr on each main-thread stall of 5 s, as a report
 * file with the custom data. Reports left by an earlier launch are sent through ShenHe at init;
 * whether there were any is kept for the whole launch.
 */
class CrashPlugin(private val config: CrashConfig) : BasePlugin<ACCBaseConfig>() {
    override val NAME: String
        get() = TAG
    override val ID: Int
        get() = 1002
    override val VERSION: String
        get() = "2.55.6"

    private val customData = ConcurrentHashMap<String, String>()

    @Volatile
    private var reportDir: File? = null

    private val anrWatchdog = MainThreadWatchdog("astrolabe-anr-watchdog", ANR_TIMEOUT_MILLIS) { main, _ ->
        val stack = main.stackTrace.joinToString("\n") { "at $it" }
        // The stall is only written to a file here; it is sent at a later init.
        val file = record(CrashType.ANR, main, stack)
        log.w(TAG, "anr recorded in ${file?.path}")
        config.crashCallback?.onAsyncCrash(CrashType.ANR, mapOf("path" to (file?.path ?: ""), "stack" to stack))
    }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        // Without a context nothing is set up: no handler is installed and isLastLaunchCrashed
        // stays false.
        val ctx = context ?: return
        val dir = File(ctx.filesDir, "astrolabe/crash").apply { mkdirs() }
        reportDir = dir
        ShenHeManager.instance.add(ctx, BUSINESS_ID, PluginEvent.uploadConfig().build())
        val pending = unsentReports()
        // Only the first init of the process decides this, before the files are deleted, so a
        // later init that finds an empty directory cannot turn true into false.
        if (lastLaunchCrashed == null) lastLaunchCrashed = pending.isNotEmpty()
        for (file in pending) {
            // Each file already holds a complete envelope, so it is sent as-is with high priority
            // and then deleted.
            ShenHeManager.instance.report(BUSINESS_ID, file.readText(), true)
            file.delete()
        }
        CrashHandler.install(this)
        if (config.anrEnable) anrWatchdog.start()
    }

    override fun start() {}

    override fun stop() {}

    override fun destroy() {
        anrWatchdog.stop()
    }

    fun setCustomData(key: String, value: String) {
        customData[key] = value
    }

    fun deleteUnsentReports() {
        unsentReports().forEach { it.delete() }
    }

    /**
     * A null value counts as false, so this is false before init.
     */
    fun isLastLaunchCrashed(): Boolean = lastLaunchCrashed == true

    /**
     * Name order sorts by type prefix first (anr before java), then by timestamp within a type; a
     * missing directory gives an empty list.
     */
    private fun unsentReports(): List<File> =
        reportDir?.listFiles { file -> file.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()

    /** Writes the report file; null when there is nowhere to write it. */
    private fun record(type: CrashType, thread: Thread, stack: String): File? {
        val dir = reportDir ?: return null
        val data = mapOf(
            "CrashType" to type.name,
            "ThreadName" to thread.name,
            "StackTrace" to stack,
            "CrashTimestamp" to System.currentTimeMillis()
        )
        // Global custom data is put last, so it wins on a shared key: plugin {"scene":"a"} with
        // global {"scene":"b"} stores "b".
        val custom = HashMap(customData).apply { Astrolabe.customData?.let { putAll(it) } }
        val event = PluginEvent(this, data, custom).getEvent() ?: return null
        // For example, a JAVA crash at 12345 ms on thread 7 gives java_12345_7.json; only .json
        // names count as unsent reports.
        return File(dir, "${type.name.lowercase()}_${System.currentTimeMillis()}_${thread.id}.json").apply {
            writeText(event.toString())
        }
    }

    internal fun onJavaCrash(thread: Thread, throwable: Throwable) {
        val stack = throwable.stackTraceToString()
        val file = record(CrashType.JAVA, thread, stack)
        log.e(TAG, "java crash recorded in ${file?.path}", throwable)
        // The path is empty when no file could be written, yet the callback still gets the stack.
        config.crashCallback?.onSyncCrash(CrashType.JAVA, file?.path ?: "", stack)
    }

    /** One handler for the process; it records through the plugin that installed it last. */
    private object CrashHandler : Thread.UncaughtExceptionHandler {
        @Volatile
        private var plugin: CrashPlugin? = null
        private var previous: Thread.UncaughtExceptionHandler? = null

        @Synchronized
        fun install(plugin: CrashPlugin) {
            this.plugin = plugin
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // Skipping a re-install keeps previous pointing at the earlier handler rather than at
            // this object, which would make uncaughtException call itself.
            if (current !== this) {
                previous = current
                Thread.setDefaultUncaughtExceptionHandler(this)
            }
        }

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // A failure while recording is only logged, so the exception still reaches the earlier
            // handler.
            try {
                plugin?.onJavaCrash(thread, throwable)
            } catch (e: Throwable) {
                log.e(TAG, "crash report failed", e)
            }
            // Without an earlier handler, the trace is just printed.
            previous?.uncaughtException(thread, throwable) ?: throwable.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CrashPlugin"
        const val BUSINESS_ID = "crash"
        private const val ANR_TIMEOUT_MILLIS = 5000L

        /** What the report directory held when the first crash plugin of this launch looked. */
        @Volatile
        private var lastLaunchCrashed: Boolean? = null
    }
}
