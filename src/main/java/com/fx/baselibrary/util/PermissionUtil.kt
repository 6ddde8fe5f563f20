package com.fx.baselibrary.util

import android.content.pm.PackageManager

/**
 * 调用权限的工具类
 */

object PermissionUtil {

    /**
     * An empty array counts as denied, since a cancelled request yields no results.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // At least one result must be checked.
        if (grantResults.size < 1) {
            return false
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (result in grantResults) {
            // Any single non-granted result fails the whole check.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

}
