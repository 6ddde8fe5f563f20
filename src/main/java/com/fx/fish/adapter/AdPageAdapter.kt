/*
 * Shows advertisement images in a page-indicator gallery and turns a tap on one into an in-app web
 * page. newView supplies a bare ImageView, and bindView loads the AdInfo image URL into it with
 * Picasso and attaches a click handler. openUrl starts AppFragmentActivity, passing the web view
 * fragment's name and a bundle holding the URL.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.widget.gallery.BasePageIndicatorAdapter
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.AdInfo
import com.squareup.picasso.Picasso

class AdPageAdapter(context:Context) : BasePageIndicatorAdapter<AdInfo>(context){
    var context:Context = context

    override fun newView(context: Context?, data: AdInfo?, parent: ViewGroup?): View {
        return ImageView(context)
    }

    override fun bindView(view: View?, position: Int, data: AdInfo?) {
        val picasso = Picasso.with(context)
        // data must not be null here; fit() scales the image to the ImageView's measured size.
        val creator = picasso.load(data!!.iMGURL)
                .fit()
        creator.into(view as ImageView)

        view.setOnClickListener{
            run {
                // Only ads whose link type is "1" open a page; a tap on any other type does
                // nothing.
                if (TextUtils.equals("1", data.lINKTYPE)) {
                    var linkurl = data.lINKURL
                    if (linkurl != null && !TextUtils.isEmpty(linkurl)) {
                        if (!linkurl.contains("http")) {
                            linkurl = "http://" + linkurl;
                        }
                        openUrl(linkurl);
                    }
                }
            }
        }
    }

    private fun openUrl(url:String){
        val args = Bundle()
        args.putString("url", url)

        val detailIntent = Intent().apply {
            // Both setClass and startActivity use the context as an Activity, so the adapter must
            // be built with an Activity; any other Context makes this cast throw.
            setClass(context as Activity, AppFragmentActivity::class.java)
            putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
        }
        (context as Activity).startActivity(detailIntent)
    }

    /**
     * 获取默认的浏览器
     */
    private fun defaultBrowser():ComponentName?{
        var result:ComponentName? = null;
        val pm = context.packageManager;
        val filters = arrayListOf<IntentFilter>();
        val components = arrayListOf<ComponentName>();
        pm.getPreferredActivities(filters, components,null);
        // filters and components are filled in parallel, so index i in one matches index i in the
        // other.
        for (i in 0..filters.size-1){
            val filter = filters.get(i);
            // A component counts only if its preferred filter has VIEW, BROWSABLE and DEFAULT and
            // lists both http and https; the first such match is returned, and null comes back
            // when none match.
            if (filter.hasAction(Intent.ACTION_VIEW)&&
                filter.hasCategory(Intent.CATEGORY_BROWSABLE) &&
                filter.hasCategory(Intent.CATEGORY_DEFAULT) &&
                filter.hasDataScheme("http") &&
                filter.hasDataScheme("https")){
                result = components.get(i);
                break;
            }
        }
        return result;
    }
}
