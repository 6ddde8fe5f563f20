package com.fx.baselibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fx.baselibrary.util.ScreenInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over an array of items: a row is made once by newView and filled by bindView
 * each time it is shown. Every change to the items refreshes the list.
 */
public abstract class ArraysAdapter<T> extends BaseAdapter {
    private final Context mContext;
    protected LayoutInflater mInflater;
    private final List<T> mObjects = new ArrayList<>();

    public ArraysAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Called only when no recycled row is offered.
     */
    public abstract View newView(int position, T data, ViewGroup parent);

    public abstract void bindView(View view, int position, T data);

    public Context getContext() {
        return mContext;
    }

    public ScreenInfo getScreenInfo() {
        return ScreenInfo.Companion.getInstance();
    }

    public void add(T item) {
        mObjects.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        // A null collection adds nothing but still refreshes the list.
        if (items != null) {
            mObjects.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes only the first equal item; an absent item leaves the list unchanged.
        mObjects.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    /** The index of the item, or -1 when it is not in the list. */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        // Throws for a position outside 0 until getCount().
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        // A recycled row is reused as is, so bindView must set every field it shows or values of
        // an earlier item remain.
        View view = convertView != null ? convertView : newView(position, data, parent);
        bindView(view, position, data);
        return view;
    }
}
