/*
 * Wraps an AMap location client for one-shot high-accuracy fixes and caches the last successful
 * one for the latitude and longitude getters. startLocation requests a fix unless a success is
 * under 5000 ms old. onLocationChanged stores successes, logs errors, and stops the client after
 * any non-null callback.
 */
package com.fx.fish.utils

import android.content.Context
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

class LocationManager(context: Context) : AMapLocationListener {
    private val mlocationClient: AMapLocationClient by lazy { AMapLocationClient(context) }

    //初始化定位参数
    private val mLocationOption: AMapLocationClientOption by lazy { AMapLocationClientOption() }

    init {
        //设置定位监听
        mlocationClient.setLocationListener(this)
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置定位间隔,单位毫秒
        mLocationOption.interval = 2000
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption)
    }

    //定位回调
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        amapLocation?.let {
            if (it.errorCode == 0) {
                //可在其中解析amapLocation获取相应内容。
                lastLocation = it
                lastLocationTime = System.currentTimeMillis()
            } else {
                //定位失败,可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:" + it.errorCode + ", errInfo:" + it.errorInfo)
            }
            stopLocation()
        }

    }

    /**
     * Reads 0.0 until a successful fix has been stored, and longitude behaves the same way.
     */
    var latitude: Double = 0.0
        get() = lastLocation?.latitude ?: 0.0
        private set

    var longitude: Double = 0.0
        get() = lastLocation?.longitude ?: 0.0
        private set

    fun startLocation() {
        // lastLocationTime starts at 0 and changes only on success, so the first call, and any
        // call after an error, starts at once. With a fix at t, a call at t+3000 is skipped and a
        // call at t+6000 starts the client.
        if (System.currentTimeMillis() - lastLocationTime > MIN_TIME) {
            //启动定位
            mlocationClient.startLocation()
        }
    }

    fun stopLocation() {
        //停止定位
        mlocationClient.stopLocation()
    }

    private var lastLocation: AMapLocation? = null
    private var lastLocationTime: Long = 0
    private val MIN_TIME = 5000

}
