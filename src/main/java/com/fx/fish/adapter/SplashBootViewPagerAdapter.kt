package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.fx.baselibrary.BaseApplication
import com.fx.baselibrary.widget.gallery.BasePageAdapter
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.LoginActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.ext.Ext

class SplashBootViewPagerAdapter(
        private val mContext: Context
) : BasePageAdapter<Int>(mContext){

    override fun newView(context: Context, data: Int?, parent: ViewGroup): View {
        return View.inflate(context, R.layout.splash_boot_cell_layout ,null)
    }

    override fun bindView(view: View, position: Int, data: Int?) {
        val contentImageView = view.findViewById<ImageView>(hlw.zhiyuyun.com.R.id.content)
        // For data 2 the name is "splash_boot_page_2". getIdentifier returns 0 when no drawable
        // has that name.
        val contentResId = getDrawableId(mContext , "splash_boot_page_${data!!}")
        contentImageView.setImageResource(contentResId)

        // count-1 is the last index, so with three pages only position 2 gets the handler.
        if(position == count-1){
            contentImageView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // The cast means the adapter must be built with an Activity context.
                    val activity = mContext as Activity
                    Ext.apply {
                        val hasLogin = App.loginManager.hasLogin()
                        if (!hasLogin)
                            activity.startActivity(Intent(activity, LoginActivity::class.java))//登录页
                        if (hasLogin)
                            activity.startActivity(Intent(activity, MainActivity::class.java))//主页

                        // The intro activity finishes after either start, so it is left in both
                        // cases.
                        activity.finish()
                    }
                }
            })
        }else{
            // If a view bound earlier as the last page is reused, clearing the listener stops it
            // from keeping that handler.
            contentImageView.setOnClickListener(null)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The title is the page's Int as text, for example "2".
        return getData(position).toString()
    }

    class BootPageTransformer : ViewPager.PageTransformer {
        /**
         * position is the page's offset from the centred page. From -1 to 0 the page stays opaque,
         * and from 0 to 1 it fades, so 0.25 gives alpha 0.75.
         */
        override fun transformPage(view: View, position: Float) {
            if(position < -1) {
                view.alpha = 0f
            } else if( position <= 0) {
                view.alpha = 1f
            } else if(position <= 1) {
                view.alpha = (1 - position)
            } else {
                view.alpha = 1f
            }
        }
    }

    companion object {
        fun getDrawableId(context: Context, resName : String): Int {
            return context.resources.getIdentifier(resName, "drawable", context.packageName)
        }

        fun getDrawableUri(resId : Int) : Uri{
            return Uri.parse(String.format("res://%s/%d",BaseApplication.instance.packageName, resId))
        }
    }
}
