/*
 * On create, stores itself for getContext and registers callbacks that forward each activity's
 * create, start, resume, pause, stop and destroy to LifecycleManager. Only after that does it call
 * ComboInternal.load, so activity events raised during or after loading reach LifecycleManager.
 * Save-instance-state is not forwarded. The resumed activity is held weakly, so the reference does
 * not keep a finished activity alive.
 */
package com.torvinor.openapi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.LifecycleManager
import java.lang.ref.WeakReference

/**
 * Application base of the game: starts the combo framework and follows its activities.
 */
open class ComboApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first so getContext already works during load; calling getContext before this line
        // throws, because the lateinit is still unset.
        application = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                LifecycleManager.dispatch(activity, ActivityStatus.ON_CREATE)
            }

            override fun onActivityStarted(activity: Activity) {
                LifecycleManager.dispatch(activity, ActivityStatus.ON_START)
            }

            override fun onActivityResumed(activity: Activity) {
                // Set before dispatch, so handlers already see this activity as the current one.
                currentActivity = WeakReference(activity)
                LifecycleManager.dispatch(activity, ActivityStatus.ON_RESUME)
            }

            override fun onActivityPaused(activity: Activity) {
                LifecycleManager.dispatch(activity, ActivityStatus.ON_PAUSE)
            }

            override fun onActivityStopped(activity: Activity) {
                LifecycleManager.dispatch(activity, ActivityStatus.ON_STOP)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Cleared only when the destroyed activity is the one held; another activity being
                // destroyed leaves the current one in place.
                if (currentActivity?.get() === activity) {
                    currentActivity = null
                }
                LifecycleManager.dispatch(activity, ActivityStatus.ON_DESTROY)
            }
        })
        ComboInternal.load(this)
    }

    companion object {
        private lateinit var application: Application

        /**
         * Volatile so readers on other threads see the latest write made by the lifecycle
         * callbacks.
         */
        @Volatile
        private var currentActivity: WeakReference<Activity>? = null

        @JvmStatic
        fun getContext(): Context = application

        /**
         * The activity resumed last, until it is destroyed.
         */
        @JvmStatic
        fun getCurrentActivity(): Activity? = currentActivity?.get()
    }
}
