/*
 * Lists help questions fetched from the server and opens each one's detail page in a web view.
 * When the view is created, one request is issued. On the main thread, its data items are added to
 * the same adapter that is attached as the list adapter. A tap reads the item at that position and
 * starts AppFragmentActivity naming BaseWebViewFragment, passing the item's detail URL in a
 * bundle.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.HelpListAdapter
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers

class HelpListFragment : BaseListFragment() {
    /**
     * Created on first access and needs the fragment to be attached, because the context is
     * asserted non-null.
     */
    private val mAdapter: HelpListAdapter by lazy {
        HelpListAdapter(context!!)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "帮助与反馈"
        // The request is started before the adapter is attached. The subscription is disposed
        // when the fragment is destroyed.
        compositeDisposable.add(AppApi.GetHelpQuestion().singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, error ->
                    error?.let {
                        it.printStackTrace()
                    } ?: run {
                        activity?.run {
                            // Items are added only while the activity is not finishing and the
                            // result reports success. After an error, a failed result or null
                            // data, the list stays empty and shows the empty text.
                            if (!isFinishing && result.success()) {
                                result.data?.let {
                                    mAdapter.addAll(it.dataInfo)
                                }
                            }
                        }
                    }
                })
        setEmptyText("暂无数据")
        listAdapter = mAdapter
        listView.setBackgroundResource(R.color.viewBgColor)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val item = mAdapter.getItem(position)
        val bundle = Bundle()
        // The detail URL travels under the key "url" inside the bundle that is passed as
        // FRAGMENT_BUNDLE.
        bundle.putString("url", item.helpDetailUrl)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }
}
