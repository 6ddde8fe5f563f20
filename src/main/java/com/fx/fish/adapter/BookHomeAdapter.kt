/*
 * Lists question entries inflated from question_item_cell, each with a title and a line naming the
 * author and the comment count. When a FavorListFragment is passed in, each row also gets two
 * handlers. A long press asks for confirmation before handing the item to its onDelete. A tap
 * opens the question's detail screen. Without a FavorListFragment, rows get no touch handlers.
 */
package com.fx.fish.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.QuestionItem
import com.fx.fish.fragment.FavorListFragment
import com.fx.fish.fragment.QuestionDetailFragment
import com.fx.fish.utils.Utils

class BookHomeAdapter(context: Context,val delegate: FavorListFragment? = null) : ArraysAdapter<QuestionItem>(context) {

    private val itemHeight = DensityUtil.dip2px(75F)
    val padding by lazy { context.resources.getDimensionPixelSize(com.fx.fish.R.dimen.padding15) }
    var favor = false


    fun isFavor(){
        favor = true
    }

    override fun bindView(view: View, position: Int, data: QuestionItem) {
        view.findViewById<TextView>(R.id.questionTitle).text = data.title
        // Built as author, two spaces, count and "评论", so a question with 3 comments shows "name
        // 3评论".
        view.findViewById<TextView>(R.id.questionSubTitle).text = data.createUser + "  " + data.commentCount + "评论"
        delegate?.let {
            view.setOnLongClickListener {
                // ask before removing the item from the favourites
                Utils.showAlert(context, "确认删除收藏", { delegate.onDelete(data) })
                // Returning true consumes the long press, so the tap handler does not also fire.
                true
            }
            view.setOnClickListener {  delegate.context.apply {
                val args = Bundle()
                // Only the question id travels in the bundle, under the key
                // QuestionDetailFragment.ID.
                args.putString(QuestionDetailFragment.ID, data.questionId)

                val detailIntent = Intent().apply {
                    setClass(delegate.context, AppFragmentActivity::class.java)
                    putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
                }
                delegate.startActivity(detailIntent)
            }
            }
        }

    }

    override fun newView(position: Int, data: QuestionItem?, parent: ViewGroup?): View {
        // Inflating with a null parent drops the layout root's own params, so the 75dp height and
        // padding are set here; the root must be a LinearLayout for the cast below.
        var view = mInflater.inflate(R.layout.question_item_cell, null)
        view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight)
        view.setPadding(padding, 0, padding, 0)
        (view as LinearLayout).gravity = Gravity.CENTER_VERTICAL
        return view
    }
}
