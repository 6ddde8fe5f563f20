/*
 * Shows a single image that Picasso loads from the URL given in the arguments, and switches the
 * host to full-screen mode on attach. A loading indicator is shown before the request and hidden
 * in both the success and the error callback, so it does not outlive the load. On error, a
 * placeholder image replaces the picture.
 */
package com.fx.fish.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ImageViewFragment : BaseFragment() {
    /**
     * Read lazily on the first load. The arguments must be present, or the non-null assertion
     * throws.
     */
    private val url by lazy {
        arguments!!.getString("url")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.image_view_layout, container, false)
    }


    /**
     * A single Picasso instance, obtained on first use from the fragment's context.
     */
    val picasso: Picasso by lazy { Picasso.with(context) }
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        showLoading()
        picasso.load(url)
                .into(getView()!!.findViewById<ImageView>(R.id.image), object : Callback {
                    override fun onSuccess() {
                        hideLoading()
                    }

                    override fun onError() {
                        // On failure a placeholder drawable is shown centred, not stretched, in
                        // place of the image; once the screen is left there is no view to show it.
                        getView()?.findViewById<ImageView>(R.id.image)?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        getView()?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.piture)
                        hideLoading()
                    }


                })
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Full-screen mode is requested only when the host is an AppFragmentActivity; other hosts
        // are left unchanged.
        if (context is AppFragmentActivity) {
            context.setFullScreenMode(true)
        }
    }
}
