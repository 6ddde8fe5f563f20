/*
 * Backs a looping image carousel. With two or more items it reports a fixed large page count and
 * maps each page back to an item by modulo, so the pager can keep swiping within that range. A
 * single item gives one page and an empty list gives none.
 */
package com.fx.baselibrary.widget.gallery;

import android.content.Context;
import android.view.View;

/**
 * 支持指示器的图片轮播adapter基类
 */
public abstract class BasePageIndicatorAdapter<T> extends BasePageAdapter<T> {

    /**
     * This is the page count reported whenever the data holds two or more items.
     */
    public static final int MAX_GALLERY_COUNT = 500;

    public BasePageIndicatorAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // A single item returns one page, so that item is not repeated across pages.
        if(mData.size() == 1) {
            return 1;
        }
        if (mData.size() == 0){
            return 0;
        }
        return MAX_GALLERY_COUNT;
    }

    @Override
    public T getData(int position) {
        int reallyCount = getReallyCount();
        // Positions inside the real range map directly. Beyond it, the position wraps by modulo:
        // with 3 items, page 7 returns item 1.
        if (position >= 0 && position < reallyCount) {
            return mData.get(position);
        } else if (reallyCount > 0) {
            return mData.get(position % reallyCount);
        } else {
            return null;
        }
    }

    /**
     * @return 总数
     */
    public int getReallyCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        if (getReallyCount() > 0) {
            // A page whose view tag is still in the data keeps its place. Any other page returns
            // POSITION_NONE, so the pager rebuilds it after the data changes.
            if(mData.contains(((View)object).getTag())){
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        return super.getItemPosition(object);
    }
}
