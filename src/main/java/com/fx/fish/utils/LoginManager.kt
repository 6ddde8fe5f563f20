/*
 * Keeps the signed-in user as a JSON preference under "userInfo", using AppApiManager's Gson. It
 * treats the app as logged in only when that string and the API token are both non-empty, and
 * logout clears both.
 */
package com.fx.fish.utils

import com.example.shop.network.AppApiManager
import com.fx.baselibrary.ext.Preference
import com.fx.fish.entity.User

class LoginManager {

    var userInfo: User? = null
        get() {
            return if (userInfoString.isEmpty()) {
                null
            } else
                AppApiManager.gson.fromJson(userInfoString, User::class.java)
        }
        private set
    private var refresh: Boolean = true

    private var userInfoString by Preference<String>("userInfo", "")

    fun saveUserInfo(user: User) {
        userInfoString = AppApiManager.gson.toJson(user)
    }

    fun hasLogin(): Boolean {
        return userInfoString.isNotEmpty() && AppApiManager.tokenID.isNotEmpty()
    }

    fun logout() {
        userInfoString = ""
        AppApiManager.tokenID = ""
    }
}
