/*
 * Application subclass that, in onCreate, stores itself in the companion instance, then sets up
 * ScreenInfo and calls Foreground.init.
 */
package com.fx.baselibrary

import android.app.Application
import com.fx.baselibrary.ext.DelegatesExt
import com.fx.baselibrary.util.Foreground
import com.fx.baselibrary.util.ScreenInfo

open class BaseApplication: Application() {

    companion object {
        var instance: BaseApplication by DelegatesExt.notNullSingleValue()
    }

    open override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below, since Foreground.init receives this instance.
        instance = this
        ScreenInfo.instance = ScreenInfo.initialScreenInfo(this)
        Foreground.init(instance)
    }

    public override fun onLowMemory() {
        super.onLowMemory()
    }
}
