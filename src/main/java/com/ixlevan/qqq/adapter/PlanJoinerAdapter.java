/*
 * Lists the people who joined a plan. Each plan_joiner_item row's user block is filled through
 * QQQUtil.setUserInfo, and a leader marker appears for entries whose planOwner equals
 * AppContext.Yes. Child views are cached in a ViewHolder tag. Binding errors are logged, and the
 * row view is returned as it stands.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/** 活动参与者 **/

public class PlanJoinerAdapter extends BaseAdapter {
	Context context;
	Date d1, d2;
	private List<JSONObject> jsonList;
	private LayoutInflater mInflater;

	public PlanJoinerAdapter(Context ctx, List<JSONObject> d) {
		this.jsonList = d;
		this.mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
	}

	@Override
	public int getCount() {
		return jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem always returns null and getItemId always returns 0, so item lookups through the
		// list view give no data from this adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject item = jsonList.get(position);

			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.plan_joiner_item,
						null);
				holder.userRow = (RelativeLayout) convertView
						.findViewById(R.id.people_imgs);
				holder.leader = (RelativeLayout) convertView
						.findViewById(R.id.leader);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rebinds the whole user block on each call, so a recycled row shows only this entry's
			// person.
			QQQUtil.setUserInfo(context, holder.userRow, item);
			if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(item,
					"planOwner"))) {
				holder.leader.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the marker's space, unlike GONE, so rows with and without the
				// leader mark lay out alike.
				holder.leader.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.e("PeopleInfoAdapter", e.getMessage());
		}
		return convertView;
	}

	class ViewHolder {
		public RelativeLayout userRow;
		public RelativeLayout leader;
	}
}
