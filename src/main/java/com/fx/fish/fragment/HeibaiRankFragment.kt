/*
 * Pages through the black-and-white rank list and opens a record's result screen when an entry is
 * tapped. onViewCreated attaches the adapter, loads the first page and installs a scroll listener,
 * which asks for the next page when scrolling stops with the last row visible. Three fields
 * coordinate the paging: loading blocks overlapping requests, hasMore stops paging once the server
 * reports no further pages, and currentPage names the page to fetch next.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.HeibaiRankAdapter
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class HeibaiRankFragment :BaseListFragment(){
    /**
     * Created on first access, which is the listAdapter assignment in onViewCreated.
     */
    private val mAdapter :HeibaiRankAdapter by lazy {
        HeibaiRankAdapter(context)
    }
    /**
     * The page to request next. A reply for page 1 replaces the list instead of appending to it.
     */
    private var currentPage = 1
    private var hasMore = true
    private var loading = false
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "算黑白排名"
        listAdapter = mAdapter
        // The first page is fetched directly, without going through loadMore's guard.
        innerLoadData()
        // onScroll only records positions, and the load is triggered on the idle state. For
        // example, with 20 rows and last visible position 19, 19 + 1 == 20 triggers loadMore once
        // the list stops.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    private fun loadMore() {
        // While a page is in flight, a second idle scroll does not request it again.
        if (hasMore && !loading){
            innerLoadData()
        }
    }

    private fun innerLoadData() {
        // loading is set on subscribe and cleared after either outcome, so after a failed page the
        // next idle scroll asks for the same page again.
        AppApi.getCalculateRecordRank(currentPage)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading = true }
            .doAfterTerminate { loading = false }
            .subscribe(object :BiConsumer<BaseResult<DataInfo<HeiBaiResult>>,Throwable>{
                override fun accept(result: BaseResult<DataInfo<HeiBaiResult>>, error: Throwable?) {
                    if (error != null){
                        error.printStackTrace()
                    }else{
                        val activity = getActivity()
                        // A reply that arrives after the activity is gone or finishing is dropped
                        // without changing the paging state.
                        if (activity != null && !activity.isFinishing()){
                            if (result.success()){
                                val data = result.data
                                if (data != null){
                                    if (currentPage == 1){
                                        mAdapter.clear()
                                    }
                                    if (data.dataInfo != null){
                                        mAdapter.addAll(data.dataInfo)
                                    }
                                    if (data.pageInfo != null && !data.pageInfo!!.isEmpty()){
                                        // With pageCount 3 and currentPage 1, hasMore becomes true
                                        // and currentPage becomes 2. At page 3, hasMore becomes
                                        // false and currentPage stays put. Missing pageInfo also
                                        // ends paging.
                                        hasMore = data.pageInfo!![0].pageCount!!.toInt() > currentPage


                                        if (hasMore) {
                                            currentPage++
                                        }
                                    }else{
                                        hasMore = false
                                    }
                                }
                            }
                        }
                    }
                }

            })
    }

    /**
     * Passes only the record id with OP_SHOW, so the result screen fetches the record from the
     * server and shows its rank instead of the save buttons.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val item = mAdapter.getItem(position)
        var bundle = Bundle()
        bundle.putString(HeiBaiResultFragment.OP_KEY,HeiBaiResultFragment.OP_SHOW)
        bundle.putString(HeiBaiResultFragment.RECORD_KEY,item.id)
        startActivity(Intent(context, AppFragmentActivity::class.java).apply {
            putExtra(BaseConstant.FRAGMENT_NAME, HeiBaiResultFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        })
    }
}
