/*
 * Lists the user's favorited questions and opens a question's detail page when one is tapped.
 * onViewCreated sets the nav title, attaches the adapter and calls loadData, which replaces the
 * adapter's contents with the server's favorite list. onDelete sends AddFavorite for one
 * question's id and then reloads the whole list.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.entity.QuestionItem
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class FavorListFragment : BaseListFragment() {

    /**
     * The adapter gets this fragment as its second argument and is put through isFavor() before
     * its first use.
     */
    private val mAdapter by lazy {
        BookHomeAdapter(context!!,this).also {
            it.isFavor()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "收藏"
        listAdapter = mAdapter
        loadData()
    }

    private fun loadData() {
        AppApi.GetFavorite()
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BiConsumer<BaseResult<DataInfo<QuestionItem>>, Throwable> {
            override fun accept(result: BaseResult<DataInfo<QuestionItem>>, error: Throwable?) {
                when {
                    error != null -> error.printStackTrace()
                    // Results are applied only while the activity is alive. On success the old
                    // items are cleared first, so a success without data empties the list, while a
                    // failed result leaves the list as it was.
                    activity != null && !activity!!.isFinishing -> {
                        if (result.success()) {
                            val data = result.data
                            mAdapter.clear()
                            if (data != null && data.dataInfo != null) {
                                mAdapter.addAll(data.dataInfo!!)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // The tapped item's questionId goes into the bundle under QuestionDetailFragment.ID.
        val bundle = Bundle().apply {
            val item = mAdapter.getItem(position)
            putString(QuestionDetailFragment.ID,item.questionId)
        }
        // AppFragmentActivity is launched with the class name of the fragment to host and that
        // fragment's argument bundle as extras.
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    /**
     *  删除收藏
     * */
    fun onDelete(data: QuestionItem) {
        // Items without a questionId are ignored, and no request is made for them.
        if (data.questionId != null) {
            AppApi.AddFavorite(data.questionId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate { hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(result: BaseResult<Any>, error: Throwable?) {
                        when {
                            error != null -> error.printStackTrace()
                            else -> {
                                // Any response without an error, whether successful or not,
                                // triggers a full reload and shows the server message.
                                loadData()
                                ToastUtil.show(result.message)
                            }
                        }
                    }
                })
        }
    }

}
