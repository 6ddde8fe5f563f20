/*
 * Collects the old password and a new password typed twice, checks them on the device, and sends a
 * change request through AppApi.ModifyPassword. onViewCreated sets the host activity's navigation
 * title and points the commit button in this fragment's own layout at onComplete. The server
 * response is handled on the main thread, and the activity is finished only when the result
 * reports success.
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

class ChangePasswordFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.change_password_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "修改密码"
        this.view!!.findViewById<TextView>(R.id.commit).setOnClickListener { onComplete() }
    }

    private fun onComplete() {
        val oldPassword = view!!.findViewById<EditText>(R.id.oldPasswordView).text.toString()
        val password = view!!.findViewById<EditText>(R.id.newPasswordView).text.toString()
        val passwordRepeat = view!!.findViewById<EditText>(R.id.newPasswordRepeatView).text.toString()
        // Checks run in this order and stop at the first failure, so each tap shows at most one
        // toast.
        if (oldPassword.trim().isEmpty()) {
            ToastUtil.show("旧密码不能为空")
            return
        }
        if (password.trim().isEmpty()) {
            ToastUtil.show("新密码不能为空")
            return
        }
        if (passwordRepeat.trim().isEmpty()) {
            ToastUtil.show("重复新密码不能为空")
            return
        }
        // Compared without trimming, so a trailing space in only one field makes the two count as
        // different.
        if (!TextUtils.equals(password, passwordRepeat)) {
            ToastUtil.show("两次输入的密码不同")
            return
        }
        val observable = AppApi.ModifyPassword(oldPassword, password)
        // The response is taken as a single value and observed on the main thread, so toasts and
        // finish run on the UI thread.
        observable.singleOrError().observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<Any>, Throwable> { result, error ->
                    if (error != null) {
                        ToastUtil.show("密码修改失败")
                        error.printStackTrace()
                    } else if (activity != null && !activity!!.isFinishing) {
                        // The server's message is shown for both success and failure results.
                        ToastUtil.show(result.message)
                        if (result.success()) {
                            activity!!.finish()
                        }
                    }
                })
    }
}
