/*
 * Supplies a list-backed Android adapter whose subclasses only fill in views. getView gets a
 * recycled or new ViewHolder for the fixed layoutId, passes it and the item at that position to
 * bindView, and returns the holder's view. The list is kept by reference, so changes made to it
 * later appear after notifyDataSetChanged.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> items;
	protected LayoutInflater inflater;
	protected final int layoutId;

	public BaseListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays with its item only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = createViewHolder(position, convertView, parent);
		bindView(holder, getItem(position));
		return holder.getConvertView();
	}

	private ViewHolder createViewHolder(int position, View convertView, ViewGroup parent) {
		return ViewHolder.get(context, convertView, parent, layoutId, position);
	}

	public abstract void bindView(ViewHolder holder, T obj);
}
