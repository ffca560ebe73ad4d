/*
 * Fetches one user's profile from the showUserInfo endpoint and shows it in read-only text views.
 * onCreate builds the views, reads the selectedUserId extra and posts it. MyHander fills the
 * fields and records the nickname in the application's appParam. It also rebuilds selectedPlace
 * from the two resident addresses, and showSelectCity writes them into the i_select_addr1 and
 * i_select_addr2 views.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShowUserPrivacyInfoActivity extends QQQActivity {
	private TextView nickName, sex, mobileNum, weixinNum, weiboNum, qqNum, p_birth_val, title;
	RelativeLayout previous;
	String selectedUserId = "";

	/**
	 * Each map holds one entry, whose key is the full separator-joined place and whose value is
	 * its last level; showSelectCity displays at most the first two.
	 */
	LinkedList<Map<String, String>> selectedPlace = new LinkedList<Map<String, String>>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_info);
		initView();
		selectedUserId = getIntent().getStringExtra("selectedUserId");
		Log.d("selectedUserId", selectedUserId);
		initPersonalData();
	}

	private void initView() {
		nickName = (TextView) findViewById(R.id.p_nick_name_val);
		sex = (TextView) findViewById(R.id.sex);
		p_birth_val = (TextView) findViewById(R.id.p_birth_val);
		mobileNum = (TextView) findViewById(R.id.p_mobile_val);
		qqNum = (TextView) findViewById(R.id.p_qq_val);
		weixinNum = (TextView) findViewById(R.id.p_weixin_val);
		weiboNum = (TextView) findViewById(R.id.p_weibo_val);

		previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowUserPrivacyInfoActivity.this.finish();
			}
		});
		title.setText("个人资料");

	}

	private void initPersonalData() {
		final Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showUserInfo";
		params.put("showUserId", selectedUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params,

		new MyHander(this, ""));
	}

	private void showSelectCity() {
		Log.i("showselect", "size=" + selectedPlace.size());
		// The i < 2 bound matches the two address views; any extra entries are ignored.
		for (int i = 0; i < selectedPlace.size() && i < 2; i++) {
			Map<String, String> placeMap = selectedPlace.get(i);
			if (placeMap != null) {
				Set<String> keys = placeMap.keySet();
				if (keys != null) {
					// Each map is built with exactly one key, so the first key is the whole entry.
					String key = keys.iterator().next();
					// The view id is looked up by name, i_select_addr1 for index 0 and
					// i_select_addr2 for index 1, in the fixed package com.ixlevan.qqq.
					int viewId = this.getResources().getIdentifier("i_select_addr" + (i + 1), "id", "com.ixlevan.qqq");
					TextView addrView = (TextView) findViewById(viewId);
					addrView.setText(placeMap.get(key));
					addrView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	static class MyHander extends Handler {
		WeakReference<ShowUserPrivacyInfoActivity> mActivityReference;

		String type = "";

		MyHander(ShowUserPrivacyInfoActivity activity, String t) {
			mActivityReference = new WeakReference<ShowUserPrivacyInfoActivity>(activity);
			type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			ShowUserPrivacyInfoActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String resp = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(resp);

					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						// The profile is taken as the first row of body1List.
						JSONObject obj = list.body1List.getJSONObject(0);

						String nk = JSONUtil.getStringValue(obj, "userName");
						String birth = JSONUtil.getStringValue(obj, "birth");

						String mobile = JSONUtil.getStringValue(obj, "mobileNum");
						String qq = JSONUtil.getStringValue(obj, "qqNum");
						String weixin = JSONUtil.getStringValue(obj, "weixinNum");
						String weiBo = JSONUtil.getStringValue(obj, "weiboNum");

						// The parts are joined with a literal "-" even when empty, so a user with
						// no first residence gives "--".
						String addr1 = JSONUtil.getStringValue(obj, "resident1country") + "-" + JSONUtil.getStringValue(obj, "resident1Level1") + "-"
								+ JSONUtil.getStringValue(obj, "resident1Level2");
						String addr2 = JSONUtil.getStringValue(obj, "resident2country") + "-" + JSONUtil.getStringValue(obj, "resident2Level1") + "-"
								+ JSONUtil.getStringValue(obj, "resident2Level2");

						// Writes the fetched name into application-wide appParam under
						// User_NickName, shared state that other screens can read.
						QQQApplication.getInstance().appParam.put(AppContext.User_NickName, nk);

						activity.nickName.setText(StringUtil.getShowName(nk));

						// When sex matches neither constant, the sex view keeps its layout text.
						if (AppContext.User_Sex_Female.equalsIgnoreCase(JSONUtil.getStringValue(obj, "sex"))) {
							activity.sex.setText("女");
						} else if (AppContext.User_Sex_Male.equalsIgnoreCase(JSONUtil.getStringValue(obj, "sex"))) {
							activity.sex.setText("男");
						}

						activity.mobileNum.setText(mobile);
						activity.qqNum.setText(qq);
						activity.weixinNum.setText(weixin);
						activity.weiboNum.setText(weiBo);

						activity.p_birth_val.setText(birth);

						Map<String, String> addr1Map = new HashMap<String, String>();
						// Cleared before refilling so a repeated reply does not stack old places.
						activity.selectedPlace.clear();
						// The length check skips near-empty addresses: "--" (length 2) and "a--"
						// (length 3) are dropped, while "ab--" (length 4) is kept.
						if (StringUtil.isNotEmpty(addr1) && (addr1.length() > 3)) {
							String[] addr1Parts = addr1.split(AppContext.Addr_Separator, -1);
							// The limit -1 keeps an empty last level, so the three parts are always
							// there.
							addr1Map.put(addr1Parts[0] + AppContext.Addr_Separator + addr1Parts[1] + AppContext.Addr_Separator + addr1Parts[2], addr1Parts[2]);
							activity.selectedPlace.add(addr1Map);
						}
						// Same handling for the second residence, which is added after the first
						// so it lands in the second address view.
						if (StringUtil.isNotEmpty(addr2) && (addr2.length() > 3)) {
							Map<String, String> addr2Map = new HashMap<String, String>();
							String[] addr2Parts = addr2.split(AppContext.Addr_Separator, -1);
							addr2Map.put(addr2Parts[0] + AppContext.Addr_Separator + addr2Parts[1] + AppContext.Addr_Separator + addr2Parts[2], addr2Parts[2]);
							activity.selectedPlace.add(addr2Map);

						}
						// Called only after selectedPlace is rebuilt, so the views reflect this
						// reply.
						activity.showSelectCity();

					}

				}
			} catch (Exception e) {
				// Any failure is only printed; fields already set from this reply stay on screen
				// and the rest keep their previous text.
				e.printStackTrace();

			}
		}
	}


}
