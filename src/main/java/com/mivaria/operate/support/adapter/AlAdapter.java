package com.mivaria.operate.support.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A grid adapter that shows each item of a list in one item layout, through a view holder class
 * that it makes for each item view (the holder needs a no-argument constructor).
 */
public class AlAdapter<T> extends BaseAdapter {
    private final GridView gridView;
    private final List<T> items;
    private final Class<? extends ViewHolder<T>> holderClass;
    private final int layoutRes;

    public AlAdapter(GridView gridView, List<T> items, Class<? extends ViewHolder<T>> holderClass, int layoutRes) {
        this.gridView = gridView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder<T> holder;
        if (view == null) {
            view = LayoutInflater.from(gridView.getContext()).inflate(layoutRes, parent, false);
            holder = newHolder();
            holder.itemView = view;
            holder.onCreate(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder<T>) view.getTag();
        }
        holder.onBind(getItem(position), position);
        return view;
    }

    private ViewHolder<T> newHolder() {
        try {
            Constructor<? extends ViewHolder<T>> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make view holder " + holderClass.getName(), e);
        }
    }

    /**
     * Holds the views of one item view and shows an item in them.
     */
    public abstract static class ViewHolder<T> {
        /** The item view this holder was made for. */
        protected View itemView;

        /** Called once, after the item layout was inflated: find the child views here. */
        protected void onCreate(View itemView) {
        }

        /** Shows the item at the position in the item view. */
        protected abstract void onBind(T item, int position);
    }
}
