/*
 * Shows a paged list of messages from AppApi.GetMessage, filtered by a message type and an
 * optional source id taken from the fragment arguments. Each call to refresh requests the page in
 * pageIndex and appends the result to mAdapter. Scrolling to the bottom requests the next page,
 * and a failed or empty load steps pageIndex back. A nav-bar popup picks a type, clears the list
 * and reloads from page 1. Tapping a row opens the message's detail URL in a web view hosted by
 * AppFragmentActivity.
 */
package com.fx.fish.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.entity.SpinnerItem
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.MessageAdapter
import com.fx.fish.entity.Message
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class MessageListFragment : BaseListFragment(), AbsListView.OnScrollListener {

    val sourceID: String? by lazy {
        arguments?.getString(SOURCE_ID_KEY)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        when (scrollState) {
            // 当不滚动时
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                // 判断是否滚动到底部
                if (view!!.lastVisiblePosition == view.count - 1) {
                    // isLoading stops a second scroll-triggered request while one is still
                    // pending; the popup's reload does not check it.
                    if (!isLoading) {
                        pageIndex++
                        refresh()
                    }
                }
            }

        }
    }

    companion object {
        val SOURCE_ID_KEY = "source_id_key"
        val TYPE_KEY = "type_key"
    }

    /**
     * The value -1 is used when no type argument was given, and again after the popup closes
     * without a pick; it is passed to GetMessage unchanged.
     */
    private var mMsgType: Int = -1

    private val mAdapter: MessageAdapter by lazy {
        MessageAdapter(context)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (arguments != null) {
            // This is read in onAttach, so the type is already set when onViewCreated makes the
            // first refresh.
            mMsgType = arguments.getInt(TYPE_KEY, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity.window.decorView
        (decorView.findViewById(R.id.navTitle) as TextView).text = "消息"
        (decorView.findViewById(R.id.navRightIcon) as ImageView).setImageResource(R.drawable.more)
        (decorView.findViewById(R.id.navRightIcon) as ImageView).setOnClickListener {
            val list = listOf(SpinnerItem("系统消息", 0), SpinnerItem("断网、设备故障", 0),
                    SpinnerItem("潜在硬件隐患报警", 0), SpinnerItem("温度范围报警", 0))
            var isSelected = false
            // popView is declared before it is assigned so the item-click lambda, built inside the
            // very call that creates the popup, can dismiss it.
            var popView: PopupWindow? = null

            popView = initBelowPopupWindow(context, list, AdapterView.OnItemClickListener { _, _, position, _ ->
                isSelected = true
                // Popup rows map to types from 1 up, so row 0 ("系统消息") selects type 1 and row 3
                // selects type 4.
                mMsgType = position + 1
                popView?.dismiss()
            })
            popView.setOnDismissListener {
                // This listener runs after a pick and also after a dismissal by tapping outside;
                // isSelected tells the two apart.
                if (!isSelected) {
                    mMsgType = -1
                }
                // The list is cleared so page 1 of the chosen kind replaces the rows shown.
                mAdapter.clear()
                pageIndex = 1
                refresh()
            }
            popView.showAsDropDown(decorView.findViewById(R.id.navRightText) as TextView)
        }

        listAdapter = mAdapter
        val emptyView = listView.emptyView
        if (emptyView is TextView) {
            emptyView.text = "没有消息"
        }
        listView.setOnScrollListener(this)

        refresh()
    }

    private var isLoading = false
    /**
     * Pages are counted from 1, and the count is only bumped by the scroll listener.
     */
    var pageIndex = 1
    fun refresh() {
        isLoading = true
        // singleOrError turns the request into one result or one error, and both are delivered to
        // the BiConsumer on the main thread.
        AppApi.GetMessage(pageIndex, mMsgType, sourceID)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<DataInfo<Message>>, Throwable> { result, error ->
                    isLoading = false
                    if (null != error) {
                        error.printStackTrace()
                        // Stepping back keeps the failed page as the next one to fetch; a failure
                        // on page 3 leaves pageIndex at 2, and the next scroll asks for 3 again.
                        // The count never drops below 1.
                        if (pageIndex > 1) {
                            pageIndex--
                        }
                    } else {
                        // No rows are added once the activity is gone or finishing.
                        if (activity != null && !activity!!.isFinishing) {
                            if (result.success()) {
                                // An empty page is treated as the end of the data, so pageIndex is
                                // rolled back rather than left pointing past it.
                                if (result.data?.dataInfo?.size == 0) {
                                    if (pageIndex > 1) {
                                        pageIndex--
                                    }
                                    return@BiConsumer
                                }
                                // addAll appends, so the rows from each page pile up below the
                                // earlier ones.
                                mAdapter.addAll(result.data!!.dataInfo)
                            } else {
                                if (pageIndex > 1) {
                                    pageIndex--
                                }
                            }
                        }
                    }
                })
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val item = mAdapter.getItem(position)
        val bundle = Bundle()
        // The detail URL is passed under the "url" key, inside the bundle that the host activity
        // receives along with BaseWebViewFragment's class name.
        bundle.putString("url", item.msgDetailUrl)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }
}
