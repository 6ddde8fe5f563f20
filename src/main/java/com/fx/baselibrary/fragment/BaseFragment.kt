/*
 * Base class for support fragments. It gathers Rx subscriptions and disposes them when the
 * fragment is destroyed, and adds a slide animation to each startActivity call. It also opens a
 * fragment inside a host activity through an intent, builds a drop-down popup menu, and shows or
 * hides one shared loading dialog. The dialog and the CompositeDisposable are created lazily on
 * first use. showLoading and hideLoading do nothing while the activity is null or finishing.
 */
package com.fx.baselibrary.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow

import com.fx.baselibrary.R
import com.fx.baselibrary.adapter.CustomSpinnerAdapter
import com.fx.baselibrary.entity.SpinnerItem
import com.fx.baselibrary.ext.intent
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.MyProgressDialog

import io.reactivex.disposables.CompositeDisposable

/**
 * description：所有fragment的基类
 */
open class BaseFragment : Fragment() {
    /**
     * 用来存已经被订阅的引用,当退出当前界面时可以及时的取消，以防内存泄漏
     */
    protected val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops every pending subscription; per RxJava, a
        // disposed CompositeDisposable also disposes anything added to it later.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Runs right after launch; openFragment's no-result path goes through this override too,
        // while startActivityForResult does not get this animation.
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out2)
    }

    companion object {
        var DEFAULT_REQUEST_CODE = 1004
            private set
    }

    private val progressDialog: Dialog by lazy {
        // Built from context on first use, so the first showLoading must come after the fragment
        // is attached.
        MyProgressDialog.newDialog(context, "加载中", "", true, true, null)
    }

    fun requireActivity(): FragmentActivity = activity ?: throw IllegalStateException("$this not attached to an activity")

    fun requireView(): View = view ?: throw IllegalStateException("$this has no view")

    /**
     * Opens the fragment inside the given host activity; a request code of -1 expects no result.
     */
    fun openFragment(activity: Class<out android.app.Activity>, fragment: Class<out Fragment>, args: Bundle?, requestCode: Int = -1) {
        // The intent from the fragment class's intent extension is retargeted at the host activity
        // with setClass.
        val intent = fragment.intent(args).setClass(context, activity)
        // -1 means no result is expected: a requestCode of 1004 calls startActivityForResult,
        // while the default -1 uses the animated startActivity.
        if (requestCode != -1) startActivityForResult(intent, requestCode) else startActivity(intent)
    }

    open fun onPageSelected(position: Int) {

    }

    protected val pageName: String
        get() = javaClass.simpleName

    protected fun initBelowPopupWindow(context: Context, data: List<SpinnerItem>, onItemClickListener: AdapterView.OnItemClickListener): PopupWindow {
        val mPopupWindow = PopupWindow(context)
        // Fixed width of 140dp converted to pixels; the height follows the list content.
        mPopupWindow.width = DensityUtil.dip2px(140f)
        mPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = View.inflate(context, R.layout.view_menu_popup, null)
        mPopupWindow.contentView = view
        mPopupWindow.isFocusable = true
        val mPopupListView: ListView = view.findViewById(R.id.menu_popup_listview)
        mPopupListView.onItemClickListener = onItemClickListener
        val mMenuAdapter = CustomSpinnerAdapter(context)
        mPopupListView.adapter = mMenuAdapter
        // Items go into the adapter after it is attached to the list, so the list shows them.
        mMenuAdapter.addAll(data)
        return mPopupWindow
    }

    fun showLoading(cancelable: Boolean = true) {
        // No dialog is shown for a detached or finishing activity.
        if (activity == null || activity.isFinishing)
            return
        progressDialog.setCancelable(cancelable)
        progressDialog.setCanceledOnTouchOutside(cancelable)
        // Repeated calls while the dialog is already visible only update its cancel settings.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun hideLoading() {
        if (activity == null || activity.isFinishing)
            return
        progressDialog.dismiss()
    }
}
