/*
 * Binds Charge entries to rows showing time, amount in 元 and category. getCount and getItem read
 * mData rather than the ArrayAdapter's own list, so a list passed to setList is what gets
 * displayed. setList does not call notifyDataSetChanged, so the caller must refresh the view
 * afterwards.
 */
package com.quanozo.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanozo.common.model.Charge;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecharge extends ArrayAdapter<Charge> {
	private Context mContext;
	private List<Charge> mData;

	public AdapterRecharge(Context context, ArrayList<Charge> charges) {
		super(context, 0, charges);
		mContext = context;
		mData = charges;
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Charge getItem(int position) {
		// A null list gives null here. getView is still not reached in that case, because getCount
		// returns 0.
		return mData != null ? mData.get(position) : null;
	}

	public void setList(List<Charge> list) {
		this.mData = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 复用convertview
		final ViewHolder viewHolder;

		// Only a null convertView is inflated. Any recycled view is cast directly to the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_recharge, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.timeTextView = (TextView) convertView
					.findViewById(R.id.tv_recharge_time);
			viewHolder.moneyTextView = (TextView) convertView
					.findViewById(R.id.tv_recharge_detail);
			viewHolder.proTextView = (TextView) convertView
					.findViewById(R.id.tv_recharge_category);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.timeTextView.setText(getItem(position).getTime());
		// The displayed amount is getMoney() divided by 100, with 元 appended.
		viewHolder.moneyTextView.setText(new StringBuilder().append(
				getItem(position).getMoney() / 100).append("元").toString());
		viewHolder.proTextView.setText(getItem(position).getProject());
		return convertView;
	}

	private static class ViewHolder {
		public TextView timeTextView;
		public TextView moneyTextView;
		public TextView proTextView;
	}
}
