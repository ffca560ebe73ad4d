package com.ixlevan.qqq.adapter;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * 用户列表 (followers, people interested in a place): the same rows as PlanJoinerAdapter; users
 * who own no plan show no leader badge.
 */
public class UserInfoAdapter extends PlanJoinerAdapter {

	public UserInfoAdapter(Context ctx, List<JSONObject> d) {
		super(ctx, d);
	}
}
