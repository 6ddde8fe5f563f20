/*
 * Builds the device home tab: a nav bar whose three icons each open a separate screen in
 * AppFragmentActivity, an auto-scrolling ad gallery with a page indicator, and a four-column grid
 * of the user's devices inside a pull-to-refresh frame. Loading is done by innerResume, reached
 * either through the refresh frame's onRefreshBegin or directly from onPageSelected. onResume
 * triggers that refresh only when MainActivity reports this fragment as its selected page. The ad
 * and device requests are independent; only the device request ends the refresh animation.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.graphics.Color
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
import com.fx.baselibrary.util.ScreenInfo
import com.fx.baselibrary.widget.gallery.AutoScrollViewPager
import com.fx.baselibrary.widget.gallery.CirclePageIndicator
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.adapter.AdPageAdapter
import com.fx.fish.adapter.DeviceHomeAdapter
import com.fx.fish.entity.AdInfo
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class DeviceHomeFragment : BaseFragment() {
    /**
     * Created lazily on first use, and context!! must be non-null then, so it may only be touched
     * while the fragment is attached.
     */
    private val mAdapter: DeviceHomeAdapter by lazy {
        DeviceHomeAdapter(context!!)
    }

    private val galleryAdapter: AdPageAdapter by lazy {
        AdPageAdapter(context!!)
    }

    companion object {
        val DEVICE_DATA_KEY = "device_key"
        val DEVICE_NAME_KEY = "device_name"
        val DEVICE_USER_ID_KEY = "device_user_id_key"
        val DEVICE_CONFIG_DATA_KEY = "device_config_data_key"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.my_device_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.navTitle).setText("我的硬件")
        view.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.mail)
        view.findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.add_device)
        view.findViewById<ImageView>(R.id.navRightLeftIcon).setImageResource(R.drawable.fenzu)
        view.findViewById<ImageView>(R.id.navRightLeftIcon).visibility = View.VISIBLE
        // Each nav handler passes the target fragment's class name under FRAGMENT_NAME and a null
        // bundle; the `null as Bundle?` cast is what picks the Bundle overload of putExtra, since
        // a bare null is ambiguous.
        view.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {
            var intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, AddDeviceFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            startActivity(intent)
        }
        view.findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
            var intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            startActivity(intent)
        }
        view.findViewById<ImageView>(R.id.navRightLeftIcon).setOnClickListener {
            var intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceGroupFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            startActivity(intent)
        }
        view.findViewById<AutoScrollViewPager>(R.id.gallery).adapter = galleryAdapter
        view.findViewById<RecyclerView>(R.id.mListView).run {
            // The device grid has four columns.
            layoutManager = GridLayoutManager(this@DeviceHomeFragment.context, 4)
            adapter = mAdapter
        }
        view.findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).let {
            it.setKeepHeaderWhenRefresh(true)
            it.setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Pulling down is allowed only when the device RecyclerView can't scroll
                    // further up, so a pull from the middle of the list scrolls it instead of
                    // refreshing.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, requireView().findViewById<RecyclerView>(R.id.mListView), header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    innerResume()
                }
            })
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Reloads directly, without the pull-to-refresh header animation.
        innerResume()
    }

    /**
     * Reached only after a non-empty ad list was given to the gallery adapter, so reallyCount is
     * expected to be positive for the modulo below.
     */
    private fun updateIndicator() {
        val reallyCount = galleryAdapter.getReallyCount()
        var color: Int = resources.getColor(R.color.appColor)
        requireView().findViewById<CirclePageIndicator>(R.id.galleryIndicator).run {
            visibility = View.VISIBLE
            setViewPager(requireView().findViewById<AutoScrollViewPager>(R.id.gallery))
            setRealCount(reallyCount)
            setSnap(true)
            setCentered(false)
            setRighted(true)
            // The dot radius is four density-scaled units.
            radius = 4 * ScreenInfo.getInstance().screenDensity
            pageColor = Color.WHITE
            fillColor = color
            strokeColor = color
            strokeWidth = 0f
        }

        // start near the middle of the looping range, on the first real item
        requireView().findViewById<AutoScrollViewPager>(R.id.gallery).setCurrentItem(250 - 250 % reallyCount, false)
    }

    override fun onResume() {
        super.onResume()
        val currentSelected = (activity as MainActivity).currentSelected
        var index = (activity as MainActivity).getPosition(this)
        // Refreshing only for the selected page keeps hidden tabs from loading on every resume.
        if (currentSelected == index) {
            // autoRefresh shows the header and calls onRefreshBegin, which runs innerResume.
            requireView().findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).autoRefresh()
        }
    }

    private fun innerResume() {
        // The BiConsumer gets either a result or an error; the guard drops results that arrive
        // after the activity is finishing or the view is gone.
        AppApi.homeAd().singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(BiConsumer<BaseResult<DataInfo<AdInfo>>, Throwable>{
            result, error ->
            if (activity == null || activity!!.isFinishing || view == null) return@BiConsumer
            if (error != null) {
                error.printStackTrace()
            } else if (result.success()) {
                var dataInfo = result.data?.dataInfo
                // An empty or missing ad list leaves the gallery and indicator as they were.
                if (dataInfo != null && dataInfo.isNotEmpty()) {
                    galleryAdapter.updateData(ArrayList(dataInfo))
                    updateIndicator()
                }
            }
        })

        // doAfterTerminate ends the refresh spinner after success or failure, but only while a
        // view still exists.
        AppApi.GetUserEquipment().singleOrError().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            if (activity != null && !activity!!.isFinishing && view != null){
                requireView().findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).refreshComplete()
            }
        }.subscribe(BiConsumer<BaseResult<DataInfo<DeviceInfo>>, Throwable>{
            result, error ->
            if (error != null) {
                error.printStackTrace()
            } else {
                if (activity == null || activity!!.isFinishing) return@BiConsumer
                // The list is cleared before checking success, so an unsuccessful result leaves
                // the grid empty; a network error leaves it unchanged.
                mAdapter.data.clear()
                if (result.success()) {
                    result.data?.run {
                        if (dataInfo != null) {
                            mAdapter.data.addAll(dataInfo)
                        }
                    }
                }
                mAdapter.notifyDataSetChanged()
            }
        })
    }
}
