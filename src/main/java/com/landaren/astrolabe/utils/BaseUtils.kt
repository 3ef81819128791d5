/*
 * Registers one dispatcher with the Application and fans each lifecycle event out to a list of
 * callbacks, keeping a started-activity count along the way. Callbacks only hear events after
 * init, and a later init with a different application empties the list, so register after init.
 * Subclasses of EmptyActivityLifecycleCallbacks also get onEnterForeground when the count goes
 * from 0 to 1, and onEnterBackground when it returns to 0.
 */
package com.landaren.astrolabe.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Counts the started activities of the application given to init, and hands each activity step to
 * the registered callbacks after the count is updated.
 */
object BaseUtils {
    /**
     * Copy-on-write lets a callback register or unregister during a dispatch loop without breaking
     * the iteration.
     */
    private val callbacks = CopyOnWriteArrayList<Application.ActivityLifecycleCallbacks>()

    @Volatile
    private var startedCount = 0

    private var application: Application? = null

    private val dispatcher = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            callbacks.forEach { it.onActivityCreated(activity, savedInstanceState) }
        }

        override fun onActivityStarted(activity: Activity) {
            startedCount++
            callbacks.forEach { it.onActivityStarted(activity) }
            // Only the 0-to-1 step fires, after every callback has seen onActivityStarted; a
            // second activity starting (count 2) fires nothing.
            if (startedCount == 1) {
                callbacks.forEach { (it as? EmptyActivityLifecycleCallbacks)?.onEnterForeground() }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            callbacks.forEach { it.onActivityResumed(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            callbacks.forEach { it.onActivityPaused(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count at 0 when a stop arrives for an activity started before
            // init reset the count.
            if (startedCount > 0) startedCount--
            callbacks.forEach { it.onActivityStopped(activity) }
            if (startedCount == 0) {
                callbacks.forEach { (it as? EmptyActivityLifecycleCallbacks)?.onEnterBackground() }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            callbacks.forEach { it.onActivitySaveInstanceState(activity, outState) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            callbacks.forEach { it.onActivityDestroyed(activity) }
        }
    }

    /**
     * Follows this application from now on; callbacks of an earlier one are dropped.
     */
    @Synchronized
    fun init(app: Application) {
        // Re-initialising with the same application keeps its callbacks and count.
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(dispatcher)
        callbacks.clear()
        startedCount = 0
        application = app
        app.registerActivityLifecycleCallbacks(dispatcher)
    }

    fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        // A callback registered twice still gets each event once.
        callbacks.addIfAbsent(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    fun isApplicationForeground(): Boolean = startedCount > 0
}
