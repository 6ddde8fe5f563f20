/*
 * Shows a paged four-column grid of lamp view templates and returns the one the user applies to
 * the calling activity. The first page loads in onViewCreated, and each later page is appended
 * when a scroll comes to rest on the last item. pageIndex is raised before every follow-up request
 * and lowered again on an error, a failed result or an empty page, so the next scroll asks for the
 * same page again. isLoading is shared by the scroll listener and loadData to keep requests one at
 * a time.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.adapter.FunctionDelegate
import com.fx.fish.adapter.LampTemplateAdapter2
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer


class LampViewTemplateFragment : BaseFragment(), FunctionDelegate {

    /**
     * One-based number of the page last requested. The rollbacks in loadData only lower it while
     * it is above 1, so it never drops below 1.
     */
    var pageIndex: Int = 1

    /**
     * Created in onViewCreated. Each successful non-empty page is appended to the adapter's data
     * list.
     */
    var mAdapter: LampTemplateAdapter2? = null

    // Loads the next page once scrolling stops at the last item
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        // With 12 items, the last visible position 11 equals itemCount - 1, so pageIndex goes from
        // 1 to 2 and page 2 is requested. On an empty grid, findLastVisibleItemPosition returns
        // -1, which also equals 0 - 1, so an idle scroll requests the next page there too.
        override fun onScrollStateChanged(view: RecyclerView?, scrollState: Int) {
            // The isLoading check keeps a second request from starting while one is still in
            // flight.
            val last = (view!!.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && last == view.adapter.itemCount - 1 && !isLoading) {
                pageIndex++
                loadData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing the container with attachToRoot false lets the container's layout params apply
        // without adding the view twice.
        return inflater!!.inflate(R.layout.lamp_view_template_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "参考设置"

        mAdapter = LampTemplateAdapter2(context, this)
        val gridLayoutManager = GridLayoutManager(context, 4)
        // Same spacing as the time-template grid: half of padding14 on each side, plus 5 px above
        // every row after the first.
        this.view.findViewById<RecyclerView>(R.id.mListView)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {

                override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent!!.getChildAdapterPosition(view)
                    val padding = context.resources.getDimensionPixelOffset(R.dimen.padding14)
                    outRect!!.left = padding / 2
                    outRect.right = padding /2
                    if (position / 4 > 0) {
                        outRect.top = 5
                    }

                }
            })
        this.view.findViewById<RecyclerView>(R.id.mListView).layoutManager = gridLayoutManager
        this.view.findViewById<RecyclerView>(R.id.mListView).adapter = mAdapter
        // The listener relies on the GridLayoutManager set just above, because it casts the layout
        // manager to that type.
        this.view.findViewById<RecyclerView>(R.id.mListView).addOnScrollListener(onScrollListener)

        loadData()
    }

    /**
     * Set to true in loadData before the request is sent, and reset first thing in the callback
     * whether the request succeeded or failed.
     */
    private var isLoading = false

    private fun loadData() {
        showLoading()
        isLoading = true
        AppApi.getLampViewTemplate(pageIndex).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                if (activity != null && !activity.isFinishing) {
                    hideLoading()
                }
            }
            .subscribe(BiConsumer { result: BaseResult<DataInfo<LampViewTemplate>>?, error: Throwable? ->
                isLoading = false
                // isLoading has already been cleared at this point, so a failure does not block
                // later scroll loads. If page 3 fails, pageIndex returns to 2, and the next scroll
                // requests page 3 again.
                if (error != null) {
                    error.printStackTrace()
                    if (pageIndex > 1)
                        pageIndex--
                }
                else {
                    if (activity!=null && !activity.isFinishing) {
                        // success() comes from BaseResult. A result that is not successful is
                        // rolled back in the else branch, just like a network error.
                        if (result!!.success()) {
                            val data = result.data
                            if (data != null && data.dataInfo != null) {
                                // An empty page means there is nothing further to load. The
                                // rollback makes each later scroll at the end request that same
                                // page again instead of skipping ahead.
                                if (data.dataInfo.size == 0) {
                                    if (pageIndex > 1) {
                                        pageIndex--
                                    }
                                }
                                else {
                                    if (null !=  mAdapter) {
                                        // Pages are appended rather than replaced, so page 1 fills
                                        // the empty list and each later page extends it.
                                        val list = mAdapter!!.data
                                        list?.addAll(data.dataInfo)
                                    }
                                    mAdapter?.notifyDataSetChanged()
                                }
                            }
                            
                        }
                        else {
                            // A reply that is not successful undoes the increment, so the page can
                            // be requested again.
                            if (pageIndex > 1)
                                pageIndex--
                        }
                    }
                }
            })
    }

    override fun toCustomNow() {

    }

    override fun toMoreNow() {

    }

    /**
     * The template travels under the "data" extra with RESULT_OK, so it must be Parcelable or
     * Serializable for putExtra to accept it.
     */
    override fun applyNow(template: LampViewTemplate) {
        val intent = Intent()
        intent.putExtra("data", template)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
