/*
 * Shows a list of DeviceInfo entries in a RecyclerView and opens a detail screen when a row is
 * tapped. Callers fill the public data list directly, and nothing here notifies the RecyclerView,
 * so whoever changes data must do that. Each bind sets the row's image, name, code and
 * temperature, and replaces the click listener so it points at the current item. A tap passes the
 * item to toConfig, which picks a fragment class by equipmentTypeId and starts AppFragmentActivity
 * with that class name and the serialized device.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceHomeFragment
import com.fx.fish.fragment.DevicesListFragment
import com.fx.fish.fragment.HeaterFragment
import com.fx.fish.fragment.LampFragment
import com.fx.fish.fragment.PumpFragment
import com.squareup.picasso.Picasso

class DeviceHomeAdapter(val context: Context) : RecyclerView.Adapter<DeviceHomeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * Created on first use from the adapter's context, then reused for every row's image load or
     * cancel.
     */
    val picasso: Picasso by lazy { Picasso.with(context) }

    /**
     * Backing list read by position in onBindViewHolder; its size is the item count.
     */
    val data = ArrayList<DeviceInfo>()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DeviceHomeAdapter.ViewHolder {
        // Inflated with no parent, so the root layout params in the cell layout are not resolved
        // against the RecyclerView.
        val itemView = View.inflate(context, R.layout.device_home_cell, null)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DeviceHomeAdapter.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = data[position]
        // Only http and https URLs are loaded; any other value, including null or empty, takes the
        // clearing branch.
        if (URLUtil.isNetworkUrl(item.imageUrl)) {
            picasso.load(item.imageUrl)
                    .into(itemView.findViewById<ImageView>(R.id.imageView))
        } else {
            // A recycled holder may still have a load running for its previous item, so it is
            // cancelled first or it could later overwrite the cleared image.
            picasso.cancelRequest(itemView.findViewById<ImageView>(R.id.imageView))
            itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        itemView.findViewById<TextView>(R.id.titleView).text = item.name
        itemView.findViewById<TextView>(R.id.idView).text = "(${item.code})"
        // Cleared on every bind so a recycled row does not keep the previous item's temperature;
        // only type "1" shows lastTemp.
        itemView.findViewById<TextView>(R.id.temp).text = ""
        if (item.equipmentTypeId == "1") {
            itemView.findViewById<TextView>(R.id.temp).text = item.lastTemp
        }

        // Set again on each bind so the lambda holds this position's item, not the one the holder
        // showed before.
        itemView.setOnClickListener {
            toConfig(item)
        }
    }

    /**
     * The adapter must be built with an Activity context, since the cast fails for any other
     * Context.
     */
    private fun toConfig(item: DeviceInfo) {
        val activity = context as Activity
        val bundle = Bundle()
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, item)
        // Type "0" opens DevicesListFragment, "1" HeaterFragment, "2" PumpFragment and "3"
        // LampFragment; any other value does nothing.
        when (item.equipmentTypeId) {
            "0" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DevicesListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }

            "1" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, HeaterFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }
            "2" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, PumpFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }
            "3" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, LampFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }

        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
