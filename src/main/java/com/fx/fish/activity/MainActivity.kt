/*
 * Builds the tab pager. FragmentPagerAdapter creates each page by instantiating the class at that
 * index of tabs. MainBottomTabLayout gets the titles and icon names in the same order. When a page
 * is selected, the index is stored in currentSelected and every attached BaseFragment whose class
 * sits at that index is told.
 */
package com.fx.fish.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.baselibrary.widget.tabLayout.PageConfig
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.fragment.BookHomeFragment
import com.fx.fish.fragment.DeviceHomeFragment
import com.fx.fish.fragment.HeiBaiHomeFragment
import com.fx.fish.fragment.PoolFragment
import com.fx.fish.fragment.RepairFragment
import com.fx.fish.fragment.UserCenterFragment

/**
 * The tab screen: one page for each tab, and the selected page told when it is shown.
 */
class MainActivity : BaseActivity() {

    /**
     * The order here is the tab order. The six titles and six icon names in setup must match index
     * for index.
     */
    private val tabs = listOf(DeviceHomeFragment::class.java, BookHomeFragment::class.java, HeiBaiHomeFragment::class.java,
        PoolFragment::class.java, RepairFragment::class.java, UserCenterFragment::class.java)

    /**
     * Starts at 0 and changes only in the page listener.
     */
    var currentSelected = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        App.locationManager.startLocation()
        val pager = findViewById<ViewPager>(R.id.mainPager)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Each tab class needs a public no-argument constructor. The adapter calls getItem
            // only for pages not already in the fragment manager.
            override fun getItem(position: Int): Fragment = tabs[position].newInstance()
            override fun getCount(): Int = tabs.size
        }
        val tabLayout = findViewById<MainBottomTabLayout>(R.id.mainTab)
        tabLayout.setup(pager, PageConfig(listOf("我的硬件", "养鱼须知", "算黑白", "水坑", "保修卡", "个人中心"),
            listOf("tab_device", "tab_book", "tab_heibai", "tab_pool", "tab_repair", "tab_user")))
        tabLayout.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentSelected = position
                // The manager may hold other fragments too, so they are matched by class. orEmpty
                // covers a null list.
                supportFragmentManager.fragments.orEmpty()
                    .filter { it is BaseFragment && getPosition(it) == position }
                    .forEach { (it as BaseFragment).onPageSelected(position) }
            }
        })
    }

    /**
     * Matches the exact class, so a subclass or a fragment not in tabs gets -1.
     */
    fun getPosition(fragment: Fragment): Int = tabs.indexOfFirst { it == fragment.javaClass }
}
