/*
 * Draws a bottom tab bar that follows a ViewPager and has one equal-width tab per adapter page.
 * setup rebuilds the tabs, with a title, name-based icons and a hidden point view for each, and
 * installs a page listener on the pager. During a swipe that listener stores the page position and
 * offset and invalidates. onDraw then blends the icons and text colors of the current tab and the
 * next one, and onPageSelected snaps every tab to its final state. Tab clicks jump the pager
 * without animation, and a caller-supplied page listener receives each pager event after the
 * internal handling.
 */
package com.fx.baselibrary.widget.tabLayout

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.fx.baselibrary.R

class MainBottomTabLayout : LinearLayout {

    private var mViewPager: ViewPager? = null
    private var mViewPagerPageChangeListener: ViewPager.OnPageChangeListener? = null
    var onTabClickListener: OnTabClickListener? = null

    private var mColorEvaluator: ArgbEvaluator? = null
    internal var mTextSelectedColor: Int = 0
    internal var mTextNormalColor: Int = 0
    /**
     * Written only by onViewPagerPageChanged and read by onDraw, these hold the pager's left-hand
     * page and how far the swipe has gone toward the next page.
     */
    private var mSelectedPosition: Int = 0
    private var mSelectionOffset: Float = 0f
    private var mLastPosition: Int = 0

    private var mPointImage = arrayOfNulls<View>(0) // 小红点
    private var mIconLayouts = arrayOfNulls<View>(0) // 每个菜单布局（小红点+菜单图片+菜单文字）

    /**
     * Suffixes added to each PageConfig icon name to build drawable names, so the icon name "home"
     * looks up "home_normal" and "home_selected".
     */
    private val NORMAL = "_normal"
    private val SELECTED = "_selected"

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        gravity = Gravity.CENTER_VERTICAL
        // LinearLayout skips onDraw by default when it has no background, and the swipe blending
        // in onDraw would never run without this.
        setWillNotDraw(false)
        mColorEvaluator = ArgbEvaluator()
        mTextNormalColor = resources.getColor(R.color.main_bottom_tab_textcolor_normal)
        mTextSelectedColor = resources.getColor(R.color.main_bottom_tab_textcolor_selected)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Blending happens only mid-swipe and only when a next tab exists. The casts below need
        // each tab to be a LinearLayout whose child 0 is a RelativeLayout holding the icon and
        // whose child 1 is the title, and they throw otherwise.
        if (childCount > 0 && mSelectionOffset > 0 && mSelectedPosition < childCount - 1) {
            //Get two Tab layout
            val selectedTab = getChildAt(mSelectedPosition) as LinearLayout
            val nextTab = getChildAt(mSelectedPosition + 1) as LinearLayout

            //Get two tab icon
            val selectedIconView = (selectedTab.getChildAt(0) as RelativeLayout).getChildAt(0)
            val nextIconView = (nextTab.getChildAt(0) as RelativeLayout).getChildAt(0)

            //Get two tab text
            val selectedTextView = selectedTab.getChildAt(1)
            val nextTextView = nextTab.getChildAt(1)

            if (selectedIconView is TabIconView && nextIconView is TabIconView) {
                selectedIconView.transformPage(mSelectionOffset)
                nextIconView.transformPage(1 - mSelectionOffset)
            }

            // At offset 0.25 the current title sits a quarter of the way from the selected color
            // toward the normal color. The next title, evaluated at 0.75, sits a quarter of the
            // way back toward the selected color.
            val selectedTextIntColor = mColorEvaluator!!.evaluate(
                    mSelectionOffset, mTextSelectedColor, mTextNormalColor) as Int
            val nextTextIntColor = mColorEvaluator!!.evaluate(
                    1.0f - mSelectionOffset, mTextSelectedColor, mTextNormalColor) as Int
            if (selectedTextView is TextView && nextTextView is TextView) {
                selectedTextView.setTextColor(selectedTextIntColor)
                nextTextView.setTextColor(nextTextIntColor)
            }
        }
    }


    /**
     * 改变选中项和偏移
     *
     * @param position
     * @param positionOffset
     */
    private fun onViewPagerPageChanged(position: Int, positionOffset: Float) {
        mSelectedPosition = position
        mSelectionOffset = positionOffset
        // An offset of 0 means the pager has settled on a page.
        if (positionOffset == 0f && mLastPosition != mSelectedPosition) {
            mLastPosition = mSelectedPosition
        }
        invalidate()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        mViewPagerPageChangeListener = listener
    }

    /**
     * Existing tabs are removed first, so repeated calls do not stack tabs. With a null pager or
     * null adapter, the bar stays empty and gets no listener.
     */
    fun setup(viewPager: ViewPager?, pageConfig: PageConfig) {
        removeAllViews()
        mViewPager = viewPager
        if (viewPager != null && viewPager.adapter != null) {
            // This single-listener setter replaces any listener already on the pager, which is why
            // outside listeners go through this class's setOnPageChangeListener.
            viewPager.setOnPageChangeListener(InternalViewPagerListener())
            populateTabLayout(pageConfig)
        }
    }

    private fun populateTabLayout(pageConfig: PageConfig) {
        val adapter = mViewPager!!.adapter
        val tabClickListener = TabClickListener()
        mIconLayouts = arrayOfNulls(adapter!!.count)
        // Both arrays are indexed by adapter position. titleList and iconList must have at least
        // adapter.count entries, or the loop below goes out of bounds.
        mPointImage = arrayOfNulls(adapter.count)

        val iconList = pageConfig.iconList
        for (i in 0 until adapter.count) {
            //构建每个菜单布局
            val tabView = LayoutInflater.from(context).inflate(R.layout.layout_mainbottom_tab, this, false)
            mIconLayouts[i] = tabView
            // 红点
            mPointImage[i] = tabView.findViewById(R.id.main_bottom_tab_point)
            // 菜单图片和文字
            val iconView = tabView.findViewById<TabIconView>(R.id.main_bottom_tab_icon)
            val titleView = tabView.findViewById<TextView>(R.id.main_bottom_tab_text)
            titleView.text = pageConfig.titleList[i]

            //每个菜单平均显示
            val lp = tabView.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 1 splits the bar evenly, so four tabs each get a quarter of
            // the width.
            lp.width = 0
            lp.weight = 1f

            // 设置点击事件
            tabView.setOnClickListener(tabClickListener)
            addView(tabView)

            // 设置图片
            val normal = getDrawableId(iconList.get(i) + NORMAL)
            val selected = getDrawableId(iconList.get(i) + SELECTED)
            useLocalIcon(iconView, normal, selected)

            // The page that is current at setup starts in its selected state, because no selection
            // event arrives for it.
            if (i == mViewPager!!.currentItem) {
                iconView.transformPage(0f)
                tabView.isSelected = true
                titleView.setTextColor(mTextSelectedColor)
            }
        }
    }

    private fun getDrawableId(name: String): Int {
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        return resources.getIdentifier(name, "drawable", context.packageName)
    }

    /**
     * A UI ViewPager Tab Clicked
     */
    interface OnTabClickListener {
        fun onTabClick(position: Int)
    }

    private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {
        private var mScrollState: Int = 0

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            onViewPagerPageChanged(position, positionOffset)
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            mScrollState = state
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageScrollStateChanged(state)
            }
        }

        override fun onPageSelected(position: Int) {
            // Each icon gets 0 for the chosen page and 1 for every other page, and each title gets
            // the matching color. This assumes the child count equals the size of mIconLayouts.
            for (i in 0 until childCount) {
                val iconView = (mIconLayouts[i] as View).findViewById<TabIconView>(R.id.main_bottom_tab_icon)
                iconView.transformPage(if (position == i) 0f else 1f)
                val titleView = (mIconLayouts[i] as View).findViewById<TextView>(R.id.main_bottom_tab_text)
                titleView.setTextColor(if (position == i) mTextSelectedColor else mTextNormalColor)
            }
            // A jump without scrolling, such as a tab click, can select a page while the pager is
            // idle. Resetting the offset to 0 stops onDraw from blending stale values.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                onViewPagerPageChanged(position, 0f)
            }
            val layoutSize = childCount
            (0 until layoutSize)
                    .map { getChildAt(it) }
                    .forEachIndexed { index, _ -> getChildAt(index).isSelected = position == index }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageSelected(position)
            }
        }
    }

    private inner class TabClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            for (i in 0 until childCount) {
                // The tab index is found by identity, because the single shared click listener has
                // no other way to know which tab was tapped.
                if (v === getChildAt(i)) {
                    onTabClickListener?.onTabClick(i)
                    // The tab listener is notified before the jump. Jumping with false skips the
                    // slide animation, and it still leads to onPageSelected.
                    mViewPager!!.setCurrentItem(i, false)
                    break
                }
            }
        }
    }

    private fun useLocalIcon(imageView: TabIconView, normalIcon: Int, selectedIcon: Int) {
        val normalBitmap = BitmapFactory.decodeResource(resources, normalIcon)
        val selectedBitmap = BitmapFactory.decodeResource(resources, selectedIcon)
        imageView.init(normalBitmap, selectedBitmap)
    }

    /**
     * 设置小红点显示/隐藏
     *
     * @param isShow
     * @param position
     */
    fun updatePointImage(isShow: Boolean, position: Int) {
        // Positions past the last tab are ignored. With four tabs, position 4 fails the check 4 >=
        // 5.
        if (mPointImage.size >= position + 1 && mPointImage[position] != null) {
            mPointImage[position]!!.visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }
}
