/*
 * Shows a four-column grid of lamp time templates fetched once from AppApi, and hands the template
 * the user picks back to the calling activity. onViewCreated sets the title, builds the grid and
 * its adapter, and then loads data only when the equipment-id argument is present; otherwise it
 * closes the activity. loadData fills the adapter on the main thread, and the adapter calls back
 * through TimeSetDelegate so that applyTimeSet can return the chosen item.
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
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.adapter.LampSAdapter
import com.fx.fish.adapter.TimeSetDelegate
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer


class LampTemplateFragment : BaseFragment(), TimeSetDelegate {

    /**
     * Read lazily from the fragment arguments on first use in onViewCreated; it is null when there
     * are no arguments or the key is absent.
     */
    private val userEquipmentId by lazy {
        arguments?.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY)
    }

    private var mAdapter: LampSAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.lamp_template_layout, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title lives in the host activity's layout, so that activity must contain a navTitle
        // view.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "模式设置"

        mAdapter = LampSAdapter(context, this)
        val gridLayoutManager = GridLayoutManager(context, 4)
        this.view.findViewById<RecyclerView>(R.id.mListView)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {

                // Each item gets half of padding14 on both sides, so neighbouring items end up a
                // full padding14 apart. Only rows after the first get a 5 px top gap: position 3
                // gives row 0 and no gap, while position 5 gives row 1.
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

        // isNullOrEmpty treats a missing argument and an empty string alike, and both close the
        // screen before any request is made.
        if (userEquipmentId.isNullOrEmpty()) {
            activity.finish()
            ToastUtil.show("参数错误")
        } else {
            loadData()
        }


    }

    private fun loadData() {
        // singleOrError turns the stream into a Single, which errors if the stream completes
        // without an item or emits more than one.
        AppApi.getTimeConfigModel().singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe(BiConsumer { result: BaseResult<DataInfo<LampTemplateData>>?, error: Throwable? ->
                if (error != null) {
                    // A failed request is only logged, so the grid keeps whatever it showed
                    // before.
                    error.printStackTrace()
                }
                else {
                    // The callback can arrive after the screen has closed, so the adapter is
                    // touched only while the activity is alive.
                    if (activity != null && !activity.isFinishing && result?.data != null) {
                        // Clearing before adding replaces the list instead of appending to it, so
                        // a repeated load never shows duplicates.
                        mAdapter!!.data.clear()
                        mAdapter!!.data.addAll(result.data!!.dataInfo)
                        mAdapter!!.notifyDataSetChanged()
                    }
                }
            })
    }

    override fun toCustomTimeSet() {

    }

    override fun toMoreTimeSet() {

    }

    /**
     * The chosen item travels under the "data" extra with RESULT_OK, and finishing the activity
     * delivers it to the caller.
     */
    override fun applyTimeSet(item: LampTemplateData) {
        val intent = Intent()
        intent.putExtra("data", item)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
