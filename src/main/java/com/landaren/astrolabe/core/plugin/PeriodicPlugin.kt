/*
 * Base for plugins that report on a timer. init registers the business id with ShenHe and
 * schedules tick on a private daemon thread. report wraps data in a PluginEvent and hands it to
 * ShenHe. start and stop do nothing, so the schedule runs from init until destroy.
 */
package com.landaren.astrolabe.core.plugin

import com.landaren.astrolabe.core.event.PluginEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.shenhe.ShenHeManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A plugin that, from init until destroy, runs [tick] on its own thread, first after
 * [initialDelayMillis] and then every [intervalMillis], and reports under [businessId].
 */
abstract class PeriodicPlugin(private val businessId: String) : BasePlugin<ACCBaseConfig>() {
    protected abstract val initialDelayMillis: Long
    protected abstract val intervalMillis: Long

    private val scheduler = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "astrolabe-$businessId").apply { isDaemon = true }
    }

    @Volatile
    private var task: ScheduledFuture<*>? = null

    protected abstract fun tick()

    protected fun report(data: Map<String, Any>, isHighPriority: Boolean) {
        val event = PluginEvent(this, data).getEvent() ?: return
        ShenHeManager.instance.report(businessId, event.toString(), isHighPriority)
    }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        // Without a context, nothing is registered or scheduled.
        val ctx = context ?: return
        ShenHeManager.instance.add(ctx, businessId, PluginEvent.uploadConfig().build())
        // Cancelling first means a repeated init replaces the schedule instead of adding a second
        // one.
        task?.cancel(false)
        // With a fixed delay, each tick starts intervalMillis after the previous one ends.
        task = scheduler.scheduleWithFixedDelay({ tick() }, initialDelayMillis, intervalMillis, TimeUnit.MILLISECONDS)
    }

    override fun start() {}

    override fun stop() {}

    override fun destroy() {
        // cancel(false) lets a tick that is already running finish.
        task?.cancel(false)
        task = null
    }
}
