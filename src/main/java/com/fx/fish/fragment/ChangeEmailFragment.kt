/*
 * Edits the user's email address. The field is prefilled from the EMAIL argument, and the
 * activity's Save button checks the input and sends it. On a successful reply it stores the
 * returned user info and finishes the activity with RESULT_OK.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ChangeEmailFragment : BaseFragment() {

    companion object {
        /**
         * Argument key for the starting address; if it is missing, the field starts empty.
         */
        val EMAIL = "email"
    }

    private val email by lazy {
        arguments!!.getString(EMAIL) ?: ""
    }

    private val emailRegx = "[\\w!#\$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#\$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?"

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.change_email_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title and Save button live in the activity's nav bar, not this fragment's layout, so
        // they are found through the decor view.
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "邮箱"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { v ->
            onSaveClick()
        }

        getView()!!.findViewById<EditText>(R.id.emailView).setText(email)
        // Places the cursor after the prefilled text.
        getView()!!.findViewById<EditText>(R.id.emailView).setSelection(email.length)

        getView()!!.findViewById<ImageView>(R.id.deleteView).setOnClickListener {
            getView()!!.findViewById<EditText>(R.id.emailView).text.clear()
        }
    }

    private fun onSaveClick() {

        val email = view!!.findViewById<EditText>(R.id.emailView).text.toString()
        // Only the blank check trims; the raw text is matched and sent, so surrounding spaces fail
        // the pattern.
        if (email.trim().isEmpty()) {
            ToastUtil.show("邮箱不能为空")
            return
        }

        if (!Regex(emailRegx).matches(email)) {
            ToastUtil.show("请输入正确的邮箱地址")
            return
        }

        compositeDisposable.add(AppApi.UpdateUserInfo(Email = email)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { t, throwable ->

                if (throwable != null) {
                    // On error only the trace is printed, and the screen stays open.
                    throwable.printStackTrace()
                    return@BiConsumer
                }

                val activity = this.activity!!
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard, using the focused view's window token.
                imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS)
                // The server message is shown whether the update succeeded or not.
                ToastUtil.show(t.message)

                if (t.success()) {
                    // The first record of the returned list becomes the stored user; RESULT_OK
                    // tells the caller the email changed.
                    App.loginManager.saveUserInfo(t.data!!.dataInfo!![0])
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }))
    }
}
