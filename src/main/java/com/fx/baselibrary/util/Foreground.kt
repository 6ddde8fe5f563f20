/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, through the lifecycle callbacks that init registers on the Application. isForeground
 * reads that one shared count, so it stays false until init has run.
 */
package com.fx.baselibrary.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app has a started activity, that is whether it is in the foreground.
 */
object Foreground : Application.ActivityLifecycleCallbacks {
    private var started = 0

    val isForeground: Boolean
        get() = started > 0

    @JvmStatic
    fun init(application: Application) {
        // Removing first lets init run again without counting each start twice.
        application.unregisterActivityLifecycleCallbacks(this)
        started = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
