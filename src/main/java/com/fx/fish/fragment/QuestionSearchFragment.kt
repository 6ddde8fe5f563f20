/*
 * Provides a search screen for questions: the user types a key, presses the keyboard's search
 * action, and matching items are listed. The ListView is fed by a lazily built BookHomeAdapter. A
 * tap on a row opens the question detail screen in a separate host activity. Query results arrive
 * on the main thread and replace the adapter contents only while the host activity is still alive.
 */
package com.fx.fish.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.widget.FixedLinearLayout
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.entity.QuestionItem
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers

class QuestionSearchFragment: BaseFragment() {

    /**
     * Built lazily because the context exists only once the fragment is attached; the first access
     * before attaching throws on context!!.
     */
    private val mAdapter by lazy { BookHomeAdapter(context!!) }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater!!.inflate(R.layout.question_search_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the host activity's shared title bar, because this layout supplies its own back
        // icon.
        activity!!.window.decorView.findViewById<FixedLinearLayout>(R.id.titleBar).visibility = View.GONE
        getView()!!.findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener { activity!!.finish() }
        getView()!!.findViewById<ListView>(R.id.mListView).adapter = mAdapter
        getView()!!.findViewById<ListView>(R.id.mListView).emptyView = getView()!!.findViewById<TextView>(R.id.emptyView)
        getView()!!.findViewById<TextView>(R.id.cancel).setOnClickListener { getView()!!.findViewById<EditText>(R.id.edit).setText("") }
        // Returning true consumes the search action; any other action returns false and gets the
        // default handling.
        getView()!!.findViewById<EditText>(R.id.edit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val activity = activity!!
                val inputMethodManager = activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the soft keyboard using the focused view's window token before the request
                // starts.
                inputMethodManager.hideSoftInputFromWindow(activity
                        .currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                toSearch()
                true
            } else {
                false
            }
        }
        // Opens the detail screen through the generic AppFragmentActivity, passing the fragment
        // class name and a bundle holding the tapped item's id.
        getView()!!.findViewById<ListView>(R.id.mListView).setOnItemClickListener { _, _, position, _ ->
            val bundle = Bundle()
            val item = mAdapter.getItem(position)
            bundle.putString(QuestionDetailFragment.ID, item.id)
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivity(intent)
        }
    }

    private fun toSearch() {
        val searchKey = view!!.findViewById<EditText>(R.id.edit).text.toString()
        // A whitespace-only key such as "   " trims to empty and sends no request.
        if(searchKey.trim().isEmpty()) return
        // singleOrError converts the stream to a Single. The loading indicator shows on subscribe
        // and hides after either success or error.
        AppApi.GetFishQuestionByCondition(searchKey).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{showLoading()}
                .doAfterTerminate{hideLoading()}
                .subscribe { result: BaseResult<DataInfo<QuestionItem>>?, error: Throwable? ->
                    if (activity != null && !activity!!.isFinishing) {
                        // Set on every response, so an emptied list now shows this message. On
                        // error the trace is only printed and the old rows stay.
                        view!!.findViewById<TextView>(R.id.emptyView).text = "没有搜索结果"
                        if (error != null) {
                            error.printStackTrace()
                            return@subscribe
                        }
                        // Null data returns before clear, so the previous results remain.
                        val data = result!!.data ?: return@subscribe
                        mAdapter.clear()
                        val list = data.dataInfo
                        // A null or empty list leaves the adapter cleared, which shows the empty
                        // view.
                        if (!list.isNullOrEmpty()) {
                            mAdapter.addAll(list)
                        }
                    }
                }

    }
}
