/*
 * Shows one event's details, fetched from the server as a list of typed JSON rows, and lets the
 * user sign up, quit, favourite, share or report it. Each onResume calls loadData, and MyHandler's
 * "load" branch fills the header and status bar from the first body1 row and gives the body2 rows
 * to EventItemAdapter, which draws each row according to its "type" letter. Sign-up, quit and
 * favourite requests also reply through MyHandler, with a tag that selects how the reply is
 * handled; sign-up and quit both end by reloading. getView also fills firstPicId, note and
 * myFocus, which the share action and the favourite toggle read later.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.PopupMoreFuncView;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventDetailActivity extends QQQActivity {

	TextView title;
	RelativeLayout prev;
	
	ListView eventList;
	
	RelativeLayout moreFunc;
	ImageView funcImg;

	EventItemAdapter adapter;
	ImageLoadingListener animateFirstListener;

	/**
	 * Taken from the "id" intent extra in onCreate and sent as eventId, targetId or recordId in
	 * every request and screen this activity starts.
	 */
	String eventId;
	/**
	 * This field and the next three are overwritten by seteventInfo on each applied load; tclick
	 * reads eventStatus and applyStatus to decide what the action button does.
	 */
	String eventType;
	String eventStatus;
	String myEvent;
	String applyStatus;
	/**
	 * Set from the "c" row's detail when getView draws it, and passed to ShareView as the share
	 * text.
	 */
	String note;
	/**
	 * Copied from the "a" row's myfocus in getView; addRemoveFavorite sends "qf" when it equals
	 * AppContext.Yes and "af" otherwise.
	 */
	String myFocus;
	TextView favoriteTxt; //收藏的文字显示
	ImageView favoriteImg;
	/**
	 * Set only while still empty, so it holds the picId of the first "i" row drawn; sharing does
	 * nothing until it is set.
	 */
	String firstPicId;


	/**
	 * Non-null exactly while registered: onResume registers only when it is null, and onStop
	 * unregisters it and nulls it, so the calls stay paired across repeated resume and stop
	 * cycles.
	 */
	MoreFuncReceiver receiver;

	//均为json object的类型
	List<JSONObject> ALL_DATA=new ArrayList<JSONObject>();

	TextView event_status;//活动审核状态
	TextView event_action; //活动可操作状态

	/**
	 * Request code for the policy screen, matched in onActivityResult.
	 */
	static int POLICY_AGREE=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		eventId=getIntent().getStringExtra("id");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(receiver==null){
			IntentFilter f=new IntentFilter();
			f.addAction(PopupMoreFuncView.actionStr);
			receiver=new MoreFuncReceiver();
			registerReceiver(receiver, f);
		}
		// Runs on every resume, so returning from the policy or picture screens refreshes the
		// state; the "load" reply skips redrawing when nothing has changed.
		loadData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(receiver!=null){
			unregisterReceiver(receiver);
			receiver=null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A sign-up is sent only when the policy screen returns RESULT_OK for POLICY_AGREE; it is
		// the same signupForEvent request, with an empty note, that normal events send directly.
		if(resultCode==RESULT_OK){
			if(requestCode==POLICY_AGREE){
				String url=AppContext.URL_Host + "signupForEvent";
				Map<String,String> params=new HashMap<String,String>();
				params.put("eventId", eventId);
				params.put("note", "");
				new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "reload"));
			}
		}
	}

	private void initView(){
		prev=(RelativeLayout)this.findViewById(R.id.h_previous);

		title=(TextView)this.findViewById(R.id.h_txt);

		moreFunc=(RelativeLayout)this.findViewById(R.id.h_func);
		funcImg=(ImageView)this.findViewById(R.id.funcimg);
		funcImg.setBackgroundResource(R.drawable.ic_more);

		eventList=(ListView)this.findViewById(R.id.event_content_list);

		event_status=(TextView)this.findViewById(R.id.actionTxt);
		event_action=(TextView)this.findViewById(R.id.actionTxt2);

		prev.setOnClickListener(tclick);
		moreFunc.setOnClickListener(tclick);
		event_action.setOnClickListener(tclick);
	}

	private void loadData(){
		String url=AppContext.URL_Host + "getWholeActivity";
		Map<String,String> params=new HashMap<String,String>();
		params.put("eventId", eventId);
		new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"load"));
	}

	/**
	 * Normal events sign up at once. Any other type, including a null eventType because
	 * equalsIgnoreCase(null) is false, first opens the policy screen, and the sign-up then happens
	 * in onActivityResult.
	 */
	private void signUpEvent(){
		if(AppContext.ACTIVITY_Type_Normal.equalsIgnoreCase(eventType)){
			String url=AppContext.URL_Host + "signupForEvent";
			Map<String,String> params=new HashMap<String,String>();
			params.put("eventId", eventId);
			params.put("note", "");
			new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "reload"));
		}else{
			Intent intent=new Intent(this,QQQCrowdfundingPolicyActivity.class);
			startActivityForResult(intent,POLICY_AGREE);
		}
	}

	private void quitEvent(){
		// The quit request is sent only from the positive button; its reply clears applyStatus and
		// reloads.
		new AlertDialog.Builder(this, 3)
		.setTitle("确定退出这个活动吗？")
		.setPositiveButton("是的", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url=AppContext.URL_Host + "quitEvent";
				Map<String,String> params=new HashMap<String,String>();
				params.put("eventId", eventId);
				new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(EventDetailActivity.this, "quit"));
			}
		})
		.setNegativeButton("不", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Fills the header and the two status views from the event row; a status that matches none of
	 * the five constants leaves those views as they were.
	 */
	private void seteventInfo(JSONObject data1){
		eventType=JSONUtil.getStringValue(data1,"type");
		myEvent=JSONUtil.getStringValue(data1, "myEvent");
		eventStatus=JSONUtil.getStringValue(data1, "status");
		applyStatus=JSONUtil.getStringValue(data1, "applyStatus");
		String t=JSONUtil.getStringValue(data1,"title");
		// Long titles are cut for the header: a 14-character title becomes its first 10 characters
		// plus "...", while 10 characters or fewer are kept whole.
		if(t!=null && t.length()>10){
			t=t.substring(0, 10) + "...";
		}
		title.setText(t);

		//根据活动状态，设置状态的显示
		if(AppContext.ACTIVITY_STATUS_01.equalsIgnoreCase(eventStatus)){
			event_status.setVisibility(View.VISIBLE);
			event_action.setVisibility(View.GONE);
			event_status.setText(AppContext.ACTIVITY_STATUS_01_DESC);
		}else if(AppContext.ACTIVITY_STATUS_02.equalsIgnoreCase(eventStatus)){
			event_status.setVisibility(View.VISIBLE);
			event_action.setVisibility(View.VISIBLE);
			event_action.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.shape_orange_btn));
			// An existing application sets the pair of labels, and tclick later maps them to
			// actions: processing or approved leads to quitEvent, failed leads to signing up
			// again.
			if(StringUtil.isNotEmpty(applyStatus)){
				if(AppContext.Processed_Processing.equalsIgnoreCase(applyStatus)){
					event_status.setText("已报名");
					event_action.setText("取消报名");
				}else if(AppContext.Processed_Yes.equalsIgnoreCase(applyStatus)){
					event_status.setText("通过审核");
					event_action.setText("退出");
				}else if(AppContext.Processed_Fail.equalsIgnoreCase(applyStatus)){
					event_status.setText("未通过审核");
					event_action.setText("再次报名");
				}
			}else{
				// With no application yet, applyEndDt is compared with the current time formatted
				// by sdf; a result above zero shows the deadline and a sign-up button, zero or
				// below hides the button.
				String dt=sdf.format(new Date());
				if(DateUtil.compareDates(JSONUtil.getStringValue(data1,"applyEndDt"),dt)>0){
					event_status.setText("报名截止:\n" + DateUtil.showYearMonthDay(JSONUtil.getStringValue(data1,"applyEndDt")));
					event_action.setText("我要报名");
				}else{
					event_status.setText("停止报名");
					event_action.setVisibility(View.GONE);
				}
			}
		}else if(AppContext.ACTIVITY_STATUS_03.equalsIgnoreCase(eventStatus)
				|| AppContext.ACTIVITY_STATUS_04.equalsIgnoreCase(eventStatus)){
			// Statuses 03 and 04 share one button, which opens the event's picture screen.
			event_action.setVisibility(View.VISIBLE);
			event_status.setVisibility(View.VISIBLE);
			event_action.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.shape_orange_btn));
			if(AppContext.ACTIVITY_STATUS_03.equalsIgnoreCase(eventStatus)){
				event_status.setText(AppContext.ACTIVITY_STATUS_03_DESC);
			}else{
				event_status.setText(AppContext.ACTIVITY_STATUS_04_DESC);
			}
			event_action.setText("精彩瞬间");
		}else if(AppContext.ACTIVITY_STATUS_05.equalsIgnoreCase(eventStatus)){
			event_status.setText("已取消");
			event_action.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves the back button, the more-functions button and the action button, told
	 * apart by view id.
	 */
	View.OnClickListener tclick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.h_previous:
				EventDetailActivity.this.finish();
				break;
			case R.id.h_func:
				// Only constructing the popup is needed here; the user's choice comes back as a
				// broadcast, which MoreFuncReceiver handles.
				PopupMoreFuncView windowSelected=new PopupMoreFuncView(EventDetailActivity.this,EventDetailActivity.this.findViewById(R.id.event_root));
				break;
			case R.id.actionTxt2:
				// These branches mirror the labels set in seteventInfo, so the button does what
				// its text says for each status and applyStatus.
				if(AppContext.ACTIVITY_STATUS_02.equalsIgnoreCase(eventStatus)){
					if(StringUtil.isNotEmpty(applyStatus)){
						if(AppContext.Processed_Processing.equalsIgnoreCase(applyStatus)
								|| AppContext.Processed_Yes.equalsIgnoreCase(applyStatus)){
							quitEvent();
						}else if(AppContext.Processed_Fail.equalsIgnoreCase(applyStatus)){
							signUpEvent();
						}
					}else{
						signUpEvent();
					}
				}else if(AppContext.ACTIVITY_STATUS_03.equalsIgnoreCase(eventStatus)
						|| AppContext.ACTIVITY_STATUS_04.equalsIgnoreCase(eventStatus)){
					Intent i=new Intent(EventDetailActivity.this.getApplicationContext(),EventLivePicturesActivity.class);
					i.putExtra("eventId", eventId);
					i.putExtra("applyStatus", applyStatus);
					// Passes the header text, which seteventInfo may already have cut to 10
					// characters plus "...".
					i.putExtra("eventName", EventDetailActivity.this.title.getText().toString());
					startActivity(i);
				}
				break;
			}
		}
	};

	private void addRemoveFavorite(){
		HttpConnectionUtil conn=new HttpConnectionUtil(this.getApplicationContext());
		Map<String,String> params=new HashMap<String,String>();
		params.put("type", AppContext.Type_Activity);
		params.put("subType", "");
		params.put("targetId",eventId);
		String url=AppContext.URL_Host + "updateFocus";

		// The action is chosen from the myFocus value read when the "a" row was last drawn, so the
		// request adds or removes the favourite to match what the row currently shows.
		if(AppContext.Yes.equalsIgnoreCase(myFocus)){
			params.put("action", "qf");
		}else{
			params.put("action", "af");
		}
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(EventDetailActivity.this,"updateFocus"));
	}

	/**
	 * Static and holding only a weak reference, so pending replies do not keep the activity alive;
	 * a reply that arrives after the activity is gone is dropped. The type tag set by the caller
	 * picks the branch.
	 */
	static class MyHandler extends Handler{
		WeakReference<EventDetailActivity> mActivityReference;
		String type;
		MyHandler(EventDetailActivity activity,String t) {
			mActivityReference=new WeakReference<EventDetailActivity>(activity);
			type=t;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final EventDetailActivity activity=mActivityReference.get();
			if (activity != null) {
				// Any parse or JSON error is only printed, leaving the screen as it was.
				try{
					if("load".equalsIgnoreCase(type)){
						String response=(String)msg.obj;
						RespData list=HttpConnectionUtil.parseDataStr(response);

						Log.i("eventDetail", "handler ");
						if(!AppContext.Success.equalsIgnoreCase(list.status)){
							return ;
						}else{
							// The new body lists are compared with copies of the last ones
							// applied; if both match, the method returns before touching any view,
							// so repeated resumes do not rebuild the list.
							if(!JSONUtil.isArraySame(list.body1List, activity.existedBody1) || !JSONUtil.isArraySame(list.body2List, activity.existedBody2)){
								activity.existedBody1=JSONUtil.cloneJSONArray(list.body1List);
								activity.existedBody2=JSONUtil.cloneJSONArray(list.body2List);
							}else{
								return ;
							}
						}
						activity.ALL_DATA.clear();
						// The first body1 row describes the event itself and drives the header and
						// status bar.
						activity.seteventInfo(list.body1List.getJSONObject(0));
						if(list.body2List!=null){
							for(int i=0;i<list.body2List.length();i++){
								activity.ALL_DATA.add(list.body2List.getJSONObject(i));
							}
							// A new adapter is made over ALL_DATA for each applied load, so the
							// list starts again from the new rows.
							activity.adapter=activity.new EventItemAdapter(activity,activity.ALL_DATA);
							activity.eventList.setAdapter(activity.adapter);
							activity.adapter.notifyDataSetChanged();
						}
					}else if("reload".equalsIgnoreCase(type)){
						// The success toast is shown only when the response reports success, and
						// the event is then reloaded.
						RespData resp=HttpConnectionUtil.parseDataStr((String)msg.obj);
						if(resp!=null && AppContext.Success.equalsIgnoreCase(resp.status)){
							Toast.makeText(activity, "报名成功", Toast.LENGTH_SHORT).show();  
						}
						activity.loadData();
					}else if("updateFocus".equalsIgnoreCase(type)){
						// The favourite state is flipped locally on every "a" row rather than by
						// reloading. getView then re-reads "myfocus" into myFocus, which keeps the
						// next toggle's action in step. Nothing changes unless the server reports
						// success.
						if(AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr((String)msg.obj).status)){
							for(JSONObject d:activity.ALL_DATA){
								if("a".equalsIgnoreCase(JSONUtil.getStringValue(d, "type"))){
									if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(d,"myfocus"))){
										d.put("myfocus", "");
										Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(activity, "已收藏", Toast.LENGTH_SHORT).show();
										d.put("myfocus", AppContext.Yes);
									}
									activity.adapter.notifyDataSetChanged();
								}
							}
						}
					}else if("quit".equalsIgnoreCase(type)){
						// applyStatus is cleared before the reload whatever the reply says, so the
						// buttons act as if no application exists until loadData brings back the
						// server's value.
						activity.applyStatus="";
						activity.loadData();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the option chosen in the more-functions popup, using the extra "funcSelected".
	 */
	class MoreFuncReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String type=intent.getStringExtra("funcSelected");
			if(AppContext.MoreFunc_Share.equalsIgnoreCase(type)){
				if(!StringUtil.isNullOrEmpty(firstPicId)){
					EventDetailActivity.this.getAppIDForThirdApp();
					// Old temporary images are removed first, and then the first event picture is
					// downloaded to a new path named with the current time in milliseconds, so
					// each share gets its own file name; ShareView receives that path.
					QQQUtil.deleteAllTempFile();
					Log.d("shareTopicId", firstPicId);
					HttpConnectionUtil conn=new HttpConnectionUtil(getApplicationContext());
					Map<String,String> params=new HashMap<String,String>();
					String imgPath=QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";  //系统当前时间
					params.put("filePath", imgPath);
					String url=AppContext.URL_Host + "loadpic?picId=" + firstPicId;
					conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
						@Override
						public void execute(String response) {}
					});
					ShareView cv=new ShareView(getApplicationContext(),findViewById(R.id.event_root),EventDetailActivity.this,
							AppContext.Type_Activity,eventId,"氢气球  - 活动",note,imgPath);
				}
			}else if(AppContext.MoreFunc_Expose.equalsIgnoreCase(type)){
				// The report screen gets the event id as recordId and an empty subDetailId.
				Intent i=new Intent(getApplicationContext(),ExposeActivity.class);
				i.putExtra("type", AppContext.Type_Activity);
				i.putExtra("recordId", eventId);
				i.putExtra("subDetailId","");
				startActivity(i);
			  	overridePendingTransition(R.anim.alphain,R.anim.alphout);
			}
		}
	}


	/**
	 * Wraps the list it is given, not a copy, so changes to ALL_DATA show after
	 * notifyDataSetChanged.
	 */
	class EventItemAdapter extends BaseAdapter{
		private List<JSONObject> jsonList;
		private LayoutInflater mInflater;
		public EventItemAdapter(Context c,List<JSONObject> l){
			jsonList=l;
			mInflater=LayoutInflater.from(c);
		}
		@Override
		public int getCount() {
			return jsonList==null?0:jsonList.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				object = (jsonList==null?null:jsonList.get(position));
			}catch (Exception e){

			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				JSONObject detail=jsonList.get(position);
				ViewHolder holder;
				String type=JSONUtil.getStringValue(detail, "type");
				if(convertView==null){
					convertView=mInflater.inflate(R.layout.event_detail_item, null);
					holder=new ViewHolder();
					holder.sponsor=(RelativeLayout)convertView.findViewById(R.id.sponsor);
					holder.pic=(ImageView)convertView.findViewById(R.id.event_ad_pic);
					holder.section_detail=(RelativeLayout)convertView.findViewById(R.id.section_detail);
					holder.t_detail_info=(TextView)convertView.findViewById(R.id.t_detail_info);
					holder.section_require=(RelativeLayout)convertView.findViewById(R.id.section_require);
					holder.t_require_info=(TextView)convertView.findViewById(R.id.t_require_info);
					holder.section_person=(RelativeLayout)convertView.findViewById(R.id.section_person);
					holder.t_person_info=(TextView)convertView.findViewById(R.id.t_person_info);
					holder.section_date=(RelativeLayout)convertView.findViewById(R.id.section_date);
					holder.t_date_info=(TextView)convertView.findViewById(R.id.t_date_info);
					holder.section_line=(RelativeLayout)convertView.findViewById(R.id.section_line);
					holder.t_line_txt=(TextView)convertView.findViewById(R.id.t_line_txt);
					holder.applySection=(RelativeLayout)convertView.findViewById(R.id.applySection);
					holder.applyNums=(TextView)convertView.findViewById(R.id.applyNums);
					holder.logos=(LinearLayout)convertView.findViewById(R.id.logos);

					holder.favorite=(LinearLayout)convertView.findViewById(R.id.favorite);
					holder.favoriteimg=(ImageView)convertView.findViewById(R.id.favoriteimg);
					holder.favoritetxt=(TextView)convertView.findViewById(R.id.favoritetxt);
					convertView.setTag(holder);
				}else{
					holder=(ViewHolder)convertView.getTag();
				}

				// A recycled view may still show the section of the row it held before, so every
				// section is hidden first and only the one for this row is shown again.
				holder.sponsor.setVisibility(View.GONE);
				holder.pic.setVisibility(View.GONE);
				holder.section_detail.setVisibility(View.GONE);
				holder.section_require.setVisibility(View.GONE);
				holder.section_person.setVisibility(View.GONE);
				holder.section_date.setVisibility(View.GONE);
				holder.section_line.setVisibility(View.GONE);
				holder.applySection.setVisibility(View.GONE);
				if("o".equalsIgnoreCase(type)){
					// A sponsor row with an empty userId stays hidden.
					if(StringUtil.isNotEmpty(JSONUtil.getStringValue(detail, "userId"))){
						holder.sponsor.setVisibility(View.VISIBLE);
						QQQUtil.setUserInfo(EventDetailActivity.this.getApplicationContext(),
								holder.sponsor.findViewById(R.id.people_imgs), detail);

						TextView sponsorName=(TextView)holder.sponsor.findViewById(R.id.people_name);
						sponsorName.setText(JSONUtil.getStringValue(detail, "userName"));
					}
				}else if("i".equalsIgnoreCase(type)){
					holder.pic.setVisibility(View.VISIBLE);
					final String picId=JSONUtil.getStringValue(detail, "picId");
					String url=AppContext.URL_Host + "loadpic?picId=" + picId;
					ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options, animateFirstListener);
					// Only the first picture drawn sets firstPicId; later pictures do not replace
					// it.
					if(StringUtil.isNullOrEmpty(firstPicId)){
						firstPicId=picId;
					}
					holder.pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i=new Intent(EventDetailActivity.this.getApplicationContext(),FullPicActivity.class);
							i.putExtra("imgId", picId);

							startActivity(i);
						}
					});
				}else if("c".equalsIgnoreCase(type)){
					holder.section_detail.setVisibility(View.VISIBLE);
					holder.t_detail_info.setText(JSONUtil.getStringValue(detail, "detail"));

					note=detail.getString("detail");
				}else if("r".equalsIgnoreCase(type)){
					holder.section_require.setVisibility(View.VISIBLE);
					holder.t_require_info.setText(JSONUtil.getStringValue(detail, "requirement"));
				}else if("p".equalsIgnoreCase(type)){
					holder.section_person.setVisibility(View.VISIBLE);
					// For example, min 2 and max 8 give "最少2人,  最多8人".
					holder.t_person_info.setText("最少"+JSONUtil.getStringValue(detail, "min")+"人,  最多"+JSONUtil.getStringValue(detail, "max")+"人");
				}else if("d".equalsIgnoreCase(type)){
					holder.section_date.setVisibility(View.VISIBLE);
					holder.t_date_info.setText("开始日期："+JSONUtil.getStringValue(detail, "planStartDt")+",  结束日期："+JSONUtil.getStringValue(detail, "planEndDt"));
				}else if("l".equalsIgnoreCase(type)){
					holder.section_line.setVisibility(View.VISIBLE);
					// The city is formatted by getShowAddress, and the detailed address follows
					// after one space.
					String citys = StringUtil.getShowAddress(JSONUtil.getStringValue(detail, "city"));
					citys += " " + JSONUtil.getStringValue(detail, "detailAddress");
					holder.t_line_txt.setText(citys);
				}else if("a".equalsIgnoreCase(type)){
					// The favourite views of the "a" row are kept in fields of the activity.
					favoriteTxt=holder.favoritetxt;
					favoriteImg=holder.favoriteimg;
					holder.applySection.setVisibility(View.VISIBLE);
					holder.applyNums.setText(JSONUtil.getIntValue(detail, "nums")+"人申请");
					// Re-read on every draw, so after the "updateFocus" reply flips myfocus and
					// redraws, the next click sends the opposite action.
					myFocus=JSONUtil.getStringValue(detail, "myfocus");
					if(AppContext.Yes.equalsIgnoreCase(myFocus)){
						holder.favoriteimg.setImageDrawable(EventDetailActivity.this.getResources().getDrawable(R.drawable.favorite4));
						holder.favoritetxt.setText("已收藏");
					}else{
						holder.favoriteimg.setImageDrawable(EventDetailActivity.this.getResources().getDrawable(R.drawable.favorite3));
						holder.favoritetxt.setText("收藏");
					}
					//收藏或者取消收藏
					holder.favorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addRemoveFavorite();
						}
					});

					// A recycled row may already hold applicant icons, so they are removed before
					// adding; without this, icons would pile up on each redraw.
					holder.logos.removeAllViews();
					String logos=JSONUtil.getStringValue(detail, "userLogos");
					String ids=JSONUtil.getStringValue(detail, "userIds");
					String accts=JSONUtil.getStringValue(detail,"acctTypes");

					// The three comma-separated strings are read as lists lined up by index. For
					// example, userIds "7,9" with userLogos "12,0" gives two icons: the first
					// loads picture 12, and the second, "0", shows the default image.
					if(ids.length()>0){
						String[] userLogos=logos.split(",");
						String[] userIds=ids.split(",");
						String[] acctTypes=accts.split(",");
						if(userLogos!=null && userLogos.length>0){
							for(int i=0;i<userLogos.length;i++){
								View tu = mInflater.inflate(R.layout.userinfo_item_logo_only, parent,false);

								TextView acctType=(TextView)tu.findViewById(R.id.people_acctType);
								TextView uid=(TextView)tu.findViewById(R.id.people_id);
								acctType.setText(acctTypes[i]);
								uid.setText(userIds[i]);

								CircleImageView tuserLogo = (CircleImageView)tu.findViewById(R.id.people_logo);
								// Logo ids that are not numbers, or that are "0", fall back to the
								// default userlogo drawable.
								if(StringUtil.isNumericString(userLogos[i]) && !"0".equalsIgnoreCase(userLogos[i])){
									String url=AppContext.URL_Host + "loadpic?picId=" + userLogos[i];
									ImageLoader.getInstance().displayImage(url, tuserLogo, QQQApplication.getInstance().optionForUser);
								}else{
									ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, tuserLogo, QQQApplication.getInstance().optionForUser);
								}

								holder.logos.addView(tu);
							}
						}

						//设置点击出现的新界面
						holder.logos.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i=new Intent(getApplicationContext(),UserApplyListActivity.class);
								i.putExtra("type", AppContext.Type_Activity);
								i.putExtra("targetId", eventId);
								startActivity(i);
							}
						});
					}
				}
			}catch(Exception e){
				// Errors are logged, and the view filled so far is still returned, so the list
				// keeps its row count.
				Log.e("eventDetailAdapter_error", "getView", e);
			}
			return convertView;
		}
	}

	/**
	 * Holds the view lookups for one inflated row and is stored as its tag, so getView looks the
	 * views up only when it inflates a new row.
	 */
	class ViewHolder{
		public RelativeLayout sponsor;

		public ImageView pic;

		public RelativeLayout section_detail;
		public TextView t_detail_info;

		public RelativeLayout section_require;
		public TextView t_require_info;

		public RelativeLayout section_person;
		public TextView t_person_info;

		public RelativeLayout section_date;
		public TextView t_date_info;

		public RelativeLayout section_line;
		public TextView t_line_txt;

		public RelativeLayout applySection;
		public LinearLayout logos;
		public TextView applyNums;


		public LinearLayout favorite; //收藏
		public ImageView favoriteimg;
		public TextView favoritetxt;
	}
}
