package com.landaren.combo.framework

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each activity lifecycle step that the application observes to every registered observer.
 */
object LifecycleManager {
    private val observers = CopyOnWriteArrayList<(Activity, ActivityStatus) -> Unit>()

    fun registerActivityObserver(observer: (Activity, ActivityStatus) -> Unit) {
        observers.add(observer)
    }

    fun dispatch(activity: Activity, status: ActivityStatus) {
        for (observer in observers) {
            observer(activity, status)
        }
    }
}
