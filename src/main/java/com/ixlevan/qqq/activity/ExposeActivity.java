/*
 * Lets the user report a record under one of a fixed list of categories and send it to the server.
 * The list rows are radio buttons whose checked state lives in the shared states map, keyed by row
 * position, and each click stores the chosen category in selectedType and broadcasts it. The
 * receiver registered in onCreate hears that broadcast and shows the description box only for the
 * last category. Submit posts the record and report details, and the reply handler shows a toast
 * and closes the screen. The receiver is unregistered in onDestroy.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ExposeActivity extends QQQActivity {

	ListView typeList; // 举报类型列表
	RelativeLayout previous;
	TextView title;
	RelativeLayout submit;
	TextView expsoeDesc;

	ExposeAdapter adapter;
	TypeReceiver receiver;
	String actionStr = "com.ixlevan.qqq.exposetype";
	/**
	 * Maps a row position, as a string, to whether its radio is checked; getView reads it to
	 * restore state on recycled rows, and a click leaves at most one entry true.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	/**
	 * Stays empty until a radio is clicked, and submit does nothing while it is empty.
	 */
	String selectedType = "";
	String[] exposeList = { "淫秽色情", "宣扬邪教", "暴恐信息", "赌博", "诈骗", "违背宪法原则", "攻击党和政府", "其他违法和不良信息" };
	RelativeLayout root;
	String type = "";
	String recordId = "";

	/**
	 * Holds the activity weakly so a pending request does not keep a closed screen alive; it never
	 * reads msg, so every message delivered here shows the success toast and finishes the
	 * activity.
	 */
	static class MyHandler extends Handler {
		WeakReference<ExposeActivity> mActivityReference;

		MyHandler(ExposeActivity activity) {
			mActivityReference = new WeakReference<ExposeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ExposeActivity activity = mActivityReference.get();
			if (activity != null) {
				Toast.makeText(activity, "举报成功，我们会尽快核实", Toast.LENGTH_SHORT).show();
				activity.finish();
			}

		}
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				// 返回前一个页面
				ExposeActivity.this.finish();
				break;
			case R.id.h_ok:
				// 提交举报
				Log.d("expose", "submit");
				// With no category chosen the click is ignored without any message.
				if (StringUtil.isNotEmpty(selectedType)) {

					String url = AppContext.URL_Host + "expose";
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", type);
					params.put("recordId", recordId);
					params.put("subDetailId", getIntent().getStringExtra("subDetailId"));
					params.put("exposeType", selectedType);
					// The description text is sent even while its box is hidden.
					params.put("exposeDesc", expsoeDesc.getText().toString());

					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(ExposeActivity.this));

				}

				break;

			default:
				break;
			}
		}
	};

	private void initAllFields() {
		root = (RelativeLayout) findViewById(R.id.root);
		previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		submit = (RelativeLayout) findViewById(R.id.h_ok);
		typeList = (ListView) findViewById(R.id.type_list);
		expsoeDesc = (EditText) findViewById(R.id.expose_desc);
		title.setText("举报问题");

		/**
		 * 给返回和提交按钮绑定事件
		 */
		previous.setOnClickListener(onClick);
		submit.setOnClickListener(onClick);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expose);
		Log.d("ExposeActivity", "onCreate...");
		Intent intent = getIntent();
		// The launching intent must carry an extras bundle, since getExtras() is dereferenced
		// directly; recordId and type are later sent unchanged.
		recordId = intent.getExtras().getString("recordId");
		type = intent.getExtras().getString("type");
		initAllFields();
		Log.d("expose", "type=" + type + ",recordId=" + recordId);
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(actionStr);
		receiver = new TypeReceiver();
		// Registered before the adapter exists so that the first radio click is already heard.
		this.registerReceiver(receiver, filter);

		adapter = new ExposeAdapter(getApplicationContext(), exposeList);
		typeList.setAdapter(adapter);

		adapter.notifyDataSetChanged();
		currentActivity = ExposeActivity.class;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			this.unregisterReceiver(receiver);
			// Cleared so a second onDestroy pass cannot unregister the same receiver twice.
			receiver = null;
		}
	}

	class ExposeAdapter extends BaseAdapter {

		private Context context;
		private String[] beans;

		public ExposeAdapter(Context context, String[] beans) {
			this.beans = beans;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.beans.length;
		}

		@Override
		public Object getItem(int position) {

			return this.beans[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String typeName = this.beans[position];
			View v = convertView;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			ViewHolder holder;
			if (v == null) {
				v = layoutInflater.inflate(R.layout.expose_item, null);
				holder = new ViewHolder();
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// The radio is looked up on every bind and stored in the holder, whether or not the
			// row was recycled.
			final RadioButton radio = (RadioButton) v.findViewById(R.id.rbtn);
			holder.rbtn = radio;

			holder.rbtn.setText(typeName);

			// A new listener is set on each bind so the captured position always matches the row
			// now shown.
			holder.rbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every recorded row and then sets the clicked one, e.g. clicking row 2
					// after row 0 leaves "0"=false and "2"=true; notifyDataSetChanged then rebinds
					// all rows.
					for (String key : states.keySet()) {
						states.put(key, false);
					}

					states.put(String.valueOf(position), radio.isChecked());
					ExposeAdapter.this.notifyDataSetChanged();
					selectedType = exposeList[position];
					Intent intent = new Intent();
					intent.setAction(actionStr);
					intent.putExtra("type", selectedType);
					// Sent through the adapter's context with the same action the receiver was
					// registered for.
					context.sendBroadcast(intent);

				}
			});

			boolean res = false;
			// Rows not seen before are recorded as false, so the clearing loop in the click
			// listener covers them later.
			if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
				res = false;
				states.put(String.valueOf(position), false);

			} else {
				res = true;
			}

			// setChecked does not fire the OnClickListener, so rebinding rows sends no broadcast.
			holder.rbtn.setChecked(res);

			return v;
		}

		class ViewHolder {
			RadioButton rbtn;
		}
	}

	class TypeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// 选择其他时显示说明文字输入框
			if (exposeList[7].equalsIgnoreCase(type)) {
				expsoeDesc.setVisibility(View.VISIBLE);
			} else {
				expsoeDesc.setVisibility(View.INVISIBLE);
			}

		}

	}

}
