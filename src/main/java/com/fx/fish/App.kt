package com.fx.fish

import cn.jpush.android.api.JPushInterface
import com.fx.baselibrary.BaseApplication
import com.fx.fish.utils.LocationManager
import com.fx.fish.utils.LoginManager

class App : BaseApplication() {

    companion object {
        /** The WeChat open-SDK app id that shares go out under. */
        const val APP_ID = "wx6d2c1e0f4a9b3c57"
        /** Set once the push service reports a connection change. */
        var JPUSH_CONNECT = false
        /**
         * Created on first use, not at app start.
         */
        val loginManager: LoginManager by lazy { LoginManager() }
        val locationManager: LocationManager by lazy { LocationManager(instance) }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate, so the base application is set up first.
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }
}
