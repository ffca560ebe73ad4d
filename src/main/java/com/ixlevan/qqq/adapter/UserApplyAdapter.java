/*
 * Binds a list of user applications (friend, trip, activity, resource and membership requests) to
 * rows and lets the user agree to or reject pending ones. Each decision is posted to the server's
 * processUserApply endpoint. When the request's callback runs, the adapter sends a broadcast with
 * ActionStr so other components can react. Row views are recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.view.CustomInputDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserApplyAdapter extends BaseAdapter{
	/**
	 * This broadcast action goes out after a decision request calls back; its extras carry applyId
	 * and the chosen type.
	 */
	public static String ActionStr = "com.ixlevan.qqq.userApplyProcess";

	private List<JSONObject> jsonList;


	private LayoutInflater mInflater;
	/**
	 * The context is used for user-info binding, HTTP calls, the reject dialog and the broadcasts.
	 */
	Context context;

	public UserApplyAdapter(Context c,List<JSONObject> l) {
		this.jsonList = l;
		mInflater = LayoutInflater.from(c);
		this.context=c;
	}

	@Override
	public int getCount() {
		return jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row object, or null for a negative position, a null list or any exception
		// such as an out-of-range index.
		JSONObject m=null;
		if (position>=0)
		{
			
			try{
				m=jsonList==null?null:jsonList.get(position);
			}catch(Exception e){
				
			}
		}

		return m;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try
    	{
			final JSONObject row=jsonList.get(position);
			ViewHolder ih = new ViewHolder();
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.user_apply_item, null);
				ih.userRow=(LinearLayout)convertView.findViewById(R.id.af_detail);
				ih.content=(TextView)convertView.findViewById(R.id.content);
				ih.agreeBtn=(TextView)convertView.findViewById(R.id.af_agree);
				ih.btnLine=convertView.findViewById(R.id.btnLine);
				ih.disAgreeBtn=(TextView)convertView.findViewById(R.id.af_disagree);
				ih.agreeTxt=(TextView)convertView.findViewById(R.id.agreetxt);
				ih.disAgreeTxt=(TextView)convertView.findViewById(R.id.disagreetxt);
				
				convertView.setTag(ih);
			}else{
				ih = (ViewHolder) convertView.getTag();
			}
			
			// A recycled row may still show the buttons or labels of its previous item, so all
			// five are hidden before this row's status decides which to show.
			ih.agreeBtn.setVisibility(View.GONE);
			ih.btnLine.setVisibility(View.GONE);
			ih.disAgreeBtn.setVisibility(View.GONE);
			ih.agreeTxt.setVisibility(View.GONE);
			ih.disAgreeTxt.setVisibility(View.GONE);
			
			QQQUtil.setUserInfo(context, ih.userRow, row);
			
			// The content line is the note prefixed with a bracketed label for each known apply
			// type; an unknown type leaves it empty.
			String type=JSONUtil.getStringValue(row, "applyType");
			if(AppContext.Type_Add_Friend.equalsIgnoreCase(type)){
				ih.content.setText("[加好友]  "+JSONUtil.getStringValue(row, "note"));
			}else if(AppContext.Type_Travel.equalsIgnoreCase(type)){
				ih.content.setText("[加入旅程]  "+JSONUtil.getStringValue(row, "note"));
			}else if(AppContext.Type_Activity.equalsIgnoreCase(type)){
				ih.content.setText("[参加活动]  "+JSONUtil.getStringValue(row, "note"));
			}else if(AppContext.Type_LocRes.equalsIgnoreCase(type)){
				ih.content.setText("[资源使用]  "+JSONUtil.getStringValue(row, "note"));
			}else if(AppContext.Type_Add_Member.equalsIgnoreCase(type)){
				ih.content.setText("[加入组织/企业]  "+JSONUtil.getStringValue(row, "note"));
			}else{
				ih.content.setText("");
			}
			
			// Activity applies get no status display or buttons: everything stays hidden and no
			// click listeners are set.
			if(!AppContext.Type_Activity.equalsIgnoreCase(type)){
				// A pending status shows both buttons and their separator, Processed_Yes shows the
				// agreed label, and any other status shows the rejected label.
				if(AppContext.Processed_Processing.equalsIgnoreCase(JSONUtil.getStringValue(row, "status"))){
					ih.agreeBtn.setVisibility(View.VISIBLE);	// 同意申请
					ih.btnLine.setVisibility(View.VISIBLE);
					ih.disAgreeBtn.setVisibility(View.VISIBLE);	// 拒绝申请
				}else if(AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil.getStringValue(row, "status"))){
					ih.agreeTxt.setVisibility(View.VISIBLE);  // 已同意
				}else{
					ih.disAgreeTxt.setVisibility(View.VISIBLE);	// 已拒绝
				}
				
				// Listeners are set again on every bind, so a recycled row's buttons act on this
				// row's id.
				final String applyId=JSONUtil.getStringValue(row, "id");
				
				ih.agreeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Agreeing posts applyId with type Processed_Yes and an empty note; the
						// broadcast follows in the callback without reading the response text.
						String url=AppContext.URL_Host+"processUserApply";
						Map<String, String> params=new HashMap<String, String>();
						params.put("applyId", applyId);
						params.put("type", AppContext.Processed_Yes);
						params.put("note", "");
						HttpConnectionUtil conn=new HttpConnectionUtil(context);
						conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback(){
							@Override
							public void execute(String rlt) {
								Intent intent = new Intent();
								intent.setAction(ActionStr);
								intent.putExtra("applyId", applyId);
								intent.putExtra("type", AppContext.Processed_Yes);
								context.sendBroadcast(intent);
							}
						});
					}
				});
				
				ih.disAgreeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rejecting first asks for confirmation in an input dialog; its text
						// becomes the note sent to the server.
						final CustomInputDialog dialog=new CustomInputDialog(context,R.layout.popup_input, "您确定要拒绝  TA 吗？","是的", "取消");
						final EditText editText=(EditText) dialog.getEditText();
						dialog.setOnPositiveListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								String url=AppContext.URL_Host+"processUserApply";
								Map<String, String> params=new HashMap<String, String>();
								params.put("applyId", applyId);
								// This is the same request as agreeing, but with Processed_Fail
								// and the typed note; the broadcast carries Processed_Fail.
								params.put("type", AppContext.Processed_Fail);
								params.put("note", editText.getText().toString());
								HttpConnectionUtil conn=new HttpConnectionUtil(context);
								conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback(){
									@Override
									public void execute(String rlt) {
										Intent intent = new Intent();
										intent.setAction(ActionStr);
										intent.putExtra("applyId", applyId);
										intent.putExtra("type", AppContext.Processed_Fail);
										context.sendBroadcast(intent);										
									}
								});
							}
						});
						dialog.setOnNegativeListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						// The soft keyboard is requested 100 ms after the dialog is shown, on the
						// timer's own thread; the timer cancels itself after that single run.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								InputMethodManager inputManager =(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			                    inputManager.showSoftInput(editText, 0);
			                    timer.cancel();
							}
						}, 100); 
					}
				});
			}
			
			return convertView;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
	}


}
