/*
 * Shows one page of a route plan as a list of mixed rows: author, text, pictures, likes with
 * avatars, a reply count and the replies. Each load posts pageId and planId to
 * getLushuItemAndReply, and MyHandler fills ALL_DATA from the response and gives the list a new
 * adapter. The previous and next buttons step pageId through the comma-separated pageIds extra and
 * load again. Replying and liking post to the server, and their responses trigger a fresh load.
 * The popup menu reports its choice by broadcast, which starts sharing the first picture or
 * opening a report screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.ixlevan.qqq.view.CustomInputDialog;
import com.ixlevan.qqq.view.PopupMoreFuncView;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Its fields are shared state: the click listener, MyHandler, the adapter and the receiver all
 * read and write pageId, ALL_DATA, firstPicId, note, assessAble and reload directly.
 */
public class LushuPageActivity extends QQQActivity {
	RelativeLayout root;
	LushuPageItemAdapter adapter ;
	ListView pageItemList;
	/**
	 * Set to true by a reply or a like so the next load scrolls to the last row; nothing after
	 * onCreate sets it back to false, so later page changes also scroll to the end.
	 */
	boolean reload = false;
	/**
	 * authorId comes from the page's createdBy field and is used by the author-row click;
	 * firstPicId is the first picture row bound since the last load and gates sharing; note holds
	 * the text of the content row bound most recently and is the share text.
	 */
	String authorId , firstPicId , cityName,detailAddress,note;
	/**
	 * pageIds is an ordered, comma-separated list of page ids; pageId is the current entry in it
	 * and changes when the user pages back or forward.
	 */
	String pageId , planId , planName , pageIds ;
	RelativeLayout nextpage , prepage, prev,moreFunc,replySec, gooSec;
	TextView title;
	ImageView funcimg , giveGood;
	MoreFuncReceiver receiver ;
	/**
	 * True only when the server says the page can be rated and the page is not the user's own; the
	 * like button checks it before posting.
	 */
	boolean assessAble ;
	/**
	 * Rows in server order, cleared and refilled on each successful load; the adapter reads this
	 * list directly instead of keeping a copy.
	 */
	List<JSONObject> ALL_DATA = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lushupage_reply);
		
		Intent i = getIntent();
		// loadinfo calls split on pageIds and equalsIgnoreCase on pageId, so both the "id" and
		// "pageIds" extras must be present.
		pageId = i.getStringExtra("id");
		planId = i.getStringExtra("planId");
		pageIds = i .getStringExtra("pageIds");
		planName = i.getStringExtra("planName");
		
		initView();
		
		this.currentActivity = LushuPageActivity.class;
		reload = false;
		loadinfo();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
        // The receiver is registered here and unregistered in onStop, so popup broadcasts are only
        // handled while the activity is visible; the null check avoids a second registration.
        if(receiver == null ){
        	IntentFilter f = new IntentFilter();
	        f.addAction(PopupMoreFuncView.actionStr);
	        receiver = new MoreFuncReceiver();
	        registerReceiver(receiver, f);
        }
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if(receiver != null ){
	    	unregisterReceiver(receiver);
	    	receiver = null;
	    }
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Log.d(LushuPageActivity.class.getSimpleName(), "onDestroy......");
	    // onStop already sets the field to null, so this only unregisters when onStop has not run
	    // first.
	    if(receiver != null ){
	    	unregisterReceiver(receiver);
	    	receiver = null;
	    }
	}
	
	/**
	 * @descritpion: init controls
	 */
	private void initView() {
		root = (RelativeLayout) findViewById(R.id.s_rpl_root);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		moreFunc = (RelativeLayout)findViewById(R.id.h_func);
		funcimg = (ImageView)findViewById(R.id.funcimg);
		title.setText(planName);
		
		pageItemList = (ListView)findViewById(R.id.s_rpl_content_list);
		replySec  = (RelativeLayout)findViewById(R.id.reply);
		gooSec  = (RelativeLayout)findViewById(R.id.goodSec);
		giveGood = (ImageView)findViewById(R.id.giveGood);
		prepage = (RelativeLayout)findViewById(R.id.prepage);
		nextpage = (RelativeLayout)findViewById(R.id.nextpage);
		
		funcimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_more));				
		
		// Every control shares the one click listener, which branches on the view id.
		prev.setOnClickListener(click);
		moreFunc.setOnClickListener(click);
		replySec.setOnClickListener(click);
		prepage.setOnClickListener(click);
		nextpage.setOnClickListener(click);
		gooSec.setOnClickListener(click);
		
	}
	
	/**
	 * @descritpion: load page info 
	 */
	private void loadinfo(){
		//set next button
		String[] pids = pageIds.split(",");
		// Finds the current page's position to decide which arrows show; with pageIds "a,b,c",
		// pageId "a" hides previous and "c" hides next, and a single id hides both. INVISIBLE
		// keeps the layout space. If pageId is not in the list, the arrows keep their earlier
		// visibility.
		for(int i=0; i<pids.length;i++){
			if( pageId.equalsIgnoreCase(pids[i]) ){
				prepage.setVisibility(View.VISIBLE);
				nextpage.setVisibility(View.VISIBLE);
				if(i == 0){
					prepage.setVisibility(View.INVISIBLE);
				}
				if( i == pids.length-1){
					nextpage.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
				
		// The request is asynchronous; MyHandler with type "load" handles the answer. Replies and
		// likes also end up here, because their handlers call loadinfo again.
		String url = AppContext.URL_Host + "getLushuItemAndReply";
		Map<String,String> params = new HashMap<String,String>();
		params.put("pageId", pageId);
		params.put("planId", planId);
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"load") );
		
	}
	
	private void setLushuPageInfo(JSONObject data1){
		authorId = JSONUtil.getStringValue(data1, "createdBy");
		cityName = JSONUtil.getStringValue(data1, "cityName");
		detailAddress = JSONUtil.getStringValue(data1, "detailAddress");
		// The own-page check comes first, so an own page keeps the active icon but assessAble is
		// false, and a tap only shows the toast.
		if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data1, "myLushu"))){
			assessAble = false;
			giveGood.setImageDrawable(getResources().getDrawable(R.drawable.givegood));
		}else if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data1, "assessAble"))){
			assessAble = true;
			giveGood.setImageDrawable(getResources().getDrawable(R.drawable.givegood));
		}else{
			assessAble = false;
			giveGood.setImageDrawable(getResources().getDrawable(R.drawable.givegood2));
		}
		
		
	}
	
	/**
	 * @descritpion: static handler class for handling messages
	 */
	static class MyHandler extends Handler {
		WeakReference<LushuPageActivity> mActivityReference;
		String type = "";
		MyHandler(LushuPageActivity activity,String t ){
			mActivityReference = new WeakReference<LushuPageActivity>(activity);
			this.type = t;
		}
		
        @Override
        public void handleMessage(Message msg) {
        	LushuPageActivity activity = mActivityReference.get();
        	// Any exception while parsing or filling the list is caught and ignored here.
        	try {
            	if (activity != null) {
            		String response = (String)msg.obj;
            		// The response is parsed before the branch, even though the reload types do
            		// not use the parsed result.
            		RespData list = HttpConnectionUtil.parseDataStr(response);
            		Log.i("lushuPageDetail", "handler ");
            		activity.hideInputKeyboard();
            		// After a reply or a like, the response status is not checked; the whole page
            		// is simply requested again.
            		if( "refreshNum".equalsIgnoreCase(type) || "replyTravel".equalsIgnoreCase(type) ){
                		activity.loadinfo();
                	}else {
                		if(AppContext.Success.equalsIgnoreCase(list.status)) {
                			// The list is emptied and the adapter notified before refilling, so
                			// the ListView never sees a count that is larger than the data.
                			// firstPicId is reset so the adapter picks the first picture of the
                			// new page.
                			activity.ALL_DATA.clear();
                			activity.firstPicId = null;
                			if(activity.adapter != null){
                				activity.adapter.notifyDataSetChanged();
                			}
		                    // body1List's first object carries page-level fields such as author
		                    // and rating state; body2List holds the list rows.
		                    activity.setLushuPageInfo(list.body1List.getJSONObject(0));
    		                // When body2List is empty, the old adapter stays and shows the now
    		                // empty ALL_DATA.
    		                if(list.body2List != null && list.body2List.length() > 0){
		                		for(int i=0;i<list.body2List.length();i++){
		                			activity.ALL_DATA.add(list.body2List.getJSONObject(i));
		                		}
		                		
		                		// A new adapter on each load puts the list back at the top; with
		                		// reload set, it then jumps to the last row, for example row 11
		                		// when there are 12 rows.
		                		activity.adapter = activity.new LushuPageItemAdapter(activity);
		    	    			activity.pageItemList.setAdapter(activity.adapter);
		    	    			activity.adapter.notifyDataSetChanged();
		    	    			if(activity.reload ){
		    	    				activity.pageItemList.setSelection(activity.ALL_DATA.size() -1 );
		    	    			}
    	    			
		                	}
                		}
                	}
            		
            	}
        	} catch (Exception e) {
        	}
        }
   }
	
	/**
	 * @descritpion: adapter class
	 */
	class LushuPageItemAdapter extends BaseAdapter {
		 Context context;
		 private LayoutInflater mInflater;
		
		 
			public LushuPageItemAdapter(Context c) {
				context = c;
				mInflater = LayoutInflater.from(c);
		
			}
		 
			@Override
			public int getCount() {
				// The null check lets the count be read safely; in practice the list is created
				// with the activity and only cleared, never set to null.
				return ALL_DATA == null ? 0 : ALL_DATA.size();
			}
			
			@Override
			public Object getItem(int position) {
				JSONObject object = null;
				try{
					// A position out of range returns null instead of throwing.
					object = ALL_DATA == null ? null : ALL_DATA.get(position);
				}catch(Exception e){}
				return object;
			}
		
			@Override
			public long getItemId(int position) {
				// Row ids are just positions, since the rows have no stable key of their own.
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				JSONObject detail =ALL_DATA.get(position);   
				// The holder's view lookups happen only when a row is inflated; a recycled row
				// reuses the holder stored in its tag, and the fresh holder is discarded.
				ViewHolder holder = new ViewHolder();  ;
				if(convertView==null){   
					
		             convertView  = mInflater.inflate(R.layout.scenery_item, parent, false); 
		             
		             holder.user = (RelativeLayout)convertView.findViewById(R.id.owner);
		         	 holder.lr_content = (RelativeLayout)convertView.findViewById(R.id.scenery_i_content);
		             holder.s_city = (TextView)convertView.findViewById(R.id.address);
		             holder.s_date = (TextView)convertView.findViewById(R.id.s_date);
		             holder.s_content = (TextView)convertView.findViewById(R.id.s_content);
		         	 holder.lr_pic = (ImageView)convertView.findViewById(R.id.scenery_i_pic);
		         	 holder.goodSection = (RelativeLayout)convertView.findViewById(R.id.good_section);
		             holder.goodNums = (TextView)convertView.findViewById(R.id.goodNums);
		             holder.goodUsers = (LinearLayout)convertView.findViewById(R.id.logos);
		             
		             holder.replyNumsSection = (RelativeLayout)convertView.findViewById(R.id.replyNumsSection);
		             holder.replyNums = (TextView)convertView.findViewById(R.id.replyNums);
		             holder.replySection = (RelativeLayout)convertView.findViewById(R.id.reply_section);
		             holder.follow_people_logo  = (CircleImageView)convertView.findViewById(R.id.follow_people_logo);
		             holder.followUserName = (TextView)convertView.findViewById(R.id.follow_name);
		             holder.replyDate = (TextView)convertView.findViewById(R.id.scenery_i_reply_dttm);
		             holder.replyContent = (TextView)convertView.findViewById(R.id.scenery_i_reply_content);
		             
		             convertView.setTag(holder);   
		         }else{   
			         holder = (ViewHolder)convertView.getTag();   
				} 
				 //setting all the views to hide;
				 holder.user.setVisibility(View.GONE);
	             // Every section is hidden first because a recycled row may last have shown a
	             // different type; a type matching none of the branches leaves a blank row.
	             holder.lr_pic.setVisibility(View.GONE);
	             holder.lr_content.setVisibility(View.GONE);
	             holder.goodSection.setVisibility(View.GONE);
	             holder.replyNumsSection.setVisibility(View.GONE);
	             holder.replySection.setVisibility(View.GONE);
	             String type = JSONUtil.getStringValue(detail, "type");
	             if("o".equalsIgnoreCase(type)){
	            	 //user info
	            	 holder.user.setVisibility(View.VISIBLE);
	            	 QQQUtil.setUserInfo(context, holder.user.findViewById(R.id.people_imgs), detail);
	            	 // The author row opens the author's profile (the click listener's people_imgs case).
	            	 holder.user.findViewById(R.id.people_imgs).setOnClickListener(click);
	            	 
	             }else if("c".equalsIgnoreCase(type)) {
	            	 //set content
	            	 holder.lr_content.setVisibility(View.VISIBLE);
	            	 // The row shows the formatted city name and the address, separated by three
	            	 // spaces.
	            	 holder.s_city.setText( StringUtil.getShowAddress(JSONUtil.getStringValue(detail, "cityName")) + "   " + JSONUtil.getStringValue(detail, "address"));
	            	 holder.s_date.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(detail, "date")));
	            	 holder.s_content.setText(JSONUtil.getStringValue(detail, "content"));
	            	 // Because getView runs again as rows scroll into view, note ends up with
	            	 // whichever content row was bound last.
	            	 note = JSONUtil.getStringValue(detail, "content");
	            	 
	            }else if("p".equalsIgnoreCase(type)) {
	             	 //set pic
	            	 holder.lr_pic.setVisibility(View.VISIBLE);
	            	 final String picId = JSONUtil.getStringValue(detail, "picId");
	            	 // Only rows that are actually bound count, so firstPicId stays null until a
	            	 // picture row has been drawn; sharing is skipped until then.
	            	 if( StringUtil.isNullOrEmpty(firstPicId) ){
	            		 firstPicId = picId;
	            	 }
	            	 String url = AppContext.URL_Host + "loadpic?picId="+picId ;
	        		 ImageLoader.getInstance().displayImage(url, holder.lr_pic, QQQApplication.getInstance().options);
	        		 
					 // Tapping a picture opens it full screen; picId is final so the listener can
					 // capture it.
					 holder.lr_pic.setOnClickListener(new View.OnClickListener() {  
				        	public void onClick(View view){
				        		Intent i = new Intent(getApplicationContext(),FullPicActivity.class);
				        		i.putExtra("imgId", picId);
				        		startActivity(i);
				        	}  
			         });
					 
	             }else if("t".equalsIgnoreCase(type)) {               	 
	            	 //set likes
	            	 holder.goodSection.setVisibility(View.VISIBLE);
	            	 holder.goodNums.setText(JSONUtil.getStringValue(detail, "nums") + "人喜欢");
	            	 //get users' logos
	            	 holder.goodUsers.removeAllViews();
	            	 String logos = JSONUtil.getStringValue(detail, "userLogos");
	            	 String ids   = JSONUtil.getStringValue(detail, "userIds");
	            	 String accts = JSONUtil.getStringValue(detail, "acctTypes");
	            	 // The three lists are parallel by index and the loop runs over userLogos, so
	            	 // ids and account types need at least as many entries. For example, logos
	            	 // "5,0" with ids "u1,u2" gives two avatars, and the second gets the default
	            	 // image. An empty logos string splits to one empty entry, which gives one
	            	 // avatar.
	            	 String[] userLogos = logos.split(",");
	            	 String[] userIds   = ids.split(",");
	            	 String[] acctTypes = accts.split(",");
	            	 
	            	 if(userLogos != null && userLogos.length > 0){
	            		for(int i=0; i < userLogos.length; i++){
	            			View tu = mInflater.inflate(R.layout.userinfo_item_logo_only, parent, false); 
	            			
	            			// The user id and account type are written into text views inside the
	            			// avatar view, and the click listener reads them back from there.
	            			final TextView acctType = (TextView)tu.findViewById(R.id.people_acctType);
	            			final TextView uid = (TextView)tu.findViewById(R.id.people_id);
	            			acctType.setText(acctTypes[i]);
	            			uid.setText(userIds[i]);	            			
	            			
	            			CircleImageView tuserLogo = (CircleImageView)tu.findViewById(R.id.people_logo);
	            			if (StringUtil.isNumericString(userLogos[i]) && !("0".equalsIgnoreCase(userLogos[i])) ) {
	            				  String url = AppContext.URL_Host + "loadpic?picId=" + userLogos[i];
	            				  ImageLoader.getInstance().displayImage(url, tuserLogo, QQQApplication.getInstance().optionForUser);
	            			}else{
	            				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.userlogo, tuserLogo, QQQApplication.getInstance().optionForUser);
	            			}
	            			holder.goodUsers.addView(tu);
	            			tu.setOnClickListener(new View.OnClickListener() {  
	        		        	public void onClick(View view){
		        		        	// Tapping your own avatar does nothing; person accounts open
		        		        	// ShowUserInfoActivity, and any other account type opens
		        		        	// ShowOrgInfoActivity, both with showUserId.
		        		        	if(!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(uid.getText().toString())){
		        		        		if(AppContext.AcctType_Person.equalsIgnoreCase(acctType.getText().toString())) {
		        		        			Intent i = new Intent(getApplicationContext(),ShowUserInfoActivity.class);
		        		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		        			i.putExtra("showUserId",uid.getText().toString() );
		        		        			startActivity(i);
		        		        		}else {
		        		        			Intent i = new Intent(getApplicationContext(),ShowOrgInfoActivity.class);
		        		        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		        			i.putExtra("showUserId",  uid.getText().toString() );
		        		        			startActivity(i);
		        		        		}
		        		         }
	        		        	}
		        		    });
	            			
	            		}
	            	 }
	             }else if("fn".equalsIgnoreCase(type)) { 
					 //set comment number
					 holder.replyNumsSection.setVisibility(View.VISIBLE);
					 // The count is read as an int and shown after the fixed label text.
					 int nums = JSONUtil.getIntValue(detail, "nums");
					 holder.replyNums.setText("全部留言" + nums);
					 
				 }else if("fc".equalsIgnoreCase(type)) {  
					 holder.replySection.setVisibility(View.VISIBLE);
					 // userId and acctType are final locals so the avatar click can capture them;
					 // it routes the same way as the like avatars.
					 final String userId = JSONUtil.getStringValue(detail, "userId");
					 final String acctType = JSONUtil.getStringValue(detail, "acctType");
					 String upid = JSONUtil.getStringValue(detail, "userLogoId");
					 // The same rule as the like avatars applies: a numeric, non-zero logo id
					 // loads from the server, otherwise the default image is shown.
					 if ( StringUtil.isNumericString(upid) && !("0".equalsIgnoreCase(upid)) ){
						 String url = AppContext.URL_Host+"loadpic?picId=" + upid;
						 ImageLoader.getInstance().displayImage(url, holder.follow_people_logo, QQQApplication.getInstance().optionForUser);
					 }else{
						 ImageLoader.getInstance().displayImage("drawable://"+R.drawable.userlogo, holder.follow_people_logo, QQQApplication.getInstance().optionForUser);
					 }
					 holder.followUserName.setText(JSONUtil.getStringValue(detail, "userName"));
        			 holder.replyContent.setText(JSONUtil.getStringValue(detail, "content"));
        			 holder.replyDate.setText(DateUtil.showMonthDayOrTime( JSONUtil.getStringValue(detail, "followDt") ));
        			 
        			 holder.follow_people_logo.setOnClickListener( new View.OnClickListener() {  
			        	public void onClick(View view){
				        	if(!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(userId)){
				        		if(AppContext.AcctType_Person.equalsIgnoreCase(acctType)) {
				        			Intent i = new Intent(getApplicationContext(),ShowUserInfoActivity.class);
				        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        			i.putExtra("showUserId",userId);
				        			startActivity(i);
				        		}else {
				        			Intent i = new Intent(getApplicationContext(),ShowOrgInfoActivity.class);
				        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        			i.putExtra("showUserId", userId );
				        			startActivity(i);
				        		}
				    		}   
			        	}  
			         });
	             }
		         
				return convertView;
			}
	   }
	
	/**
	   * @descritpion: Internal class for View holder
	   */
	  class ViewHolder {
		  
		public RelativeLayout user;
		public RelativeLayout lr_content ;
		public TextView s_date,s_city,s_content;
		public TextView replyContent,replyDate,replyNums,goodNums;
		public ImageView lr_pic;
		public RelativeLayout goodSection,replyNumsSection,replySection;
		public LinearLayout goodUsers;
		
		public CircleImageView follow_people_logo ;
		public TextView followUserName;
	    
	  }
	  
		/**
		 * Handles the header, the paging arrows, replying, liking and the author row in one switch
		 * on the view id.
		 */
		View.OnClickListener click = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.reply:{
					// The reply text is posted only when the positive button is pressed; reload is
					// set so the reload that follows the response scrolls to the last row.
					final CustomInputDialog dialog = new CustomInputDialog(LushuPageActivity.this,R.layout.popup_reply);
					final EditText editText = (EditText) dialog.getEditText();
					dialog.setOnPositiveListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

							String url = AppContext.URL_Host+"replyTravel";
							Map<String,String> params = new HashMap<String,String>();
							params.put("pageId", pageId);
							params.put("planId", planId);
							params.put("content", editText.getText().toString());
							params.put("reload", AppContext.Yes);
							reload = true;
							HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
							conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(LushuPageActivity.this,"replyTravel") );
							
						}
					});
					dialog.setOnNegativeListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
					
					dialog.show();
					// The Timer task runs once on the Timer's own thread after 100 ms, shows the
					// keyboard for the dialog's field, and then cancels the Timer so its thread
					// ends.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							InputMethodManager inputManager = 
									(InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(editText, 0);
							timer.cancel();
						}
					}, 100);
					
					break;
				}
				case R.id.prepage:{
					// Moves pageId to the previous id and reloads; with pageIds "a,b,c" and pageId
					// "b", it becomes "a". If pageId is first or not found, it stays the same and
					// the same page is loaded again.
					if ( prepage.getVisibility() == View.VISIBLE ){
						String[] pids = pageIds.split(",");
						for(int i=0; i<pids.length;i++){
							if( pageId.equalsIgnoreCase(pids[i]) && (i > 0)){
								pageId = pids[i-1];
								break;
							}
						}
						loadinfo();
					}
					break;
				}
				case R.id.nextpage:{
					// Mirrors the previous case: "b" in "a,b,c" becomes "c"; at the last id,
					// pageId stays the same and the page reloads.
					if ( nextpage.getVisibility() == View.VISIBLE ){
						String[] pids = pageIds.split(",");
						for(int i=0; i<pids.length;i++){
							if( pageId.equalsIgnoreCase(pids[i]) && (i < pids.length-1)){
								pageId = pids[i+1];
								break;
							}
						}
						loadinfo();
					}
					break;
				}
				case R.id.goodSec:{
					//give good
					Map<String,String> params = new HashMap<String,String>();
					// When rating is not allowed, a toast is shown and nothing is sent. After a
					// like succeeds, the reload reads assessAble from the server again.
					if( !assessAble ){
						Toast.makeText(LushuPageActivity.this.getApplicationContext(), "您已经踩过了...", Toast.LENGTH_SHORT).show();
						break;
					}else{
						String url = AppContext.URL_Host + "giveLushugood" ;
						params.put("pageId", pageId);
						params.put("planId", planId);
						params.put("reload", AppContext.Yes);
						reload = true;
						HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
						conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(LushuPageActivity.this,"refreshNum") );

					}
					break;
				}
                case R.id.h_func: {
                	// The popup sends the chosen item back as a broadcast, which MoreFuncReceiver
                	// handles.
                	new PopupMoreFuncView(LushuPageActivity.this,root);
    				break;
                }
                case R.id.h_previous: {
                	finish();
    				break;
                }
                case R.id.people_imgs:{
                	// Tapping the author of your own page does nothing; other authors always open
                	// the person profile screen, without checking the account type.
                	if(!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(authorId)){
                		Intent i = new Intent(getApplicationContext(),ShowUserInfoActivity.class);
    	    			i.putExtra("showUserId", authorId );
    	    			startActivity(i);
                	}
                }default :break;
				}				
			}
		};
		
		/**
		 * Reacts to the popup menu's choice, which arrives in the "funcSelected" extra: share or
		 * report; any other value is ignored.
		 */
		class MoreFuncReceiver extends BroadcastReceiver{
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String type = intent.getStringExtra("funcSelected");
	            if(AppContext.MoreFunc_Share.equalsIgnoreCase(type)){
	            	// Sharing needs a picture, so it does nothing until a picture row has been
	            	// bound on this page.
	            	if( !StringUtil.isNullOrEmpty(firstPicId) ){
	            		getAppIDForThirdApp();
	            		QQQUtil.deleteAllTempFile();
				    	
						Log.d("shareTopicId", firstPicId);
						
						HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
						Map<String,String> params = new HashMap<String,String>();
						// The current time in the file name gives each share its own target path.
						String imgPath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			    		params.put("filePath", imgPath);
			    		String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId ;
			    		conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback(){

							@Override
							public void execute(String response) {
							}
			    		});
			    		
						// The share view opens right away with the target path, without waiting
						// for the download callback. The page is shared as a diary page, the type
						// the report below uses too.
						new ShareView(getApplicationContext(),root,LushuPageActivity.this,AppContext.Type_Travel_page,pageId,"氢气球  - 路书",note,imgPath);
	            	}
	            }else if( AppContext.MoreFunc_Expose.equalsIgnoreCase(type) ){
					// Opens the report screen for this page, with pageId as the record id and an
					// empty sub-detail id.
					Intent ii = new Intent(LushuPageActivity.this,ExposeActivity.class);
					ii.putExtra("type", AppContext.Type_Travel_page);
					ii.putExtra("recordId", ""+pageId);
					ii.putExtra("subDetailId", "");
					LushuPageActivity.this.startActivity(ii);
	            }
	        }
	    }
}
