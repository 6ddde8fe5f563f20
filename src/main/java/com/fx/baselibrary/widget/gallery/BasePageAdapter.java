/*
 * Backs a ViewPager with a list of items. instantiateItem builds each page with newView, tags it
 * with its item, fills it with bindView and adds it to the container, and destroyItem removes it
 * again. The page view itself is the key object, which is why isViewFromObject compares identity.
 */
package com.fx.baselibrary.widget.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter over a list of items: each page is made by newView and filled by bindView, and
 * carries its item as its tag.
 */
public abstract class BasePageAdapter<T> extends PagerAdapter {
    private final Context mContext;
    protected List<T> mData = new ArrayList<>();

    public BasePageAdapter(Context context) {
        mContext = context;
    }

    public abstract View newView(Context context, T data, ViewGroup parent);

    public abstract void bindView(View view, int position, T data);

    public T getData(int position) {
        return mData.get(position);
    }

    public void updateData(List<T> data) {
        // A null list becomes an empty one, so getCount returns 0 rather than throwing.
        mData = data != null ? data : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T data = getData(position);
        View view = newView(mContext, data, container);
        // The tag is set before bindView, so bindView can already read the item back from the
        // view.
        view.setTag(data);
        bindView(view, position, data);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
