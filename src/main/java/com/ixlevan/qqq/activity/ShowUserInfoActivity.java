/*
 * Profile screen for another user whose relationship to the current account decides which actions
 * it offers. Every onResume posts showUserInfo, and the static MyHandler fills in the name, header
 * block, activity level and the labels of the two action buttons. The shared click listener
 * dispatches those buttons on their label text, so the strings written in handleMessage and the
 * strings compared in onClick must stay identical. Accept, reject, apply and delete calls go
 * through HttpConnectionUtil.asyncConnect with a MyHandler tagged by a type string. Successful
 * accept, reject and delete responses call loadUserInfo again to redraw the buttons. applyId is
 * cleared before each load and holds the pending request id used by accept and reject.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.view.CustomInputDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *         用户基本信息
 */
public class ShowUserInfoActivity extends QQQActivity {
	RelativeLayout previous, equip_row, localRes_row, lushu_row,
			personalInfo_row;
	RelativeLayout userInfo;
	TextView people_name;

	/**
	 * The two action buttons have no fixed meaning: their labels are set from the load response,
	 * and action2 is hidden whenever only one action applies.
	 */
	LinearLayout action1, action2;
	TextView actionBtntxt1, actionBtntxt2;

	TextView activeLevelVal;

	/**
	 * showUserName is filled only by the load response, so a row tapped before that response
	 * arrives passes an empty name. applyId is set only when the response reports a pending friend
	 * request.
	 */
	String showUserId = "", showUserName = "",applyId="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_user);
		Intent i = this.getIntent();
		showUserId = i.getStringExtra("showUserId");
		Log.d("showUserInfoActivity", "showUserId=" + showUserId);
		initAllFields();
		currentActivity = ShowUserInfoActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ShowUserInfoActivity", "onresume");
		// Loading here rather than in onCreate refreshes the relationship state each time the user
		// comes back from a child screen such as chat.
		this.loadUserInfo();
	}

	/**
	 * 初始化layout相关的Field
	 */
	private void initAllFields() {
		layoutInflater = LayoutInflater.from(this);
		root = (FrameLayout) findViewById(R.id.root);
		previous = (RelativeLayout) findViewById(R.id.us_back);
		userInfo = (RelativeLayout) findViewById(R.id.people_imgs);
		people_name = (TextView) findViewById(R.id.people_name);
		action1=(LinearLayout)findViewById(R.id.action1);
		action2=(LinearLayout)findViewById(R.id.action2);
		actionBtntxt1=(TextView)findViewById(R.id.action_txt1);
		actionBtntxt2=(TextView)findViewById(R.id.action_txt2);
		activeLevelVal=(TextView)findViewById(R.id.active_level_val);
		
		
		lushu_row = (RelativeLayout) findViewById(R.id.lushu_row);
		localRes_row = (RelativeLayout) findViewById(R.id.localres_row);
		personalInfo_row = (RelativeLayout) findViewById(R.id.personalInfo_row);
		equip_row = (RelativeLayout) findViewById(R.id.equip_row);
		
		// Every clickable row and button shares one listener, which tells them apart by view id.
		previous.setOnClickListener(this.click);
		action1.setOnClickListener(this.click);
		action2.setOnClickListener(this.click);
		activeLevelVal.setOnClickListener(this.click);
		lushu_row.setOnClickListener(this.click);
		localRes_row.setOnClickListener(this.click);
		personalInfo_row.setOnClickListener(this.click);
		equip_row.setOnClickListener(this.click);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.us_back:
				ShowUserInfoActivity.this.finish();
				break;
			case R.id.active_level_val:
				// i is declared in this case but is assigned again in the later cases; all cases
				// of a switch share one block scope, and each case assigns it before use.
				Intent i = new Intent(ShowUserInfoActivity.this.getApplicationContext(),
						WebViewActivity.class);
				i.putExtra("page", "html/QQQCreditAmt.html");
				i.putExtra("title", "积分规则说明");
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				
				break;
			case R.id.lushu_row:
				i = new Intent(ShowUserInfoActivity.this.getApplicationContext(),
						ShowUserLushuActivity.class);
				i.putExtra("showUserId", showUserId);
				i.putExtra("showUserName", showUserName);
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.localres_row:
				i = new Intent(ShowUserInfoActivity.this.getApplicationContext(),
						ShowUserLocalResActivity.class);
				i.putExtra("showUserId", showUserId);
				i.putExtra("showUserName", showUserName);
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.personalInfo_row:
				i= new Intent(ShowUserInfoActivity.this.getApplicationContext(),
						ShowUserPrivacyInfoActivity.class);
				// The privacy screen takes the id under the key selectedUserId rather than
				// showUserId, and it gets no name.
				i.putExtra("selectedUserId", showUserId);
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.equip_row:
				i=new Intent(ShowUserInfoActivity.this.getApplicationContext(),
						ShowUserEquipmentActivity.class);
				i.putExtra("showUserId", showUserId);
				i.putExtra("showUserName", showUserName);
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.action1:
				// The label is the state: for example, after a load that reports myFriend, action1
				// reads 发消息 and a tap opens chat. The label 已申请好友 matches no branch, so tapping it
				// does nothing.
				String action1Txt=actionBtntxt1.getText().toString();
				if("同意加好友".equalsIgnoreCase(action1Txt)){
					// Accepting posts the stored applyId with Processed_Yes. The handler tagged
					// agreeAF reloads the profile on success, and that reload replaces these
					// labels.
					String url = AppContext.URL_Host + "processUserApply";
					Map<String, String> params = new HashMap<String, String>();
					params.put("applyId",applyId);
					params.put("type", AppContext.Processed_Yes);
					params.put("note","");
					HttpConnectionUtil conn = new HttpConnectionUtil(
							ShowUserInfoActivity.this.getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params,
							new MyHandler(ShowUserInfoActivity.this,
									"agreeAF"));
				}else if("发消息".equalsIgnoreCase(action1Txt)){
					i=new Intent(ShowUserInfoActivity.this.getApplicationContext(),ChatActivity.class);
					i.putExtra("toUserId", showUserId);
					i.putExtra("toUserName", showUserName);
					startActivity(i);
					overridePendingTransition(R.anim.alphain,R.anim.alphout);
					
				}else if("加好友".equalsIgnoreCase(action1Txt)){
					applyFriend();
					
				}else if("删除成员".equalsIgnoreCase(action1Txt)){
					// Deleting a member first asks for confirmation. Cancel passes a null
					// listener, so it only closes the dialog.
					new AlertDialog.Builder(ShowUserInfoActivity.this,3)
					.setTitle("确定要删除这个成员？")
					.setPositiveButton("是的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMember();
					} }).setNegativeButton("取消", null)
					.show();
				}
				
				
				
				break;
			case R.id.action2:
				//通过或者拒绝好友应请求
				//删除好友
				String action2Txt=actionBtntxt2.getText().toString();
				// Rejecting uses the same agreeAF handler as accepting, differing only in
				// Processed_Fail, so both end in a reload on success.
				if("拒绝加好友".equalsIgnoreCase(action2Txt)){
					String url = AppContext.URL_Host + "processUserApply";
					Map<String, String> params = new HashMap<String, String>();
					params.put("applyId",applyId);
					params.put("type", AppContext.Processed_Fail);
					params.put("note","");
					HttpConnectionUtil conn = new HttpConnectionUtil(
							ShowUserInfoActivity.this.getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params,
							new MyHandler(ShowUserInfoActivity.this,
									"agreeAF")); 
				}else if("删除好友".equalsIgnoreCase(action2Txt)){
					new AlertDialog.Builder(ShowUserInfoActivity.this,3)
					.setTitle("确定要删除这个好友？")
					.setPositiveButton("是的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFriend();
					} }).setNegativeButton("取消", null)
					.show();
				}
				
				break;
			}

		}
	};

	/**
	 * 加载用户基本信息
	 */
	private void loadUserInfo() {
		// Clearing applyId stops a stale request id from being reused if the new response no
		// longer reports a pending request.
		applyId="";
		String url = AppContext.URL_Host + "showUserInfo";
		Map<String, String> params = new HashMap<String, String>();
		params.put("showUserId", showUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(
				ShowUserInfoActivity.this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				ShowUserInfoActivity.this, "load")); 
	}
	
	private void deleteMember(){
		String url = AppContext.URL_Host + "deleteMember";
		Map<String, String> params = new HashMap<String, String>();
		// The deleteMember endpoint names the user targetUserId, while deleteFriend sends
		// showUserId.
		params.put("targetUserId", showUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(
				ShowUserInfoActivity.this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				ShowUserInfoActivity.this, "deleteMember")); 
	}
	
	private void deleteFriend(){
		String url = AppContext.URL_Host + "deleteFriend";
		Map<String, String> params = new HashMap<String, String>();
		params.put("showUserId", showUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(
				ShowUserInfoActivity.this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				ShowUserInfoActivity.this, "deleteFriend")); 
	}
	
	private void applyFriend() {
		// Opens an input dialog whose text becomes the note sent with the friend application.
		final CustomInputDialog dialog=new CustomInputDialog(ShowUserInfoActivity.this,R.layout.popup_input,"对TA说的话","发送","取消");
		// editText is final so the positive listener and the timer task below can read it.
		final EditText editText=(EditText)dialog.getEditText();
		
		dialog.setOnPositiveListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//发起用户申请
				dialog.dismiss();
				String url = AppContext.URL_Host + "createUserApply";
				Map<String, String> params = new HashMap<String, String>();
				params.put("targetUserId", showUserId);
				params.put("type", AppContext.Type_Add_Friend); //申请加好友
				params.put("targetId", "");
				params.put("note",editText.getText().toString());
				HttpConnectionUtil conn = new HttpConnectionUtil(ShowUserInfoActivity.this.getApplicationContext());
				conn.asyncConnect(url, HttpConnectionUtil.POST, params,
								new MyHandler(ShowUserInfoActivity.this,"applyfriend"));
			}
			
		});
		dialog.setOnNegativeListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		dialog.show();
		// About 100 ms after the dialog is shown, a one-shot TimerTask asks the input method to
		// show the keyboard for editText. The task runs on the Timer's own thread, and
		// timer.cancel() ends that thread after the single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
		        InputMethodManager inputManager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.showSoftInput(editText, 0);
		        timer.cancel();
			}}, 100);
	}

	/**
	 * 静态Handler，避免内存泄露
	 */
	static class MyHandler extends Handler {
		/**
		 * Tag chosen by the caller that selects the branch in handleMessage, for example load,
		 * applyfriend, agreeAF, deleteFriend or deleteMember.
		 */
		String type = "";
		WeakReference<ShowUserInfoActivity> mActivityReference;

		MyHandler(ShowUserInfoActivity activity, String t) {
			mActivityReference = new WeakReference<ShowUserInfoActivity>(activity);
			this.type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			final ShowUserInfoActivity activity = mActivityReference.get();
			if (activity != null) {
				// 执行业务逻辑
				try {
					if ("load".equalsIgnoreCase(type)) {
						// For the load tag, msg.obj is taken as the response string and parsed
						// into RespData. Only the first element of body1List is used, and an empty
						// list leaves the screen unchanged.
						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil
								.parseDataStr(response);
						Log.d("userHandler", "handler ");
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (list.body1List != null
									&& list.body1List.length() > 0) {
								JSONObject data = list.body1List
										.getJSONObject(0);
								activity.showUserName=
								JSONUtil.getStringValue(data, "userName");
								QQQUtil.setUserInfo(null,
										activity.userInfo, data);
								activity.people_name.setText(activity.showUserName);
								Log.d("currentUser", "AcctType="
										+ QQQApplication.getInstance().appParam
												.get(AppContext.Config_AcctType));
								// Person accounts get the activity level and the friend buttons.
								// Any other account type can only show 删除成员, and only when
								// isMember is yes.
								if (AppContext.AcctType_Person
										.equalsIgnoreCase(QQQApplication
												.getInstance().appParam
												.get(AppContext.Config_AcctType))) {//显示活跃度
									activity.activeLevelVal.setText("活跃度:"+
											JSONUtil.getStringValue(data,
													"activeLevel"));
									// The checks run in a fixed order: friendRequest, then
									// applyFriend, then myFriend, else 加好友. If both friendRequest
									// and applyFriend are yes, the screen shows 已申请好友. applyId is
									// stored only in the first two branches.
									if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "friendRequest"))){
										activity.action2.setVisibility(View.GONE);
										activity.actionBtntxt1.setText("已申请好友");
										activity.applyId=JSONUtil.getStringValue(data, "applyId");
									}else if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "applyFriend"))){
										activity.action2.setVisibility(View.VISIBLE);
										activity.actionBtntxt1.setText("同意加好友");
										activity.actionBtntxt2.setText("拒绝加好友");
										activity.applyId=JSONUtil.getStringValue(data, "applyId");
									}else if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "myFriend"))){
										activity.action2.setVisibility(View.VISIBLE);
										activity.actionBtntxt1.setText("发消息");
										activity.actionBtntxt2.setText("删除好友");
									}else{
										activity.action2.setVisibility(View.GONE);
										activity.actionBtntxt1.setText("加好友");
									}
								} else {
									// In this branch action2 visibility is never changed, and if
									// isMember is not yes action1 keeps whatever label it already
									// had.
									if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "isMember"))){
										//显示删除成员
										activity.actionBtntxt1.setText("删除成员");
									}
									
								}

							}

						}
					}else if ("applyfriend".equalsIgnoreCase(type)) {
						// The apply response is parsed directly as JSON, not through parseDataStr.
						// On success the label becomes 已申请好友, so further taps are ignored, and no
						// reload happens.
						JSONObject rs = new JSONObject((String) msg.obj);
						Log.d("applyfriendHandler", "handler ");
						if (rs.has("status")
								&& AppContext.Success.equalsIgnoreCase(rs
										.getString("status"))) {
							Toast.makeText(activity, "加好友请求发送成功", Toast.LENGTH_SHORT).show();
							activity.actionBtntxt1.setText("已申请好友");
							}

					} else if ("agreeAF".equalsIgnoreCase(type)) {//同意或者拒绝好友申请
						JSONObject rs = new JSONObject((String) msg.obj);
						Log.d("agreefriendHandler", "handler ");
						if (rs.has("status")
								&& AppContext.Success.equalsIgnoreCase(rs
										.getString("status"))) {
							activity.loadUserInfo();
						}

					}else if("deleteFriend".equalsIgnoreCase(type)){
						JSONObject rs = new JSONObject((String) msg.obj);
						if(rs.has("status") && AppContext.Success.equalsIgnoreCase(rs.getString("status"))){
							Toast.makeText(activity, "已经删除好友", Toast.LENGTH_SHORT).show();
							//重新加载用户信息
							activity.loadUserInfo();
						}
					}else if("deleteMember".equalsIgnoreCase(type)){
						// action1 is hidden before the reload. No branch of the load handler sets
						// action1 visible again, so it stays hidden after a member is deleted.
						JSONObject rs = new JSONObject((String) msg.obj);
						if(rs.has("status") && AppContext.Success.equalsIgnoreCase(rs.getString("status"))){
							Toast.makeText(activity, "已经删除组员", Toast.LENGTH_SHORT).show();
							//重新加载用户信息
							activity.action1.setVisibility(View.GONE);
							activity.loadUserInfo();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	};

}
