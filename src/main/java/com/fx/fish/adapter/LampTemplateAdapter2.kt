/*
 * Fills a RecyclerView grid of LampViewTemplate tiles, each a quarter of the screen width and
 * square, and sends taps to a FunctionDelegate. The type field picks the tile: 1 shows a fixed
 * custom tile that calls toCustomNow, 2 a fixed more tile that calls toMoreNow, and any other
 * value shows the template's title and thumbnail and calls applyNow with that item. The public
 * data list is read directly, and changes to it are not announced by this adapter.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.R
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.utils.picasso.RoundedCornersTransform
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.tamp_template_cell.view.*

class LampTemplateAdapter2(val context: Context, private val delegate: FunctionDelegate) : RecyclerView.Adapter<LampTemplateAdapter2.ViewHolder>() {

    val picasso: Picasso by lazy {
        Picasso.with(context)
    }
    // The cast runs at construction, so a context that is not an Activity throws
    // ClassCastException there.
    val activity = context as Activity
    var data = ArrayList<LampViewTemplate>()
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(View.inflate(context, R.layout.tamp_template_cell, null))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = data[position]
        val itemView = holder!!.itemView
        val p14 = context.resources.getDimension(R.dimen.padding14)
        // With a 1080 px screen and padding14 of 42 px, (1080 - 168) / 4 = 228 px, which is used
        // as both the tile's width and height and as Picasso's resize target.
        val width = (((ScreenInfo.getInstance().screenWidth - 4 * p14) / 4).toInt())
        itemView.image.layoutParams = (itemView.image.layoutParams as LinearLayout.LayoutParams).apply {
            this.width = width
            this.height = this.width
        }

        val padding = context.resources.getDimensionPixelOffset(R.dimen.padding20)
        // Padding is cleared first because holders are recycled, so a view that last showed type 1
        // or 2 would otherwise keep its inset when rebound as a template.
        itemView.image.setPadding(0, 0, 0, 0)

        when(item.type){
            1 ->{
                itemView.image.setPadding(padding, padding, padding, padding)
                itemView.name.text="自定义"
                picasso.load(R.drawable.grey_custom).resize(width,width).into(itemView.image)
                itemView.setOnClickListener {
                    //跳自定义
                    delegate.toCustomNow()
                }
            }
            2 ->{
                itemView.image.setPadding(padding, padding, padding, padding)
                itemView.name.text="更多"
                picasso.load(R.drawable.grey_more).resize(width,width).into(itemView.image)
                itemView.setOnClickListener {
                    //跳出更多
                    delegate.toMoreNow()
                }
            }
            else->{
                itemView.name.text = item.TITLE
                // centerCrop fills the square tile after the resize, and the placeholder shows
                // until the thumbnail loads.
                picasso.load(item.THUMBNAIL).resize(width, width).centerCrop().placeholder(R.drawable.piture).transform(RoundedCornersTransform(15f)).into(itemView.image)
                itemView.setOnClickListener {
                    delegate.applyNow(item)
                }

            }
        }


    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
