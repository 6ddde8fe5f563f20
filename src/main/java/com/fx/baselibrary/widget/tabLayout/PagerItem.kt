package com.fx.baselibrary.widget.tabLayout

/**
 * 一个通用的表示ViewPager标签的类。
 */
open class PagerItem protected constructor(val title: CharSequence
                                                ,val width: Float) {

}
