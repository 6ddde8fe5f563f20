/*
 * Shows a paged three-column grid of past calculation records and lets the user pick or take a
 * photo, crop it, and upload it for a black-and-white calculation. Listing always goes through
 * innerResume: loadData resets to page 1 first, while loadMore only continues when more pages
 * exist and no request is running. The picture path runs through onActivityResult, where the
 * picker result leads to beginCrop and the crop result leads to upload, which opens a result
 * screen on success. onDelete removes a record on the server and then reloads page 1. The paging
 * fields currentPage, hasMore and loading are shared by the list requests.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.adapter.HeiBaiHomeAdapter
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.utils.crop.Crop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class HeiBaiHomeFragment  : BaseFragment() {
    /**
     * Holds the crop output file from beginCrop until the crop result arrives; upload deletes the
     * file and clears this field once its request ends.
     */
    private var cropped: File? = null
    private var destination: Uri? = null
    private var outputUri: Uri? = null
    private val cacheDir: File by lazy { context!!.cacheDir }
    /**
     * Request code passed to the image chooser so the picker's result can be told apart in
     * onActivityResult.
     */
    private val PICK_IMAGE_KEY: Int = 101
    /**
     * Next page to request; it advances only when the server reports more pages than the one just
     * loaded.
     */
    private var currentPage = 1
    private var hasMore = true
    /**
     * True while a list request is in flight, set on subscribe and cleared after it terminates.
     */
    private var loading = false
    private val mAdapter: HeiBaiHomeAdapter by lazy { HeiBaiHomeAdapter(context!!, this) }

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            // The guard avoids touching the view while the activity is finishing.
            if (activity != null && !activity!!.isFinishing) {
                // The empty hint is shown while the list holds no results.
                view!!.findViewById<TextView>(R.id.emptyView).visibility = if (mAdapter.itemCount == 0) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.heibai_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        view!!.findViewById<TextView>(R.id.navTitle).text = "算黑白"
        view.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.camera)
        view.findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
            EasyImage.openChooserWithGallery(this, "", PICK_IMAGE_KEY)
        }
        view.findViewById<RecyclerView>(R.id.mListView).layoutManager = GridLayoutManager(context, 3)
        view.findViewById<RecyclerView>(R.id.mListView).adapter = mAdapter
        mAdapter.registerAdapterDataObserver(adapterDataObserver)
        // Loads the next page once the list has come to rest on its last item
        view.findViewById<RecyclerView>(R.id.mListView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Filled in by onScrolled and read by onScrollStateChanged, so they reflect the last
            // scroll event.
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // For example, with 30 items and item 29 last visible, 29 + 1 == 30, so coming to
                // rest triggers loadMore.
                if (mLastVisiblePosition + 1 == mTotalItem && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                val layoutManager = recyclerView!!.layoutManager as GridLayoutManager
                mLastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                mTotalItem = recyclerView.layoutManager!!.itemCount
            }
        })
    }

    /**
     * Each time this page is selected, the list is reloaded from page 1.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        loadData()
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity as MainActivity
        // Only the page currently selected in MainActivity reloads on resume, so other pages make
        // no request.
        if (mainActivity.currentSelected == mainActivity.getPosition(this)) {
            loadData()
        }
    }

    /**
     * Unlike loadMore, this skips the hasMore and loading checks, so a reload starts even while
     * another page is loading.
     */
    private fun loadData() {
        currentPage = 1
        innerResume()
    }

    private fun loadMore() {
        // While a page is in flight, a second idle scroll does not request it again.
        if (hasMore && !loading) {
            innerResume()
        }
    }

    private fun innerResume() {
        // The reply is read against the page it asked for: a reload or another page may have
        // changed currentPage before it arrives.
        val page = currentPage
        // singleOrError takes the single reply, and observeOn moves the callback to the main
        // thread before the adapter is touched.
        AppApi.getCalculateRecord(page).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading = true }
            .doAfterTerminate { loading = false }
            .subscribe(BiConsumer<BaseResult<DataInfo<HeiBaiResult>>, Throwable> { result, throwable ->
                if (throwable != null) {
                    throwable.printStackTrace()
                } else {
                    if (result.success()) {
                        val datainfo = result.data
                        if (datainfo != null) {
                            // Page 1 replaces the list rather than appending to it.
                            if (page == 1) {
                                mAdapter.data.clear()
                                mAdapter.notifyDataSetChanged()
                            }
                            mAdapter.data.addAll(datainfo.dataInfo)
                            if (datainfo.pageInfo != null && !datainfo.pageInfo!!.isEmpty()) {
                                // pageCount comes from the first pageInfo entry as a string. For
                                // example, with pageCount "3" and page 1, hasMore becomes true and
                                // the next request asks for page 2. A non-numeric value throws
                                // here.
                                hasMore = Integer.parseInt(datainfo.pageInfo!![0].pageCount!!) > page
                                if (hasMore) {
                                    currentPage = page + 1
                                }
                            } else {
                                // Without page info, no further page is requested.
                                hasMore = false
                            }
                        }
                    }
                    // Runs after every reply without an error, including unsuccessful ones, so the
                    // empty hint is refreshed.
                    mAdapter.notifyDataSetChanged()
                }
            })

    }

    /**
     * Both the crop result and the picker result arrive here; the crop request code is checked
     * first, and EasyImage handles its own codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            cropped?.let { upload(it) }
        }
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int) {
                // Missing or zero-length files are ignored, so no crop starts for them.
                if (imageFile != null && imageFile.exists() && imageFile.length() != 0L) {
                    beginCrop(Uri.fromFile(imageFile))
                }
            }

            override fun onImagePickerError(
                e: Exception?,
                source: EasyImage.ImageSource?,
                type: Int
            ) {
                e?.printStackTrace()
                ToastUtil.show("图片选取失败")
            }
        })
    }
    private fun beginCrop(source: Uri) {
        // Each crop writes the same file under the cache directory, so a new crop overwrites the
        // previous output.
        val cropDir = File(cacheDir, "crop")
        if (!cropDir.exists()) {
            cropDir.mkdirs()
        }
        cropped = File(cropDir, "cropped")
        destination = Uri.fromFile(cropped)
        // The cropped image comes back through onActivityResult with Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().asCircle().start(context, this)
    }
    private fun upload(imgFile: File) {
        // The whole file is read and Base64-encoded on the calling thread before the request is
        // made.
        val imgBase64String: String = Utils.imgBase64(imgFile)
        AppApi.calBlackWhite(imgBase64String).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                cropped?.delete()
                cropped = null
            }
            .subscribe(BiConsumer<BaseResult<DataInfo<HeiBaiResult>>, Throwable> { result, throwable ->
                if (throwable != null) {
                    throwable.printStackTrace()
                } else {
                    ToastUtil.show(result.message)
                    if (result.success()) {
                        val data = result.data
                        if (data != null && data.dataInfo != null) {
                            val bundle = Bundle()
                            // Only the first returned record is passed on, along with the save
                            // operation.
                            bundle.putSerializable(HeiBaiResultFragment.DATA_KEY, data.dataInfo[0])
                            bundle.putString(HeiBaiResultFragment.OP_KEY, HeiBaiResultFragment.OP_SAVE)
                            val intent = Intent(context, AppFragmentActivity::class.java)
                            intent.putExtra(BaseConstant.FRAGMENT_NAME, HeiBaiResultFragment::class.java.name)
                            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                            startActivity(intent)
                        }
                    }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering stops the observer from reaching for a view that no longer exists.
        mAdapter?.unregisterAdapterDataObserver(adapterDataObserver)

    }
    fun onDelete(item: HeiBaiResult) {
        // The record id must be non-null, and it is sent as a one-element list.
        AppApi.DelCalculateRecord(listOf(item.id!!)).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable -> showLoading(false) }
            .subscribe(BiConsumer<BaseResult<Any>, Throwable> { result, throwable ->
                hideLoading()
                // hideLoading runs before this check, so the loading indicator closes on both
                // success and failure.
                if (throwable != null) {
                    throwable.printStackTrace()
                } else {
                    ToastUtil.show(result.message)
                    if (result.success()) {
                        // Reloading from page 1 rebuilds the grid without the deleted record.
                        loadData()
                    }
                }
            })
    }
}
