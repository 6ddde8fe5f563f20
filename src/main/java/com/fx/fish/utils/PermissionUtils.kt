/*
 * Checks a fixed set of six runtime permissions and asks only for those not yet granted.
 */
package com.fx.fish.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionUtils {

    /**
     * Returns true only when all six are already granted. False means a request was started, and
     * the answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    fun requestPermission(act: Activity, requestCode: Int): Boolean {
        var deniedPermissions: MutableList<String>
        var permissions: Array<String> = arrayOf<String>(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

        deniedPermissions = ArrayList()
        val length = permissions.size
        for (i in 0 until length) {
            if (ContextCompat.checkSelfPermission(act, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i])
            }
        }
        if (deniedPermissions.size > 0) {
            // Only the denied permissions are passed on, so a permission that is already granted
            // is not asked for again.
            permissions = deniedPermissions.toTypedArray()
            ActivityCompat.requestPermissions(act, permissions, requestCode)
            return false
        }
        return true
    }
}
