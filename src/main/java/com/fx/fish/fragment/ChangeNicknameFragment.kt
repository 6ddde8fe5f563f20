/*
 * Lets the user edit a nickname passed in through the fragment arguments and send it to the
 * server, then stores the returned user and closes the host activity with RESULT_OK. onViewCreated
 * sets up the host activity's navigation bar, points its right-side text at onSaveClick, fills the
 * edit field and wires the clear icon. onSaveClick rejects blank input and calls
 * AppApi.UpdateUserInfo. It handles the single result on the main thread and adds the subscription
 * to compositeDisposable.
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

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ChangeNicknameFragment : BaseFragment() {

    /**
     * Read once, on first access; arguments must be set by then, and a missing key gives an empty
     * string rather than null.
     */
    private val nickName: String by lazy {
        arguments!!.getString(NICKNAME) ?: ""
    }

    companion object {
        /**
         * Argument key that callers use to pass the current nickname into this fragment.
         */
        val NICKNAME = "nickname"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.change_nickname_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title and save text sit in the activity's window, not in this fragment's layout, so
        // they are found through the decor view.
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "昵称"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { onSaveClick() }
        this.view!!.findViewById<EditText>(R.id.nickNameView).setText(nickName)
        // Puts the cursor after the filled-in text; for example, a 5-character nickname gives
        // cursor position 5.
        this.view!!.findViewById<EditText>(R.id.nickNameView).setSelection(nickName.length)
        this.view!!.findViewById<ImageView>(R.id.deleteView).setOnClickListener {
            this.view!!.findViewById<EditText>(R.id.nickNameView).text.clear()
        }
    }

    private fun onSaveClick() {
        val value = view!!.findViewById<EditText>(R.id.nickNameView).text.toString()
        // Input made only of whitespace counts as empty, but the value sent to the server is the
        // untrimmed text.
        if (value.trim().isEmpty()) {
            ToastUtil.show("昵称不能为空")
            return
        }
        val observable = AppApi.UpdateUserInfo(NickName = value)
        // singleOrError expects exactly one emission; an empty stream or a second item arrives as
        // an error instead.
        compositeDisposable.add(observable.singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<DataInfo<User>>, Throwable> { result, error ->
                    if (error != null) {
                        // Failures are only logged; no message is shown and the screen stays open.
                        error.printStackTrace()
                    } else {
                        // Hide the soft keyboard before leaving the screen
                        val currentActivity: Activity = activity!!
                        val inputMethodManager = currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(currentActivity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        ToastUtil.show(result.message)
                        if (result.success()) {
                            // On success the first element of the returned list is taken as the
                            // updated user and saved through the login manager before the screen
                            // closes.
                            val user = result.data!!.dataInfo!![0]
                            App.loginManager.saveUserInfo(user)
                            // RESULT_OK tells the screen that launched this one that the nickname
                            // changed.
                            activity!!.setResult(Activity.RESULT_OK)
                            activity!!.finish()
                        }
                    }
                }))
    }
}
