/*
 * Runs the forgot-password screen, which has a phone field, a code field, a resend button and a
 * commit button. Resend checks that the phone is not empty and requests a code through
 * AppApi.SendVerificationCode. On success it starts a one-second countdown that keeps the resend
 * button disabled and relabeled. Commit checks the code and an 11-character phone, validates them
 * with AppApi.ValidateVerificationCode, and on success opens ChangePasswordFragment2 in
 * AppFragmentActivity with the phone number, then finishes this activity. The send request and the
 * countdown are both added to compositeDisposable, which the countdown clears when it reaches
 * zero.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.utils.AppApi

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.subscribers.ResourceSubscriber

import java.util.concurrent.TimeUnit

class ForgetPasswordFragment : BaseFragment() {

    // 计时
    private val time = 60

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.forget_password_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // navTitle is looked up in the activity's decor view rather than this fragment's view, so
        // the title view must belong to the hosting activity's layout.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "忘记密码"

        getView().findViewById<TextView>(R.id.resendCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                countDown()
            }
        })

        getView().findViewById<TextView>(R.id.commit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onNextClick()
            }
        })

    }

    private fun countDown() {

        // The text is trimmed before the empty check, so input that is only whitespace is rejected
        // as empty.
        val mobile = getView().findViewById<EditText>(R.id.phoneView).text.trim().toString()

        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show("手机号不能为空")
            return
        }

        // singleOrError turns the request into a Single, which fails if the source emits no item
        // or more than one.
        compositeDisposable.add(AppApi.SendVerificationCode(mobile, 2).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(disposable: Disposable) {
                        // The loading indicator appears on subscription, and the callback hides it
                        // first for success and failure alike.
                        showLoading(false)
                    }
                })
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                        hideLoading()
                        when {
                            error != null -> {
                                error.printStackTrace()
                            }
                            // The countdown starts only after the server reports success, so a
                            // failed send leaves the resend button enabled.
                            result!!.success() -> {
                                ToastUtil.show("发送成功")
                                beginCountDown()
                            }
                            // Reached when success() is false; the server message is shown only if
                            // it is non-empty, otherwise nothing is shown.
                            result != null && !TextUtils.isEmpty(result.message) ->
                                ToastUtil.show(result.message)
                        }
                    }
                }))


    }

    private fun beginCountDown() {
        // 倒计时期间禁用重发按钮
        getView().findViewById<TextView>(R.id.resendCode).setEnabled(false)

        // onComplete and onError are empty because the interval never completes on its own; it
        // stops only when its disposable is cleared.
        class CountDownSubscriber : ResourceSubscriber<Long>() {
            override fun onComplete() {
            }

            override fun onNext(tick: Long?) {
                // With a tick of 5, 60 - 5 leaves 55 seconds shown.
                var secondsLeft = time - tick!!

                // The UI is skipped once the activity is gone or finishing, but ticks keep
                // arriving until the disposable is cleared.
                if (activity != null && !activity.isFinishing) {
                    // The first tick is 0 and arrives at once, so the label reads 60. Tick 59
                    // shows 1, and tick 60 gives 0, which re-enables the button.
                    if (secondsLeft > 0) {
                        getView().findViewById<TextView>(R.id.resendCode).text = getString(R.string.resendCode, secondsLeft)
                        getView().findViewById<TextView>(R.id.resendCode).isEnabled = false
                    } else {
                        getView().findViewById<TextView>(R.id.resendCode).isEnabled = true
                        getView().findViewById<TextView>(R.id.resendCode).text = "重发验证码"
                        // Clearing stops this interval and also cancels any other work still held
                        // in compositeDisposable.
                        compositeDisposable?.clear()
                    }
                }
            }

            override fun onError(t: Throwable) {
            }

        }
        // An initial delay of 0 emits the first tick at once, and observeOn delivers each tick on
        // the main thread so views can be touched.
        val disposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(CountDownSubscriber())
        compositeDisposable.add(disposable)
    }

    private fun onNextClick() {
        // Unlike the phone number, the code is not trimmed, so spaces count as entered content.
        val codeString = getView().findViewById<EditText>(R.id.codeView).text.toString()
        val mobile = getView().findViewById<EditText>(R.id.phoneView).text.trim().toString()

        if (codeString.length == 0) {
            ToastUtil.show("验证码不能为空")
            return
        }

        // A mobile number is accepted only with exactly 11 characters, trimmed as in countDown.
        if (mobile.length == 0 || mobile.length != 11) {
            ToastUtil.show("手机号格式不正确")
            return
        }


        // No loading indicator is shown for validation, and a network error is only printed.
        AppApi.ValidateVerificationCode(mobile, codeString).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                        when {
                            error != null -> {
                                error.printStackTrace()
                            }
                            // A late response is ignored if the screen is closing, so no
                            // navigation starts after it is gone.
                            activity == null || activity.isFinishing -> {

                            }
                            !result!!.success() -> ToastUtil.show("验证码错误")
                            else -> {
                                // AppFragmentActivity receives the fragment class name and its
                                // arguments under the BaseConstant keys, and the phone number
                                // travels under ChangePasswordFragment2.MOBILE.
                                val bundle = Bundle()
                                bundle.putString(ChangePasswordFragment2.MOBILE, mobile)
                                val intent = Intent(context, AppFragmentActivity::class.java)
                                intent.putExtra(BaseConstant.FRAGMENT_NAME, ChangePasswordFragment2::class.java.name)
                                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                                startActivity(intent)
                                // Finishing removes this screen, so going back from the
                                // change-password screen does not return here.
                                activity.finish()
                            }
                        }
                    }
                })
    }


}
