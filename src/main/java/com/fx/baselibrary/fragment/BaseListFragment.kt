/*
 * Base class for support ListFragments. It has the same subscription disposal, popup menu and
 * shared loading dialog as BaseFragment. In addition, it reports each page's start and end to
 * MobclickAgent, using the runtime class's simple name as the page name. The dialog and the
 * CompositeDisposable are created lazily, and the loading calls are skipped while the activity is
 * null or finishing.
 */
package com.fx.baselibrary.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.ListFragment
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow

import com.fx.baselibrary.R
import com.fx.baselibrary.adapter.CustomSpinnerAdapter
import com.fx.baselibrary.entity.SpinnerItem
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.MyProgressDialog
import com.umeng.analytics.MobclickAgent

import io.reactivex.disposables.CompositeDisposable

/**
 * description：所有ListFragment的基类
 */
open class BaseListFragment : ListFragment() {
    companion object {
        var DEFAULT_REQUEST_CODE = 1005
            private set
    }

    /**
     * 用来存已经被订阅的引用,当退出当前界面时可以及时的取消，以防内存泄漏
     */
    protected val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onDestroy() {
        // Disposal comes before super.onDestroy, so no subscription outlives the fragment.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private val progressDialog: Dialog by lazy {
        // Created on first use from context, so the fragment must be attached by then.
        MyProgressDialog.newDialog(context, "加载中", "", true, true, null)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, so each visible period is reported as one page session
        // under the same name.
        MobclickAgent.onPageStart(pageName)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    protected val pageName: String
        get() = javaClass.simpleName

    fun initBelowPopupWindow(context: Context, data: List<SpinnerItem>, onItemClickListener: AdapterView.OnItemClickListener): PopupWindow {
        val mPopupWindow = PopupWindow(context)
        mPopupWindow.width = DensityUtil.dip2px(140f)
        mPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = View.inflate(context, R.layout.view_menu_popup, null)
        mPopupWindow.contentView = view
        mPopupWindow.isFocusable = true
        // The list view inside the inflated popup layout receives the click listener and the
        // adapter.
        val mPopupListView = view.findViewById(R.id.menu_popup_listview) as ListView
        mPopupListView.onItemClickListener = onItemClickListener
        val mMenuAdapter = CustomSpinnerAdapter(context)
        mPopupListView.adapter = mMenuAdapter
        mMenuAdapter.addAll(data)
        return mPopupWindow
    }

    fun showLoading(cancelable: Boolean = true) {
        // Skips the dialog when there is no activity, or the activity is finishing.
        if (activity == null || activity.isFinishing)
            return
        progressDialog.setCanceledOnTouchOutside(cancelable)
        progressDialog.setCancelable(cancelable)
        // Shows the dialog only once; the cancel flags above still update on each call.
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
