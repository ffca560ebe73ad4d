package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.QQQUtil;

import java.util.List;

import org.json.JSONObject;

/** 用户列表: one userinfo_item row per user, filled by QQQUtil.setUserInfo (as PlanJoinerAdapter, without the leader badge). */

public class UserInfoAdapter extends BaseAdapter {
	Context context;
	private List<JSONObject> jsonList;
	private LayoutInflater mInflater;

	public UserInfoAdapter(Context ctx, List<JSONObject> d) {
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
		return jsonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.userinfo_item, parent, false);
		}
		// The row's root is the people_imgs block itself.
		QQQUtil.setUserInfo(context, convertView, jsonList.get(position));
		return convertView;
	}
}
