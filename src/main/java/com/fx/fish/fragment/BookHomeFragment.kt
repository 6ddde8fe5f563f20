/*
 * Shows question groups as a row of tabs, with the selected group's questions in a list below.
 * Each time the page is selected, onPageSelected loads the groups and hands them to bindData on
 * the main thread. bindData rebuilds the tabs and sets currentIndex to 0. The observer on
 * currentIndex then moves the tab highlight and refills the shared adapter. Tapping a tab only
 * changes currentIndex, while tapping a question or the search icon opens AppFragmentActivity,
 * which is told by class name which fragment to host.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.entity.QuestionGroup
import com.fx.fish.entity.QuestionItem
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

import kotlin.properties.Delegates

class BookHomeFragment : BaseFragment() {

    /**
     * Created on first use and shared by the ListView and the currentIndex observer, which
     * replaces its contents on every tab change.
     */
    internal val mAdapter by lazy {
        BookHomeAdapter(context)
    }

    /**
     * Groups from the last non-empty load, stays null until then; tab i always shows data[i].
     */
    private var data: MutableList<QuestionGroup>? = null

    // Moves the tab selection and shows the questions of the selected group
    private var currentIndex by Delegates.observable(-1) { property, oldValue, newValue ->

        // A rebuild with fewer groups can leave no tab at oldValue.
        if (oldValue != -1) {
            view!!.findViewById<LinearLayout>(R.id.tabContainer)
                .getChildAt(oldValue)?.isSelected = false
        }
        // newValue is always a valid tab here, because bindData only assigns indexes in 0 until
        // size after adding that many tabs.
        view!!.findViewById<LinearLayout>(R.id.tabContainer).getChildAt(newValue).isSelected =
            true

        if (data != null) {
            // Clearing first makes the list show only the selected group, not a mix with the
            // previous one.
            mAdapter.clear()
            mAdapter.addAll(data!![newValue].questions)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.book_home_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // The nav bar is reused: it gets a fixed title, the right icon becomes a search button and
        // the left icon is hidden.
        getView()!!.findViewById<TextView>(R.id.navTitle).text = "养鱼须知"
        getView()!!.findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.book_search)
        getView()!!.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {

            // Search opens with no arguments; the hosted fragment is chosen only by the class name
            // in FRAGMENT_NAME.
            val bundle : Bundle? = null
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionSearchFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

            startActivity(intent)
        }

        getView()!!.findViewById<ImageView>(R.id.navLeftIcon).visibility = View.GONE

        getView()!!.findViewById<ListView>(R.id.mListView).apply {
            adapter = mAdapter
            emptyView = getView()!!.findViewById<TextView>(R.id.emptyView)
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

                val bundle = Bundle()
                // position indexes the adapter's current contents, so the id comes from the
                // selected group's question at that row.
                bundle.putString(QuestionDetailFragment.ID, (mAdapter.getItem(position) as QuestionItem).id)
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

                startActivity(intent)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // The request runs on every page selection, so the tabs and list are rebuilt each time.
        // The callback gets either the single result or an error.
        AppApi.GetFishQuestion()
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { t, throwable ->

                if (throwable != null) {
                    // Errors are only printed; the existing tabs and list stay as they were.
                    throwable.printStackTrace()
                    return@BiConsumer
                }

                // Binding is skipped when the host activity is gone or finishing, because bindData
                // uses the view and resources.
                if (activity != null && !activity!!.isFinishing) {
                    bindData(t.data)
                }

            })
    }

    /**
     * Rebuilds the tab row; a null or empty list leaves the old data, tabs and selection
     * unchanged.
     */
    private fun bindData(data: DataInfo<QuestionGroup>?) {

        // Converted once to pixels: 14dp of side padding and a 38dp minimum tab height.
        val horizontalPadding = DensityUtil.dip2px(14f)
        val height = DensityUtil.dip2px(38f)
        if (data != null && data.dataInfo != null && data.dataInfo!!.size > 0) {

            this.data = data.dataInfo
            view!!.findViewById<LinearLayout>(R.id.tabContainer).removeAllViews()
            for (i in 0 until data.dataInfo!!.size) {

                val questionGroup = data.dataInfo!![i]

                val tabView = TextView(
                    context
                )
                tabView.setTextColor(resources.getColorStateList(R.color.book_tab_title_color))
                tabView.setBackgroundResource(R.drawable.book_tab_title_bg)
                tabView.setPadding(horizontalPadding, 0, horizontalPadding, 0)
                tabView.text = questionGroup.typename
                tabView.gravity = Gravity.CENTER
                tabView.setOnClickListener {
                    // Each listener keeps its own i, so tapping the third tab sets currentIndex to
                    // 2.
                    currentIndex = i
                }
                tabView.minHeight = height
                view!!.findViewById<LinearLayout>(R.id.tabContainer).addView(tabView)
            }

            // Observable runs its callback on every assignment, even when the value is already 0,
            // so a reload always shows the first group's questions.
            currentIndex = 0
        }

    }
}
