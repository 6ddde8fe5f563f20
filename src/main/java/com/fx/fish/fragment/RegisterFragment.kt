/*
 * Drives a phone-number sign-up screen: a resend button requests a verification code and starts a
 * 60-second lockout, and the commit button checks the entered code with the server before creating
 * the account. While the view is built, two config requests fill the agreement and rule
 * properties, which two clickable spans in the checkbox label later open in BaseWebViewFragment
 * hosted by AppFragmentActivity. The checkbox also switches the commit button on and off. Every
 * result is observed on the main thread, and the code request and the countdown are both added to
 * compositeDisposable, which the countdown clears when it ends.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.subscribers.ResourceSubscriber

import java.util.concurrent.TimeUnit

class RegisterFragment:BaseFragment() {

    /**
     * Link target for the first span, read and written through the Preference delegate under key
     * "agreement"; it is overwritten only when config 2 returns a non-empty string.
     */
    private var agreement:String by Preference("agreement","")

    /**
     * Link target for the second span, kept under key "rule2" and filled from config 3 in the same
     * way.
     */
    private var rule:String by Preference("rule2","")

    /**
     * Length of the resend lockout in seconds; beginCountDown subtracts each tick from it to get
     * the number shown.
     */
    private val time = 60

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.register_layout,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is looked up in the host activity's window, not in this fragment's own
        // layout.
        requireActivity().window.decorView.findViewById<TextView>(R.id.navTitle)
            .setText("注册")
        requireView().findViewById<TextView>(R.id.resendCode)
            .setOnClickListener { countDown() }

        requireView().findViewById<TextView>(R.id.commit).setOnClickListener { onCommitClicked() }


        // Config id 2 supplies the agreement link. Only the first entry's "ConfigValue" is used.
        // An error, a missing or empty list, a non-string value or an empty string leaves the
        // stored link as it was.
        AppApi.getConfigInfo(2)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable?>{
                override fun accept(
                    result: BaseResult<DataInfo<Map<*, *>>>?,
                    error: Throwable?
                ) {
                    if (error != null) {
                        error.printStackTrace()
                    }else{
                        val data = result!!.data
                        if (data != null && !data.dataInfo.isNullOrEmpty()){
                            val info = data.dataInfo!!.get(0)
                            val value = info.get("ConfigValue")
                            if (value is String){
                                if (!TextUtils.isEmpty(value)){
                                    agreement = value
                                }
                            }
                        }
                    }
                }
            })


        // Same handling as the request above, but config id 3 feeds rule.
        AppApi.getConfigInfo(3)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable?>{
                override fun accept(
                    result: BaseResult<DataInfo<Map<*, *>>>?,
                    error: Throwable?
                ) {
                    if (error != null) {
                        error.printStackTrace()
                    }else{
                        val data = result!!.data
                        if (data != null && !data.dataInfo.isNullOrEmpty()){
                            val info = data.dataInfo!!.get(0)
                            val value = info.get("ConfigValue")
                            if (value is String){
                                if (!TextUtils.isEmpty(value)){
                                    rule = value
                                }
                            }
                        }
                    }
                }
            })


        val spannableString = SpannableString(getString(R.string.rule))
        // Worked span bounds: this target is 15 characters long. The first span runs from index to
        // index+8, which covers the first bracketed 8-character title. The character at index+8 is
        // skipped. The second span runs from index+9 to index+15, which covers the last
        // 6-character title.
        val target = "《智鱼用户协议》和《隐私政策》"
        val index = spannableString.indexOf(target)
        // The first span covers the user agreement title, the second one the privacy policy title
        spannableString.setSpan(object :ClickableSpan(){
            override fun onClick(widget: View?) {
                // Tapping does nothing while no link has been stored yet. Otherwise the URL
                // travels in the fragment bundle under "url".
                if (!TextUtils.isEmpty(agreement)){
                    val bundle = Bundle()
                    bundle.putString("url",agreement)
                    val intent = Intent(context, AppFragmentActivity::class.java)
                    intent.putExtra(BaseConstant.FRAGMENT_NAME,BaseWebViewFragment::class.java.name)
                    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE,bundle)
                    startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.setColor(resources.getColor(R.color.appBlue))
            }
        },index,index+target.length-7,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object :ClickableSpan(){
            override fun onClick(widget: View?) {
                if (!TextUtils.isEmpty(rule)){
                    val bundle = Bundle()
                    bundle.putString("url",rule)
                    val intent = Intent(context, AppFragmentActivity::class.java)
                    intent.putExtra(BaseConstant.FRAGMENT_NAME,BaseWebViewFragment::class.java.name)
                    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE,bundle)
                    startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.setColor(resources.getColor(R.color.appBlue))
            }
        },index+target.length-6,index+target.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The styled text is set on the checkbox itself, so its label carries both links.
        requireView().findViewById<CheckBox>(R.id.ruleCheckbox).setText(spannableString)

        // Commit is enabled only while the rules box is checked.
        requireView().findViewById<CheckBox>(R.id.ruleCheckbox)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                requireView().findViewById<TextView>(R.id.commit).isEnabled = isChecked
            }
        // ClickableSpans receive taps only with this movement method set.
        requireView().findViewById<CheckBox>(R.id.ruleCheckbox)
            .movementMethod = LinkMovementMethod.getInstance()

    }



    /**
     * Sends a verification code to the entered phone number. The lockout starts only after the
     * server reports success.
     */
    private fun countDown(){
        val phone = requireView().findViewById<EditText>(R.id.phoneView)
            .text
            .trim()
            .toString()
        // The number is trimmed first, so input of only spaces is also rejected here, with no
        // request sent.
        if (TextUtils.isEmpty(phone)){
            ToastUtil.show("手机号不能为空")
        }else{
            compositeDisposable.add(AppApi.registerVerificationCode(phone)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object :Consumer<Disposable>{
                    override fun accept(it: Disposable) {
                        // The loading indicator appears on subscription and is hidden at the top
                        // of the callback, for both success and error.
                        showLoading(false)
                    }
                })
                .subscribe(object :BiConsumer<BaseResult<Any>, Throwable?>{
                    override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                        hideLoading()
                        if (error!=null){
                            error.printStackTrace()
                        }else{
                            // A failed result shows the server message when there is one and stays
                            // silent otherwise.
                            if (result!!.success()){
                                ToastUtil.show("发送成功")
                                beginCountDown()
                            }else if (result!=null&&!TextUtils.isEmpty(result.message)){
                                ToastUtil.show(result.message)
                            }
                        }
                    }
                }))



        }

    }

    /**
     * Shows a per-second countdown on the resend button and re-enables it when the countdown
     * reaches zero.
     */
    private fun beginCountDown() {
        // Disabled at once, so the button cannot be tapped again before the first tick arrives.
        requireView().findViewById<TextView>(R.id.resendCode).isEnabled = false

        // interval(0, 1, SECONDS) emits 0 immediately, then 1, 2 and so on, once per second.
        val subscriber = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSubscriber<Long>() {
                override fun onError(t: Throwable) {}

                override fun onComplete() {}


                override fun onNext(tick: Long?) {

                    val pass = tick!!
                    // Example: tick 0 gives 60 and tick 59 gives 1. Tick 60 gives 0, which reaches
                    // the else branch after about 60 seconds.
                    val last = time - pass

                    // Ticks are ignored once the host activity is gone or finishing, so no view
                    // lookups run then.
                    if (activity != null && !activity!!.isFinishing) {
                        if (last > 0) {
                            requireView().findViewById<TextView>(R.id.resendCode)
                                .setText(getString(R.string.resendCode, last))

                            requireView().findViewById<TextView>(R.id.resendCode)
                                .isEnabled = false

                        } else {

                            requireView().findViewById<TextView>(R.id.resendCode)
                                .isEnabled = true

                            requireView().findViewById<TextView>(R.id.resendCode)
                                .setText("重发验证码")
                            // Clearing the container disposes this interval, which was added to it
                            // at the end of beginCountDown, along with any other disposable held
                            // there.
                            compositeDisposable?.clear()
                        }
                    }

                }


            })
        compositeDisposable.add(subscriber)
    }
    /**
     * Reads the trimmed phone and the untrimmed password and code, then validates the code. Only a
     * successful validation goes on to register with the same phone and password.
     */
    private fun onCommitClicked(){

        val phone = requireView().findViewById<EditText>(R.id.phoneView).text.trim().toString()
        val pwd = requireView().findViewById<EditText>(R.id.passwordView).text.toString()
        val code = requireView().findViewById<EditText>(R.id.codeView).text.toString()

        AppApi.ValidateVerificationCode(phone,code)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :BiConsumer<BaseResult<Any>, Throwable?>{
                override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                    if (error != null) {
                        error.printStackTrace()
                    }else{
                        if (result!!.success()){
                            register(phone,pwd)
                        }else{
                            ToastUtil.show(result.message)
                        }
                    }

                }
            })


    }



    /**
     * Creates the account. On success the host activity is finished, so this screen closes.
     */
    private fun register(phone:String,pwd:String){
        AppApi.AddUser(phone,pwd)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :BiConsumer<BaseResult<Any>, Throwable?>{
                override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                    if (error != null) {
                        error.printStackTrace()
                        // A request error shows a fixed failure message instead of a server one.
                        ToastUtil.show("注册失败")
                    }else{
                        // The server message is shown whatever the outcome, before success is
                        // checked.
                        ToastUtil.show(result!!.message)
                        if (result.success()){
                            activity?.finish()
                        }

                    }
                }
            })
    }
}
