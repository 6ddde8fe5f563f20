/*
 * Shows a paged list of comments on one question and lets the user post a new comment or a reply
 * to an existing one. The question id comes from the fragment arguments, and without it the host
 * activity is closed. innerLoadData fetches the page in currentPage, replaces the list on page 1
 * and appends to it otherwise, and moves to the next page only while the server's pageCount says
 * more remain. toReply sends the typed text with commentId and the sync checkbox state, then
 * reloads from page 1 on success. showReply enters reply mode, and reset leaves it whenever the
 * soft keyboard hides or a post starts.
 */
package com.fx.fish.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.adapter.ReplyListAdapter
import com.fx.fish.entity.Comment
import com.fx.fish.utils.AndroidBug5497Workaround
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ReplyListFragment : BaseListFragment() {


    /**
     * Created on first access, which happens in onViewCreated, so context is attached by then; the
     * adapter also receives this fragment.
     */
    private val mAdapter: ReplyListAdapter by lazy { ReplyListAdapter(context!!,this) }


    // 评论的 问题ID
    private val questionId: String? by lazy { arguments!!.getString(QUESTION_ID_KEY) }

    /**
     * True from showReply until the next reset.
     */
    var isReplyComment = false
    private var currentPage = 1

    /**
     * Sent with every post. It holds the id given to showReply until reset clears it.
     */
    var commentId: String? = ""
    private var hasMore = true
    private var loading = false
    var assistActivity: AndroidBug5497Workaround? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.reply_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The helper's listener is registered below and removed in onDestroy.
        assistActivity = AndroidBug5497Workaround.assistActivity(activity!!)
        
        val decorView = activity!!.window.decorView

        decorView.findViewById<TextView>(R.id.navTitle).text = "评论"

        // The title is set first, but with no question id nothing is loaded and the activity
        // closes.
        if (questionId.isNullOrEmpty()) {
            activity!!.finish()
            return
        }

        listAdapter = mAdapter

        this.view!!.findViewById<EditText>(R.id.edit)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                    // Only the done key sends the reply; other actions return false so the editor
                    // handles them itself.
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        /*隐藏软键盘*/
                        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(activity!!.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        toReply()
                        true
                    } else {
                        false
                    }
                }
            })

        this.view!!.findViewById<EditText>(R.id.edit)
            .requestFocus()
        loadData()

        // Closing the keyboard clears reply mode, so text typed after that is posted as a plain
        // comment.
        assistActivity?.registerListner(object : AndroidBug5497Workaround.InputListener {
            override fun show() {
            }

            override fun hide() {
                reset()
            }

        })


        // onScroll records the last visible index and the item count. onScrollStateChanged uses
        // them when scrolling stops, e.g. with 20 items and index 19 visible, 19 + 1 == 20
        // triggers loadMore.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {

            //当前可见的item位置
            internal var mLastVisiblePosition: Int = 0

            //item总数
            internal var mTotalItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (this.mLastVisiblePosition + 1 == this.mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {

                this.mLastVisiblePosition = listView.lastVisiblePosition

                this.mTotalItem = totalItemCount

            }
        })

    }

    private fun loadMore() {
        // Once hasMore is false, scrolling to the end sends no further requests until loadData
        // resets the page. While a page is in flight, a second idle scroll does not request it again.
        if (hasMore && !loading)
            innerLoadData()
    }

    private fun loadData() {
        currentPage = 1
        innerLoadData()
    }

    private fun innerLoadData() {
        // Only the first emission is used. loading is set on subscribe and cleared after success
        // or error, and the callback runs on the main thread.
        AppApi.GetCommentList(questionId!!, currentPage)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading = true }
            .doAfterTerminate { loading = false }
            .subscribe(BiConsumer { result: BaseResult<DataInfo<Comment>>, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                    return@BiConsumer
                }
                // Responses that arrive after the activity is gone or finishing are dropped.
                if (activity == null || activity!!.isFinishing) {
                    return@BiConsumer
                }


                // The empty placeholder is attached only once a response arrives, so it is not
                // shown during the first load.
                listView.emptyView = view!!.findViewById(R.id.emptyView)

                if (result.success()) {

                    val data = result.data
                    if (data != null) {

                        // Page 1 replaces the list, which is how loadData refreshes it after a
                        // post.
                        if (currentPage == 1) {
                            mAdapter.clear()
                        }
                        mAdapter.addAll(data.dataInfo)

                        if (data.pageInfo != null && data.pageInfo!!.isNotEmpty()) {

                            val pageInfo = data.pageInfo!![0]

                            // With pageCount "3": on page 1, 3 > 1, so hasMore is true and
                            // currentPage becomes 2. On page 3, 3 > 3 is false, so the page stays
                            // at 3 and loadMore stops.
                            hasMore = Integer.valueOf(pageInfo.pageCount!!) > currentPage

                            if (hasMore) {
                                currentPage++
                            }
                        } else {
                            // A response without page info is treated as the last page.
                            hasMore = false
                        }

                    }
                }
            })
    }

    /**
     * Called from outside this file with the id of the comment being answered. It shows the sync
     * checkbox and opens the keyboard on the edit field.
     */
    fun showReply(commentId: String) {

        this.commentId = commentId

        view!!.findViewById<CheckBox>(R.id.syncView).visibility = View.VISIBLE

        isReplyComment = true


        val text: EditText = view!!.findViewById(R.id.edit)

        showKeyboard(text)
    }

    fun showKeyboard(v: View) {
        val imm = v.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
    }

    fun hideKeyboard(v: View) {
        val imm = v.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The hide request is sent only while the input method is active.
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
        }
    }

    private fun toReply() {

        val replyContent = view!!.findViewById<EditText>(R.id.edit).text.toString()


        // Whitespace-only text is cleared from the field and nothing is sent.
        if (replyContent.trim().isEmpty()) {
            view!!.findViewById<EditText>(R.id.edit).setText("")
            return
        }
        AppApi.AddComment(
            questionId!!,
            replyContent,
            commentId!!,
            view!!.findViewById<CheckBox>(R.id.syncView).isChecked
        )
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)

                val text: EditText = view!!.findViewById(R.id.edit)

                hideKeyboard(text)

                // The request arguments above were read before this runs, so the post still
                // carries the reply target and checkbox state while the screen returns to comment
                // mode at once.
                reset()
            }
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe(BiConsumer { result: BaseResult<Any>, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                    ToastUtil.show("评论失败")
                    return@BiConsumer
                }
                // The server message is shown for both successful and failed results.
                ToastUtil.show(result.message)
                if (result.success()) {
                    // Reloading from page 1 brings the new comment into the list.
                    loadData()
                }
            })


    }

    /**
     * Returns to plain comment mode by clearing the target id and unchecking and hiding the sync
     * checkbox.
     */
    private fun reset() {
        isReplyComment = false
        commentId = ""

        view!!.findViewById<CheckBox>(R.id.syncView).isChecked = false

        view!!.findViewById<CheckBox>(R.id.syncView).visibility = View.GONE

    }

    override fun onDestroy() {
        super.onDestroy()

        assistActivity?.unRegister()
    }

    companion object {
        /**
         * The host must store the question id under this key in the fragment arguments.
         */
        val QUESTION_ID_KEY: String = "question_id_key"
    }

}
