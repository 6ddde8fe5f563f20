/*
 * Checks the two fields, then sends the credentials with the JPush registration id through
 * AppApi.login and handles the reply on the main thread. On success it stores the token in
 * AppApiManager and the user in App.loginManager, then opens MainActivity and finishes. Pending
 * requests are held in compositeDisposable, which onDestroy clears so no reply arrives after the
 * screen is gone.
 */
package com.fx.fish.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.example.shop.network.AppApiManager
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.fragment.ForgetPasswordFragment
import com.fx.fish.fragment.RegisterFragment
import com.fx.fish.fragment.startFragment
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Login with the phone number and password; on success the token and the user are stored and
 * MainActivity opens.
 */
class LoginActivity : BaseActivity() {
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        App.locationManager.startLocation()
        findViewById<TextView>(R.id.login).setOnClickListener { login() }
        findViewById<TextView>(R.id.register).setOnClickListener { startFragment(RegisterFragment::class.java.name) }
        findViewById<TextView>(R.id.forgetPassword).setOnClickListener { startFragment(ForgetPasswordFragment::class.java.name) }
    }

    private fun login() {
        // Only the phone number is trimmed. Spaces in the password are sent as typed.
        val userName = findViewById<EditText>(R.id.userName).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.show("手机号不能为空")
            return
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("密码不能为空")
            return
        }
        // The JPush registration id goes along with the credentials.
        compositeDisposable.add(AppApi.login(userName, password, JPushInterface.getRegistrationID(this))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val user = result.data?.infoList?.firstOrNull()
                // Needs both the success flag and at least one entry in infoList. Only the first
                // entry is used.
                if (result.success() && user != null) {
                    // A missing tokenID is stored as an empty string.
                    AppApiManager.tokenID = user.tokenID ?: ""
                    App.loginManager.saveUserInfo(user)
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    ToastUtil.show(result.message)
                }
            }, { it.printStackTrace() }))
    }

    override fun onDestroy() {
        // Disposes a login request still in flight, so its callback cannot start MainActivity
        // after destruction.
        compositeDisposable.clear()
        super.onDestroy()
    }
}
