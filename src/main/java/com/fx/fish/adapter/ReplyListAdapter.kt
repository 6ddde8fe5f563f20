/*
 * Binds each Comment into a reply row, showing a circular avatar, nickname, content, time and like
 * and reply counts, with fallback text for missing values. Tapping the like area calls
 * AppApi.AddCommentLike for that comment. On success, observed on the main thread, it raises the
 * stored likeCount by one and redraws the list. Tapping reply passes the comment id to the
 * delegate fragment. When the delegate is null, nothing happens.
 */
package com.fx.fish.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.Comment
import com.fx.fish.fragment.ReplyListFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.picasso.CircleImageTransformation
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers

class ReplyListAdapter(context: Context, val delegate:ReplyListFragment?): ArraysAdapter<Comment>(context){

    private val picasso = Picasso.with(context)

    override fun bindView(view: View, position: Int, data: Comment) {
        // Only http/https URLs are loaded; otherwise the row shows the default avatar, and a
        // recycled row's earlier load is cancelled.
        picasso.load(data.photoUrl?.takeIf { URLUtil.isNetworkUrl(it) }).placeholder(R.mipmap.ic_launcher).transform(CircleImageTransformation()).into(view.findViewById<ImageView>(R.id.avatarView))
        // A null or empty nickname shows fixed placeholder text. Content, like count and reply
        // count follow the same null-or-empty fallback.
        view.findViewById<TextView>(R.id.nickNameView).text =
                data.nickname?.takeIf { it.isNotEmpty() } ?: "暂未设置"
        view.findViewById<TextView>(R.id.content).text =
                data.content?.takeIf { it.isNotEmpty() } ?: "无内容"
        // createTime is shown exactly as received, with no formatting or fallback.
        view.findViewById<TextView>(R.id.timeView).text = data.createTime
        view.findViewById<TextView>(R.id.likeCountView).text =
                data.likeCount?.takeIf { it.isNotEmpty() } ?: "0"
        view.findViewById<TextView>(R.id.replyCountView).text =
                data.replyCount?.takeIf { it.isNotEmpty() } ?: "0"

        view.findViewById<LinearLayout>(R.id.likeContainer).setOnClickListener {
            // The click is only taken as a success when a result arrives. On error the trace is
            // printed and t is null, so the count stays as it was.
            AppApi.AddCommentLike(data.id!!).singleOrError().observeOn(AndroidSchedulers.mainThread())
                    .subscribe { t: BaseResult<Any>?, e: Throwable? ->
                        e?.printStackTrace()
                        t?.run {
                            if (this.success()) {
                                // The count is rebuilt from the parsed value, so "7" becomes "8".
                                // A non-numeric value such as "abc" counts as 0 and becomes "1".
                                data.likeCount = (getLikeCountNumber(data) + 1).toString()
                                // The new count is written into the Comment itself, so rebinding
                                // every row is what makes it appear on screen.
                                notifyDataSetChanged()
                            }
                        }
                    }
        }

        view.findViewById<TextView>(R.id.replyView).setOnClickListener {
            delegate?.showReply(data.id!!)
        }
    }

    /**
     * Returns 0 for null, empty or non-digit text. isDigitsOnly rejects signs, so "-3" also gives
     * 0.
     */
    fun getLikeCountNumber(data:Comment):Int{
        return if(TextUtils.isEmpty(data.likeCount) || !TextUtils.isDigitsOnly(data.likeCount)){0}else{Integer.parseInt(data.likeCount!!)}
    }

    override fun newView(position: Int, data: Comment?, parent: ViewGroup?): View {
        // The row inflates against the parent for its layout params, but attachToRoot is false
        // because the list attaches the returned view itself.
        return mInflater.inflate(R.layout.reply_row_item, parent, false)
    }
}
