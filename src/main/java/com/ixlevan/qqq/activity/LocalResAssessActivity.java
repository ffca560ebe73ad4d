/*
 * Rating form for one local resource whose id arrives in the intent. Tapping one of three star
 * areas sets stars to 1–3, and ChangeSelected redraws the stars and a short description. The
 * submit button refuses to send until a star is chosen, then posts the rating and the note to
 * giveLocalResAssess, with MyHandler receiving the reply. A separate button opens
 * LocalResComplainActivity for the same resource. A success reply closes the form with a thank-you
 * toast; any other reply or error keeps the form open with a failure toast so the user can try
 * again.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONObject;

public class LocalResAssessActivity extends QQQActivity{

	RelativeLayout prev;
	TextView title;
	
	RelativeLayout star1;
	RelativeLayout star2;
	RelativeLayout star3;
	ImageView starImg1;
	ImageView starImg2;
	ImageView starImg3;
	TextView assess_desc;
	EditText note_input;
	RelativeLayout complain;
	RelativeLayout submit;

	
	String localResId = "";
	/**
	 * 0 means no rating has been chosen yet; the click handler sets it to 1, 2 or 3.
	 */
	int stars =0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localres_assesss);

		
		initView();
		
		// Read after initView; it is used only when complaining or submitting, both of which
		// happen after onCreate.
		localResId = this.getIntent().getStringExtra("localResId");
		
		currentActivity =  LocalResAssessActivity.class;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        releaseImageViewMemory(starImg1);
        releaseImageViewMemory(starImg2);
        releaseImageViewMemory(starImg3);
        
    }
   
	private void initView() {

		prev = (RelativeLayout)findViewById(R.id.h_back);
		title = (TextView)findViewById(R.id.h_txt);

		title.setText("资源评价");
		
		star1 = (RelativeLayout)findViewById(R.id.assess_star1);
		star2 = (RelativeLayout)findViewById(R.id.assess_star2);
		star3 = (RelativeLayout)findViewById(R.id.assess_star3);
		
		starImg1 = (ImageView)findViewById(R.id.star1);
		starImg2 = (ImageView)findViewById(R.id.star2);
		starImg3= (ImageView)findViewById(R.id.star3);
		assess_desc = (TextView)findViewById(R.id.assess_desc);
		note_input = (EditText)findViewById(R.id.note_input);
		complain = (RelativeLayout)findViewById(R.id.assess_complain);
		submit = (RelativeLayout)findViewById(R.id.assess_submit);
		

		
		prev.setOnClickListener(click);
		star1.setOnClickListener(click);
		star2.setOnClickListener(click);
		star3.setOnClickListener(click);
		complain.setOnClickListener(click);
		submit.setOnClickListener(click);
		
	}
	
	private void ChangeSelected(){
		// Both bitmaps are decoded from resources on every call.
		Bitmap unselect = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		Bitmap select = BitmapFactory.decodeResource(getResources(), R.drawable.star_selected);

		
		starImg1.setImageBitmap(unselect);
		
		// All three stars are reset to unselected first, so lowering a rating clears the higher
		// stars; e.g. going from 3 to 1 leaves only the first star selected.
		starImg1.setImageBitmap(unselect);
		starImg2.setImageBitmap(unselect);
		starImg3.setImageBitmap(unselect);
		
		// Any value other than 1, 2 or 3, such as 0, leaves all stars unselected and the
		// description unchanged.
		if(stars==1){
			starImg1.setImageBitmap(select);
			assess_desc.setText("不是很理想");
		}
		
		if(stars==2){
			starImg1.setImageBitmap(select);
			starImg2.setImageBitmap(select);
			assess_desc.setText("一般般");
		}
		
		if(stars==3){
			starImg1.setImageBitmap(select);
			starImg2.setImageBitmap(select);
			starImg3.setImageBitmap(select);
			assess_desc.setText("很好");
		}
	}
	
	
	
	static class MyHandler extends Handler{
		 WeakReference<LocalResAssessActivity> mActivityReference;
		 MyHandler(LocalResAssessActivity activity) {
			 mActivityReference= new WeakReference<LocalResAssessActivity>(activity);
		 }
		 @Override
	     public void handleMessage(Message msg) {
			 LocalResAssessActivity activity = mActivityReference.get();
		  	 if(activity != null){
		  		try{
					  	 
		  			String response =(String) msg.obj;
					// The raw reply is parsed as JSON here rather than through
					// HttpConnectionUtil.parseDataStr, and only its status field is checked.
					JSONObject json = new JSONObject(response);
					
					// A missing status key counts as a failure.
					if(json.has("status") && AppContext.Success.equalsIgnoreCase(json.getString("status"))){
						Toast.makeText(activity,"发送成功，感谢您的反馈评价",Toast.LENGTH_SHORT).show();
						// Closing the activity on success means the same rating cannot be sent
						// again from this screen.
						activity.finish();
		 			}else{
						Toast.makeText(activity,"发送失败，请稍后再试",Toast.LENGTH_SHORT).show();
		 			}
		  		}catch(Exception e){
		  			e.printStackTrace();
					// Malformed or null responses end up here and show the same failure message as
					// a rejected one.
					Toast.makeText(activity,"发送失败，请稍后再试",Toast.LENGTH_SHORT).show();
		  		}
		  	 }
	     }	
	}

	
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
	        case R.id.h_back: 
	        	LocalResAssessActivity.this.finish();		        		
	        	break;
	        case R.id.assess_star1: 
	        	stars =1;
	        	ChangeSelected();
	        	break;
	        case R.id.assess_star2: 
	        	stars =2;
	        	ChangeSelected();
	        	break;
	        case R.id.assess_star3: 
	        	stars =3;
	        	ChangeSelected();
	        	break;
	        case R.id.assess_complain: 
	        	Intent it = new Intent(LocalResAssessActivity.this,LocalResComplainActivity.class);

				// The complaint screen receives the same resource id, and this form stays open
				// underneath it.
				it.putExtra("localResId", localResId);
				
	        	startActivity(it);
	        	break;
	        case R.id.assess_submit: 
	        	
	        	// stars is still 0 until a star area has been tapped, so this check blocks an
	        	// empty rating.
	        	if(stars<1){
	        		Toast.makeText(getApplicationContext(), "请至少选择一个 气球", Toast.LENGTH_SHORT).show();
	        	}else{
	        	     String url=AppContext.URL_Host+"giveLocalResAssess";
			         Map<String,String> params= new HashMap<String,String>();
			     		// assessType carries the star count as text, e.g. "2".
			     		params.put("assessType",""+stars);
			     		params.put("localResId", localResId);
			     		// The free-text note is passed through StringUtil.getMaxString with a
			     		// limit of 499 before sending.
			     		params.put("assessDesc",StringUtil.getMaxString(note_input.getText().toString(),499));
				     HttpConnectionUtil conn = new  HttpConnectionUtil(getApplicationContext());
				     // Each tap sends a new request; the handler's weak reference lets the reply
				     // be dropped if the activity is already gone.
				     conn.asyncConnect( url, HttpConnectionUtil.POST, params, new MyHandler(LocalResAssessActivity.this));
			         
	        	}

	        	break;
			default:
				break;
			 }
		}
    };
			 

}
