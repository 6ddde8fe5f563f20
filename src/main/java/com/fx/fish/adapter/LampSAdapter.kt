/*
 * Shows lamp templates in a RecyclerView as square tiles whose content and tap action depend on
 * LampTemplateData.type. Types 1 and 2 are fixed entries with a padded grey drawable and route to
 * the delegate's toCustomTimeSet and toMoreTimeSet. Every other type shows the template's modeName
 * and thumbnail, and a tap passes the item to applyTimeSet. The data list is a public var, and
 * getItemCount follows its size.
 */
package com.fx.fish.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.R
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.utils.picasso.RoundedCornersTransform
import com.squareup.picasso.Picasso

import java.util.ArrayList

class LampSAdapter(val context: Context, val delegate: TimeSetDelegate) : RecyclerView.Adapter<LampSAdapter.ViewHolder>() {

    val picasso: Picasso by lazy { Picasso.with(context) }

    var data = ArrayList<LampTemplateData>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(View.inflate(context, R.layout.tamp_template_cell, null))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = data[position]
        val itemView = holder!!.itemView

        // Four tiles per row, with four padding14 gaps subtracted from the screen width. If
        // padding14 resolves to 42px on a 1080px screen, size is (1080 - 168) / 4 = 228px,
        // truncated to Int.
        val size = ((ScreenInfo.getInstance().screenWidth - (context.resources.getDimension(R.dimen.padding14)) * 4) / 4).toInt()

        val imageParams = itemView.findViewById<View>(R.id.image).layoutParams as LinearLayout.LayoutParams
        imageParams.width = size
        imageParams.height = size
        // Reassigning layoutParams makes the view pick up the new width and height.
        itemView.findViewById<View>(R.id.image).layoutParams = imageParams

        val padding = context.resources.getDimensionPixelOffset(R.dimen.padding20)
        // Padding is reset before the branch because views are recycled. A tile once bound as a
        // fixed entry would otherwise keep that padding when reused for a template.
        itemView.findViewById<View>(R.id.image).setPadding(0, 0, 0, 0)

        // Type 1 is the "custom" entry, type 2 the "more" entry, anything else a template
        when (item.type) {
            1 -> {
                itemView.findViewById<View>(R.id.image).setPadding(padding, padding, padding, padding)
                (itemView.findViewById(R.id.name) as TextView).text = "自定义"

                // Resized to the tile size, with the drawable sitting inside the padding set just
                // above.
                picasso.load(R.drawable.grey_custom)
                        .resize(size, size)
                        .into(itemView.findViewById(R.id.image) as ImageView)

                itemView.setOnClickListener {
                    delegate.toCustomTimeSet()
                }
            }

            2 -> {
                itemView.findViewById<View>(R.id.image).setPadding(padding, padding, padding, padding)
                (itemView.findViewById(R.id.name) as TextView).text = "更多"

                picasso.load(R.drawable.grey_more)
                        .resize(size, size)
                        .into(itemView.findViewById(R.id.image) as ImageView)

                itemView.setOnClickListener {
                    delegate.toMoreTimeSet()
                }
            }

            else -> {
                (itemView.findViewById(R.id.name) as TextView).text = item.modeName

                // The placeholder fills the tile while the thumbnail loads; centerCrop fills the
                // square, and the 15f transform rounds its corners.
                picasso.load(item.thumbnails)
                        .resize(size, size)
                        .placeholder(R.color.appGray)
                        .centerCrop()
                        .transform(RoundedCornersTransform(15f))
                        .into(itemView.findViewById(R.id.image) as ImageView)

                // Each bind replaces the click listener, so a recycled tile always acts on the
                // item currently bound.
                itemView.setOnClickListener {
                    delegate.applyTimeSet(item)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
