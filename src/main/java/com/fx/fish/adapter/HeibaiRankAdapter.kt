/*
 * Fills one list row per ranked HeiBaiResult with a text line made of the rank number, nickname,
 * white rate and black rate. The row also shows the new image with rounded corners.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.picasso.RoundedCornersTransform
import com.squareup.picasso.Picasso

class HeibaiRankAdapter(context: Context) : ArraysAdapter<HeiBaiResult>(context) {

    val picasso: Picasso by lazy { Picasso.with(context) }

    override fun bindView(view: View, position: Int, data: HeiBaiResult) {
        val item = getItem(position)
        (view.findViewById(R.id.infoView) as TextView).text = "  ${item.rankNum}  ${item.nickname} 白${item.whiteRate} 黑${item.blackRate}"

        // Only http or https URLs start a load; for any other value this bind starts no image
        // request for the row.
        if (URLUtil.isNetworkUrl(item.newImageUrl)) {
            picasso.load(item.newImageUrl)
                    .fit()
                    .transform(RoundedCornersTransform())
                    .into(view.findViewById(R.id.newImg) as ImageView)
        }

    }

    /**
     * Inflated with a null parent from heibai_rank_cell_layout.
     */
    override fun newView(position: Int, data: HeiBaiResult?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.heibai_rank_cell_layout, null)
    }
}
