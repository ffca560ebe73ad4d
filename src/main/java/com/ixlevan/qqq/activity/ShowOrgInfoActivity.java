/*
 * Shows one organization's profile, picked by the "showUserId" intent extra, and lets a
 * personal-account viewer follow or unfollow it, apply to join, or leave it. onCreate binds the
 * views and reads the id, and every onResume clears the cached membership and follow status and
 * asks the server for the profile again. The "loadUser" response fills the header and calls
 * showBar, which picks one of two action bars from the viewer's account type and the two statuses.
 * Bar clicks go through updateMyStatus, and its response changes the cached status locally and
 * redraws the bar without a new fetch. Row clicks open related screens and pass along the id and
 * the loaded name.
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

public class ShowOrgInfoActivity extends QQQActivity {
	private RelativeLayout mePreviousBtn;
	private RelativeLayout myTask_row,myLocalres_row;
	private RelativeLayout orgInfo_row,office_row;
	private RelativeLayout userInfo;
	private TextView orgName;
	LinearLayout bar1,bar2;
	private RelativeLayout member_desc1,member_desc2,focus_desc,credit_desc,credit_desc2;
	private TextView memberTxt1,memberTxt2,focusTxt,creditAmount,creditAmount2;
	/**
	 * showUserName is set only after a successful profile load, so a row tapped before that passes
	 * an empty name.
	 */
	String showUserId="",showUserName="";
	/**
	 * Both statuses are cached copies of server values. showBar and the click handlers decide
	 * purely from them, and an empty value falls into showBar's final branch.
	 */
	String memberStatus="",focusStatus="";
	
	/**
	 * Must run after setContentView, because every lookup searches the inflated layout. root is an
	 * inherited field.
	 */
	private void initAllFields() {
		root = (FrameLayout) findViewById(R.id.root);
		mePreviousBtn = (RelativeLayout) findViewById(R.id.me_back);
		userInfo=(RelativeLayout) findViewById(R.id.people_imgs);
		orgName=(TextView) findViewById(R.id.people_name);
		bar1=(LinearLayout) findViewById(R.id.bar1);
		bar2=(LinearLayout) findViewById(R.id.bar2);
		member_desc1=(RelativeLayout) findViewById(R.id.member_desc1);
		memberTxt1=(TextView) findViewById(R.id.member_txt1);
		
		credit_desc=(RelativeLayout) findViewById(R.id.credit_desc); 
		creditAmount=(TextView) findViewById(R.id.credit_amount_val);
		
		focus_desc=(RelativeLayout) findViewById(R.id.action_desc2);
		focusTxt=(TextView) findViewById(R.id.action_val2);
		member_desc2=(RelativeLayout) findViewById(R.id.action_desc3);
		memberTxt2=(TextView) findViewById(R.id.action_val3);
		credit_desc2=(RelativeLayout) findViewById(R.id.credit_desc2);
		creditAmount2=(TextView) findViewById(R.id.credit_amount_val2);
		
		
		myTask_row = (RelativeLayout) findViewById(R.id.task_row);
		myLocalres_row=(RelativeLayout) findViewById(R.id.localres_row);
		orgInfo_row=(RelativeLayout) findViewById(R.id.orgInfo_row);
		office_row=(RelativeLayout) findViewById(R.id.office_row);
		
		mePreviousBtn.setOnClickListener(click);
		myTask_row.setOnClickListener(click);
		myLocalres_row.setOnClickListener(click);
		orgInfo_row.setOnClickListener(click);
		office_row.setOnClickListener(click);
		
		credit_desc.setOnClickListener(click);
		credit_desc2.setOnClickListener(click);
		member_desc1.setOnClickListener(click);
		focus_desc.setOnClickListener(click);
		member_desc2.setOnClickListener(click);
		
	}
	/**
	 * One shared listener serves every clickable view and dispatches on the view id. Ids that are
	 * not listed fall through and do nothing.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.me_back:
				finish();
				break;
			// Both credit labels open the same static rules page in the web view screen.
			case R.id.credit_desc:
			case R.id.credit_desc2:
				Intent creditAmtIntent=new Intent(getApplicationContext(),
						WebViewActivity.class);
				creditAmtIntent.putExtra("page", "html/QQQCreditAmt.html");
				creditAmtIntent.putExtra("title", "诚信积分规则说明");
				startActivity(creditAmtIntent);
				ShowOrgInfoActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
			break;
			case R.id.localres_row:
				Intent localResIntent=new Intent(getApplicationContext(),
						MyOrgLocalResActivity.class);
				localResIntent.putExtra("showUserId", showUserId);
				localResIntent.putExtra("showUserName", showUserName);
				startActivity(localResIntent);
				ShowOrgInfoActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.task_row:
				Intent taskIntent=new Intent(getApplicationContext(),
						MyOrgTaskActivity.class);
				taskIntent.putExtra("showUserId", showUserId);
				taskIntent.putExtra("showUserName", showUserName);
				startActivity(taskIntent);
				ShowOrgInfoActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.office_row:
				Intent officeIntent=new Intent(getApplicationContext(),
						OrgOfficeActivity.class);
				officeIntent.putExtra("showUserId", showUserId);
				officeIntent.putExtra("showUserName", showUserName);
				startActivity(officeIntent);
				ShowOrgInfoActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			// Only the id is passed here, and no fade transition is applied, unlike the other
			// rows.
			case R.id.orgInfo_row:
				Intent orgInfoIntent=new Intent(getApplicationContext(),
						OrgInfoActivity.class);
				orgInfoIntent.putExtra("showUserId", showUserId);
				startActivity(orgInfoIntent);
				break;
			case R.id.member_desc1:
				// Leaving is offered only for a confirmed member. In the applied-and-pending state
				// the same view shows a different label, and a tap on it does nothing.
				if(AppContext.Processed_Yes.equalsIgnoreCase(memberStatus)){
					new AlertDialog.Builder(ShowOrgInfoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("确定要脱离这个组织/企业？")
					.setPositiveButton("是的",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateMyStatus("qm","");
						}
					}).setNegativeButton("取消",null).show();
				}
				break;
			case R.id.action_desc2:
				// The request type depends on the current cached follow state. The cached value
				// itself changes only when the server reports success.
				if(AppContext.Yes.equalsIgnoreCase(focusStatus))
					updateMyStatus("qf","");
				else
					updateMyStatus("af","");
				break;
			case R.id.action_desc3:
				// The typed reason is sent as the note. updateMyStatus trims it before sending.
				final CustomInputDialog dialog=new CustomInputDialog(ShowOrgInfoActivity.this, R.layout.popup_input,"加入的理由","发送","取消");
				final EditText editText=(EditText) dialog.getEditText();
				dialog.setOnPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						updateMyStatus("am",editText.getText().toString());
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				// Shows the soft keyboard 100 ms after the dialog opens, presumably once the
				// dialog's EditText can take input. cancel() inside run stops the Timer after its
				// single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) editText
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
						timer.cancel();
					}
				}, 100);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_orginfo);
		Log.i("ShowOrgInfoActivity","onCreate");
		this.currentActivity=ShowOrgInfoActivity.class;
		initAllFields();
		Intent intent=getIntent();
		// May be null when the extra is absent. It is then sent as-is in both requests.
		showUserId=intent.getStringExtra("showUserId");
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i("ShowOrgInfoActivity","onresume");
		// Cleared before each reload, so stale values from an earlier visit do not drive the click
		// handlers if this load fails.
		memberStatus="";focusStatus="";
		loadUserInfo();
	}
	/**
	 * Runs on every resume, so the header and bar refresh after returning from any screen opened
	 * here.
	 */
	private void loadUserInfo() {
		String url=AppContext.URL_Host+"showUserInfo";
		Map<String,String> params=new HashMap<String,String>();
		params.put("showAcctType",AppContext.AcctType_Organize);
		params.put("showUserId", showUserId);
		HttpConnectionUtil conn=new HttpConnectionUtil(this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"loadUser"));
	}
	/**
	 * The bar depends on memberStatus only when the viewer is a personal account. Processed_Yes
	 * shows bar1 with a leave label, Processed_Processing shows bar1 with an applied label, and
	 * Processed_Fail shows bar2 with the follow label fixed. Any other value, including empty,
	 * shows bar2 with a follow label chosen from focusStatus. Any other viewer type gets bar1 with
	 * blank text.
	 */
	private void showBar(){
		if(AppContext.AcctType_Person.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType))){
			if(AppContext.Processed_Yes.equalsIgnoreCase(memberStatus)){
				bar1.setVisibility(View.VISIBLE);
				bar2.setVisibility(View.GONE);
				memberTxt1.setText("退出该组织");
			}else if(AppContext.Processed_Fail.equalsIgnoreCase(memberStatus)){
				bar1.setVisibility(View.GONE);
				bar2.setVisibility(View.VISIBLE);
				focusTxt.setText("加关注");
				memberTxt2.setText("申请加入");
			}else if(AppContext.Processed_Processing.equalsIgnoreCase(memberStatus)){
				bar1.setVisibility(View.VISIBLE);
				bar2.setVisibility(View.GONE);
				memberTxt1.setText("已申请加入");
			}else{
				bar1.setVisibility(View.GONE);
				bar2.setVisibility(View.VISIBLE);
				if(AppContext.Yes.equalsIgnoreCase(focusStatus))
					focusTxt.setText("取消关注");
				else
					focusTxt.setText("加关注");
				memberTxt2.setText("申请加入");
			}
		}else {
			bar1.setVisibility(View.VISIBLE);
			bar2.setVisibility(View.GONE);
			memberTxt1.setText("");
		}
		
	}
	/**
	 * type is a short code that the response handler matches against the same four values. A null
	 * note is sent as an empty string.
	 */
	private void updateMyStatus(String type,String note){
		String url=AppContext.URL_Host+"updateOrgMemberFocus";
		Map<String,String> params=new HashMap<String,String>();
		params.put("showAcctType",AppContext.AcctType_Organize);
		params.put("showUserId", showUserId);
		params.put("type", type);
		params.put("note", note==null?"":note.trim());
		HttpConnectionUtil conn=new HttpConnectionUtil(this.getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"updateMyStatus"));
	}
	/**
	 * The type tag picks the response parser. The weak reference lets a finished activity be
	 * collected while a request is still pending, and a response arriving after that is dropped.
	 */
	static class MyHandler extends Handler {
		String type="";
		WeakReference<ShowOrgInfoActivity> mActivityReference; 
		MyHandler(ShowOrgInfoActivity activity,String t) { 
			mActivityReference= new WeakReference<ShowOrgInfoActivity>(activity); 
			this.type=t;
		} 
		@Override 
		public void handleMessage(Message msg) { 
		  try{
			  final ShowOrgInfoActivity activity=mActivityReference.get();
				if (activity!=null) {
					if("loadUser".equalsIgnoreCase(this.type)){
						String response=(String) msg.obj;
						// Fields are updated only on a success status with at least one record,
						// and only the first record is used. Any other response leaves the screen
						// unchanged with no message.
						RespData respData=HttpConnectionUtil.parseDataStr(response);
						Log.d("userHandler", "handler ");
				        if(AppContext.Success.equalsIgnoreCase(respData.status)&&respData.body1List!=null && respData.body1List.length()>0){
				        	JSONObject data=respData.body1List.getJSONObject(0);
				        	String memberStatus=JSONUtil.getStringValue(data, "memberStatus");
				        	String focusStatus=JSONUtil.getStringValue(data, "focusStatus");
				        	activity.memberStatus=memberStatus;
				        	activity.focusStatus=focusStatus;
				        	activity.showBar();
				        	QQQUtil.setUserInfo(null,activity.userInfo, data);
				        	activity.orgName.setText(JSONUtil.getStringValue(data, "userName"));
				        	// Both credit labels show the value stored in the application-wide
				        	// params, not a value from this response.
				        	activity.creditAmount.setText("诚信积分:"+QQQApplication.getInstance().appParam.get("creditAmount"));
				        	activity.creditAmount2.setText("诚信积分:"+QQQApplication.getInstance().appParam.get("creditAmount"));
				        	activity.showUserName=JSONUtil.getStringValue(data, "userName");
				        }
					}else if("updateMyStatus".equalsIgnoreCase(this.type)){
						// This response is parsed as a plain JSON object, not through
						// parseDataStr. The state change is driven by the "type" field that the
						// server echoes back.
						JSONObject result=new JSONObject((String)msg.obj);
						if(AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(result, "status"))){
							String type=JSONUtil.getStringValue(result, "type");
							if("qm".equalsIgnoreCase(type)){
								activity.memberStatus="";
								Toast.makeText(activity, "已退出该组织/企业", Toast.LENGTH_SHORT).show();
							}else if("am".equalsIgnoreCase(type)){
								// For example, after a successful "am" the status becomes
								// Processed_Processing, and showBar then shows bar1 with the
								// applied label.
								activity.memberStatus=AppContext.Processed_Processing;
								Toast.makeText(activity, "已发出申请，请等候回复", Toast.LENGTH_SHORT).show();
							}else if("af".equalsIgnoreCase(type)){
								activity.focusStatus=AppContext.Yes;
								Toast.makeText(activity, "已关注", Toast.LENGTH_SHORT).show();
							}else if("qf".equalsIgnoreCase(type)){
								activity.focusStatus=AppContext.No;
								Toast.makeText(activity, "已解除关注", Toast.LENGTH_SHORT).show();
							}
							// Redraws from the updated local state only. The next onResume reloads
							// the real values from the server.
							activity.showBar();
						}else{
							Toast.makeText(activity, "未知错误，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
		  }
		  catch (Exception e) {
			  Log.e("ShowOrgInfoActivity", "handleMessage " + type, e);
			  ShowOrgInfoActivity activity=mActivityReference.get();
			  if (activity!=null)
				  Toast.makeText(activity, "未知错误，请稍后再试", Toast.LENGTH_SHORT).show();
			  
		  } 
		} 
	}
}
