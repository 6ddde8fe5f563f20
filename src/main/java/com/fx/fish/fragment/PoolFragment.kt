/*
 * Shows nearby pools as round photo markers on a map and centres the map on the device location
 * the first time a location fix is available. The fragment forwards its lifecycle calls to the
 * MapView in its layout. The map is created in onViewCreated, and the same view is later resumed,
 * paused, saved and destroyed. Each time this page is selected, or resumes while it is the
 * selected tab, innerResume resumes the map and requests the nearby list. drawMark then replaces
 * every marker with one per pool. needMove is the only mutable state shared between these calls.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.entity.OtherePool
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.MapUtil
import com.fx.fish.utils.picasso.CircleImageTransformation
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

class PoolFragment : BaseFragment() {
    /**
     * Stays true until the camera has been moved once to a non-zero location, so later resumes do
     * not move the camera again.
     */
    private var needMove = true
    private val picasso by lazy {
        Picasso.with(context)
    }
    /**
     * Edge length in pixels for the square resize of marker photos, converted from 30 dp once when
     * the fragment is constructed.
     */
    val imgSize = DensityUtil.dip2px(30F)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.pool_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        getView()!!.findViewById<MapView>(R.id.map)?.onCreate(savedInstanceState)
        getView()!!.findViewById<TextView>(R.id.navTitle).text = "水坑"
        getView()!!.findViewById<ImageView>(R.id.navLeftIcon).visibility = View.GONE
        getView()!!.findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.warning)
        getView()!!.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener { onWarningClick() }
        // The listener returns true for every marker, so each marker click counts as handled by
        // this listener.
        if (getView()!!.findViewById<MapView>(R.id.map)?.map != null) {
            getView()!!.findViewById<MapView>(R.id.map)
                    .map
                    .setOnMarkerClickListener(AMap.OnMarkerClickListener { true })
        }
    }

    private fun onWarningClick() {
        // The help screen is opened with a null Bundle as its arguments extra.
        val bundle: Bundle? = null
        startActivity(Intent(context, AppFragmentActivity::class.java).also {
            it.putExtra(BaseConstant.FRAGMENT_NAME, HelpFragment::class.java.name)
            it.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        })
    }

    /**
     * The pager calls this when it selects this page, so a tab that was skipped in onResume still
     * resumes the map and reloads its markers.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        innerResume()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // A far tab's page keeps no view, and has no map state to save.
        view?.findViewById<MapView>(R.id.map)?.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity
        // Pages kept alive off screen fail this check, so they neither resume the map nor fetch
        // data until onPageSelected runs.
        if (activity.currentSelected == activity.getPosition(this)) {
            innerResume()
        }
    }

    private fun innerResume() {
        view!!.findViewById<MapView>(R.id.map)?.onResume()
        val latitude = App.locationManager.latitude
        val longitude = App.locationManager.longitude
        // A zero latitude or longitude counts as having no fix: a toast is shown and the camera
        // stays put, but the nearby request below still runs.
        if (latitude == 0.0 || longitude == 0.0) {
            ToastUtil.show("定位失败")
        } else {
            // Only move the camera to the current location the first time
            if (view!!.findViewById<MapView>(R.id.map) != null && needMove) {
                needMove = false
                val map = view!!.findViewById<MapView>(R.id.map)
                MapUtil.moveAndZoomTo(map, LatLng(latitude, longitude), 14.5F)
            }
        }
        // singleOrError fails if the source emits no item or more than one, and that failure lands
        // in error.
        AppApi.GetNearByUser()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { result: BaseResult<DataInfo<OtherePool>>?, error: Throwable? ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // result is non-null whenever error is null, since BiConsumer receives exactly
                        // one of the two.
                        if (result!!.success()) {
                            // A null data or a null list leaves the current markers alone, while
                            // an empty list still reaches drawMark and clears the map.
                            result.data?.dataInfo?.apply {
                                drawMark(this)
                            }
                        }
                    }
                })
    }

    private fun drawMark(poolList: List<OtherePool>) {
        // Earlier markers are removed first, so repeated resumes do not stack duplicate markers
        // for the same pools.
        view!!.findViewById<MapView>(R.id.map)?.map?.clear(true)
        poolList.forEach { pool ->
            picasso.load(pool.photoUrl).fetch(object : Callback.EmptyCallback() {
                override fun onSuccess() {
                    // Skips icon loading once the hosting activity is gone; a bitmap that arrives
                    // after the view is gone adds no marker.
                    if (activity != null && !activity.isFinishing) {
                        // Picasso's blocking get() may not run on the main thread, so the resize
                        // and circle crop run on a new thread and only addMarker returns to the
                        // main thread.
                        Single.just(pool.photoUrl).subscribeOn(Schedulers.newThread()).map {
                            picasso
                                    .load(it)
                                    .resize(imgSize, imgSize)
                                    .transform(CircleImageTransformation())
                                    .get()
                        }.observeOn(AndroidSchedulers.mainThread()).subscribe { bitmap ->
                            val marker = view?.findViewById<MapView>(R.id.map)?.map?.addMarker(
                                    MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                            .position(LatLng(pool.latitude!!, pool.longitude!!))
                            )
                            // Each marker keeps its pool as its attached object.
                            marker?.`object` = pool
                        }
                    }
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // The map is paused whenever the fragment pauses, even if it was never resumed because
        // another tab was selected.
        view!!.findViewById<MapView>(R.id.map)?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is released with the view it was created in, while the view is still there.
        view?.findViewById<MapView>(R.id.map)?.onDestroy()
    }
}
