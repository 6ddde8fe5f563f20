/*
 * Sets a new password for the account whose mobile number is passed in the arguments, without
 * asking for the old password. onViewCreated labels the host activity's navigation bar and points
 * its right-side text at onCompleteClick. That method checks both fields, then sends the phone and
 * password through AppApi.ForgetPassword and handles the single result on the main thread. On
 * success it shows a fixed confirmation and finishes the activity; every failure shows the same
 * fixed failure text instead of the server's message.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ChangePasswordFragment2 : BaseFragment() {

    companion object {
        /**
         * Argument key for the phone number that identifies the account.
         */
        val MOBILE = "MOBILE"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.change_password_layout2, container, false)
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "密码修改"
        decorView.findViewById<TextView>(R.id.navRightText).text = "完成"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { onCompleteClick() }
    }

    private fun onCompleteClick() {
        val password = view!!.findViewById<EditText>(R.id.newPasswordView).text.toString()
        val passwordRepeat = view!!.findViewById<EditText>(R.id.newPasswordRepeatView).text.toString()
        if (password.trim().isEmpty()) {
            ToastUtil.show("新密码不能为空")
            return
        }
        if (passwordRepeat.trim().isEmpty()) {
            ToastUtil.show("重复新密码不能为空")
            return
        }
        // Length is checked on the untrimmed text and must be 6 to 12 characters inclusive: 5 or
        // 13 characters are rejected, while 6 and 12 pass. This runs before the match check, so a
        // too-short entry reports a format error even when the two fields differ.
        if (password.length > 12 || password.length < 6) {
            ToastUtil.show("密码格式不正确")
            return
        }
        if (!TextUtils.equals(password, passwordRepeat)) {
            ToastUtil.show("两次输入的密码不同")
            return
        }
        // Read only at submit time; arguments must be non-null when the button is tapped.
        val phone = arguments!!.getString(MOBILE)
        val observable = AppApi.ForgetPassword(phone, password)
        observable.singleOrError().observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<Any>, Throwable> { result, error ->
                    if (error != null) {
                        ToastUtil.show("修改密码失败")
                        error.printStackTrace()
                    } else if (activity != null && !activity!!.isFinishing) {
                        if (result.success()) {
                            ToastUtil.show("密码修改成功")
                            activity!!.finish()
                        } else {
                            // Any non-success result gets this same text, whatever the server
                            // returned.
                            ToastUtil.show("修改密码失败")
                        }
                    }
                })
    }
}
