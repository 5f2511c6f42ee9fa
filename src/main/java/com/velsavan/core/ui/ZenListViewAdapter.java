/*
 * Adapts a list of ListItem objects for an Android list view, handing enabled state, view type and
 * view building to each item. The list is held by reference and read on each call, so the items
 * and count follow it directly.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velsavan.core.ui.listview.ListItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZenListViewAdapter extends BaseAdapter {

	List<ListItem> mItems;
	Context mContext;

	public ZenListViewAdapter(List<ListItem> items, Context context) {
		mContext = context;
		updateItems(items);
	}

	public void updateItems(List<ListItem> items) {
		mItems = items;
		Set<Class<?>> typeSet = new HashSet<Class<?>>();
		for (ListItem item : items) {
			typeSet.add(item.getClass());
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return mItems.get(position).isEnabled();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items move; hence hasStableIds reports false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mItems.get(position).setupItemView(inflater, parent);
	}

	@Override
	public int getItemViewType(int position) {

		// Android requires each type to lie between zero and getViewTypeCount minus one.
		return mItems.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return ListItem.GetItemTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list view ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEmpty() {
		return mItems.isEmpty();
	}
}
