/*
 * Shows HeiBaiResult records in a RecyclerView as square thumbnails, three per row, each labelled
 * with its whiteRate. The owning HeiBaiHomeFragment fills the public data list, and getItemCount
 * follows its size. Binding sizes each cell, loads its image through one lazily created Picasso
 * instance and sets up two gestures. A tap opens HeiBaiResultFragment inside AppFragmentActivity
 * to show that record. A long press asks for confirmation and then hands the item back to the
 * fragment's onDelete.
 */
package com.fx.fish.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.fragment.HeiBaiHomeFragment
import com.fx.fish.fragment.HeiBaiResultFragment
import com.fx.fish.utils.Utils
import com.squareup.picasso.Picasso

import java.util.ArrayList

class HeiBaiHomeAdapter(val context: Context, val delegate: HeiBaiHomeFragment) : RecyclerView.Adapter<HeiBaiHomeAdapter.HeiBaiHomeHolder>() {
    val data = ArrayList<HeiBaiResult>()

    /**
     * Padding in pixels, used both in the imgSize math and as each cell's top margin; with a
     * 1080px screen and 30px padding, imgSize is (1080 - 120) / 3 = 320px.
     */
    private val padding = DensityUtil.dip2px(10f)


    // Three images per row with padding on both sides and between them
    private val imgSize: Double by lazy { (ScreenInfo.getInstance().screenWidth - padding * 4) / 3.0 }

    private val picasso: Picasso by lazy {
        Picasso.with(context)
    }

    class HeiBaiHomeHolder(view: View) : RecyclerView.ViewHolder(view)


    override fun onBindViewHolder(holder: HeiBaiHomeHolder, position: Int) {
        val imageView = holder.itemView.findViewById(R.id.imageView) as ImageView
        val item = data[position]

        /**
         * The cast requires the image's parent in hei_bai_home_cell to be a RelativeLayout. Width
         * and height are both truncated from imgSize, so the cell is square.
         */
        val imgLp = imageView.layoutParams as RelativeLayout.LayoutParams
        imgLp.width = imgSize.toInt()
        imgLp.height = imgSize.toInt()
        imgLp.setMargins(0, padding, 0, 0)

        /**
         * The image is resized to the cell's own size, so the decoded bitmap is no larger than the
         * view, and centerInside keeps the whole image visible.
         */
        picasso
                .load(item.originalImageUrl)
                .resize(imgSize.toInt(), imgSize.toInt())
                .centerInside()
                .into(imageView)

        val whiteRateView = holder.itemView.findViewById(R.id.whiteRateView) as TextView
        whiteRateView.text = "白：${item.whiteRate}"

        holder.itemView.setOnClickListener {
            // The context must be a BaseActivity, otherwise this cast throws when the cell is
            // tapped.
            val baseActivity = context as BaseActivity
            val bundle = Bundle().apply {
                putString(HeiBaiResultFragment.OP_KEY, HeiBaiResultFragment.OP_SHOW)
                putString(HeiBaiResultFragment.RECORD_KEY, item.id)
            }


            // The fragment class name and its argument bundle travel as extras; the bundle carries
            // OP_SHOW and the record id.
            baseActivity.startActivity(Intent(baseActivity, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, HeiBaiResultFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            })
        }


        /**
         * Deletion runs only if the alert is confirmed, and returning true consumes the long press
         * so the tap handler does not also fire.
         */
        holder.itemView.setOnLongClickListener {
            Utils.showAlert(context, "此结果将被删除", {
                delegate.onDelete(item)
            })
            true
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Inflated without a parent, so sizing is applied in onBindViewHolder rather than taken from
     * RecyclerView layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HeiBaiHomeHolder {
        val view = View.inflate(context, R.layout.hei_bai_home_cell, null)

        return HeiBaiHomeHolder(view)
    }
}
