/*
 * Hosts three apply fragments in a swipeable pager, under a header with a back button and a status
 * filter dropdown. initAllFields runs once from onCreate after the layout is set. It binds the
 * views, wires one shared click listener and attaches the pager adapter. Tab taps and page swipes
 * both go through changeTab, so the highlighted tab follows the visible page. The filter popup
 * updates the status field and the header label, then sends the new status as a broadcast instead
 * of calling the fragments directly.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.MyFragmentPagerAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.ApplyEventFragment;
import com.ixlevan.qqq.fragment.ApplyLocalResFragment;
import com.ixlevan.qqq.fragment.ApplyTravelInfoFragment;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import java.util.ArrayList;

/**
 * QQQ APP my apply activity
 */
public class MyApplyActivity extends QQQActivity {
	
	LinearLayout ll,loading;
	
	LinearLayout func1,func2;
	ImageView func1Img,func2Img;
	TextView title, func2Txt;
	RelativeLayout planSection, resSection, eventSection;
	TextView planTxt, resTxt, eventTxt;
	View line0,line1,line2;
	NoPreloadViewPager vp;
	ArrayList<Fragment> fragList = new ArrayList<Fragment>();
	MyFragmentPagerAdapter adapter;
	/**
	 * Current status filter. It starts at the processed value, matching the header label set in
	 * initAllFields, and each filter choice replaces it before it is broadcast.
	 */
	public String status = AppContext.Processed_Yes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initAllFields, which looks up every view by id and would
		// otherwise get null.
		setContentView(R.layout.activity_myapply);
		Log.d("MyApplyActivity", "onCreate...");	

		initAllFields();		// init all fields
		currentActivity = MyApplyActivity.class;	// remember the current activity
	}

	/**
	 * click event listener
	 */
	View.OnClickListener onClick = new View.OnClickListener(){
		public void onClick(View v){
			// One listener serves the three tabs, the back button and the filter button, and it
			// dispatches on the clicked view's id.
			switch(v.getId()){
				case R.id.plansec:
					// Tab index 0 matches the first fragment added to fragList, so highlighting
					// and paging use the same number.
					changeTab(0);
					vp.setCurrentItem(0);
					break;
				case R.id.ressec:
					changeTab(1);
					vp.setCurrentItem(1);
					break;
				case R.id.eventsec:
					changeTab(2);
					vp.setCurrentItem(2);
					break;
				case R.id.h_func1://back button
					finish();
					break;
				case R.id.h_func2:
			    	// A new popup is inflated on every tap, so the selection marks start from the
			    	// layout's defaults and only the mark matching status is shown below.
			    	final View popupView = layoutInflater.inflate(R.layout.popup_status_filter, null);

			        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

			        mPopupWindow.setFocusable(true);
			        // Giving the popup a background drawable lets touches outside it dismiss it on
			        // older Android versions.
			        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());  
			        // Anchors the popup just below the filter button that was tapped.
			        mPopupWindow.showAsDropDown(v);

			        RelativeLayout filter_ok = (RelativeLayout)popupView.findViewById(R.id.filter_ok);
			        RelativeLayout filter_process = (RelativeLayout)popupView.findViewById(R.id.filter_processing);
			        RelativeLayout filter_fail = (RelativeLayout)popupView.findViewById(R.id.filter_fail);
			        ImageView ok_selected = (ImageView) popupView.findViewById(R.id.ok_selected);
			        ImageView processing_selected = (ImageView) popupView.findViewById(R.id.processing_selected);
			        ImageView fail_selected = (ImageView) popupView.findViewById(R.id.fail_selected);

			        // Calling equalsIgnoreCase on the constant means a null status causes no
			        // error; if status matches none of the checks, no mark is shown.
			        if(AppContext.Processed_Yes.equalsIgnoreCase(status)){
			        	ok_selected.setVisibility(View.VISIBLE);
			        }else if(AppContext.Processed_Processing.equalsIgnoreCase(status)){
			        	processing_selected.setVisibility(View.VISIBLE);
			        }else if(AppContext.Fail.equalsIgnoreCase(status)){
			        	fail_selected.setVisibility(View.VISIBLE);
			        }

			        // The null checks skip wiring any option whose row is absent from the inflated
			        // layout.
			        if(filter_ok != null){
			        	filter_ok.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Each option sets status, updates the header label and closes the
								// popup, then broadcasts the same status string under the
								// applyStatus action with the extra key status. The other two
								// options repeat this with their own values.
								status = AppContext.Processed_Yes;
								func2Txt.setText("\u5df2\u901a\u8fc7");
								closePopup();
								// broadcast the new status filter
								Intent intent = new Intent();
								intent.setAction("com.ixlevan.qqq.applyStatus");
								intent.putExtra("status", status);
								// Sent through the application context, so any receiver registered
								// for this action gets it, not only this activity's fragments.
								getApplicationContext().sendBroadcast(intent);
							}		        		
			        	});
			        }
			        if(filter_process != null){
			        	filter_process.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								status = AppContext.Processed_Processing;
								func2Txt.setText("\u5f85\u5904\u7406");
								closePopup();								
								// broadcast the new status filter
								Intent intent = new Intent();
								intent.setAction("com.ixlevan.qqq.applyStatus");
								intent.putExtra("status", status);
								getApplicationContext().sendBroadcast(intent);
							}		        		
			        	});
			        }
			        if(filter_fail != null){
			        	filter_fail.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								status = AppContext.Processed_Fail;
								func2Txt.setText("\u672a\u901a\u8fc7");
								closePopup();	
								// broadcast the new status filter
								Intent intent = new Intent();
								intent.setAction("com.ixlevan.qqq.applyStatus");
								intent.putExtra("status", status);
								getApplicationContext().sendBroadcast(intent);
							}		        		
			        	});
			        }
				break;
			}
		}		
	};
	
	/**
	 * init all fields
	 */
	private void initAllFields(){
		func1 = (LinearLayout) findViewById(R.id.h_func1);
		func1Img = (ImageView) findViewById(R.id.func1img);
		title = (TextView) findViewById(R.id.h_txt);
		func2 = (LinearLayout) findViewById(R.id.h_func2);
		func2Txt = (TextView) findViewById(R.id.func2txt);
		func2Img = (ImageView) findViewById(R.id.func2img);
		
		func1Img.setImageDrawable(getResources().getDrawable(R.drawable.ic_previous));
		func2Img.setImageDrawable(getResources().getDrawable(R.drawable.down_orange));

		title.setText("\u6211\u7684\u7533\u8bf7");
		// The initial label goes with the starting status, so the header and the popup marks agree
		// before any choice is made.
		func2Txt.setText("\u5df2\u901a\u8fc7");
		
		func1.setVisibility(View.VISIBLE);
		func2.setVisibility(View.VISIBLE);
		
		planSection = (RelativeLayout) findViewById(R.id.plansec);
		resSection = (RelativeLayout) findViewById(R.id.ressec);
		eventSection = (RelativeLayout) findViewById(R.id.eventsec);
		planTxt = (TextView) findViewById(R.id.plantxt);
		resTxt = (TextView) findViewById(R.id.restxt);
		eventTxt = (TextView) findViewById(R.id.eventtxt);
		// The divider ids count from one while the fields count from zero, so line0 is the
		// underline of the first tab.
		line0 = findViewById(R.id.line1);
		line1 = findViewById(R.id.line2);
		line2 = findViewById(R.id.line3);
		
		func1.setOnClickListener(onClick);
		func2.setOnClickListener(onClick);
		
		planSection.setOnClickListener(onClick);
		resSection.setOnClickListener(onClick);
		eventSection.setOnClickListener(onClick);	

		vp = (NoPreloadViewPager) findViewById(R.id.page_vp);		//get view pager
		// The order of adding fixes the page indices 0, 1 and 2, which changeTab and the click
		// handler rely on.
		fragList.add(new ApplyTravelInfoFragment());		//add fragment list
		fragList.add(new ApplyLocalResFragment());
		fragList.add(new ApplyEventFragment());
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),fragList);	//set adapter fragment list
        vp.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        vp.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position,float offset, int offsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Keeps the tab highlight in step when the user swipes instead of tapping a
					// tab.
					changeTab(position);
					Log.d("currentPage", "ViewPager ="+position);
				}	
        });
	}
	
	/**
	 * highlight the tab at the given position
	 * @param pos (position)
	 */
	private void changeTab(int pos){
		// Every tab is first reset to black text and a white underline, so only the one chosen
		// below ends up highlighted.
		planTxt.setTextColor(getResources().getColor(R.color.black_txt));
        resTxt.setTextColor(getResources().getColor(R.color.black_txt));
        eventTxt.setTextColor(getResources().getColor(R.color.black_txt));
        
        line0.setBackgroundColor(getResources().getColor(R.color.white));
        line1.setBackgroundColor(getResources().getColor(R.color.white));
        line2.setBackgroundColor(getResources().getColor(R.color.white));
		
		if(pos == 0){
			planTxt.setTextColor(getResources().getColor(R.color.head_orange));
	        line0.setBackgroundColor(getResources().getColor(R.color.head_orange));
		}else if(pos == 1){
			resTxt.setTextColor(getResources().getColor(R.color.head_orange));
			line1.setBackgroundColor(getResources().getColor(R.color.head_orange));
		}else{
			// Any position other than 0 or 1 lands here; for example, 2 highlights eventTxt and
			// line2.
			eventTxt.setTextColor(getResources().getColor(R.color.head_orange));
			line2.setBackgroundColor(getResources().getColor(R.color.head_orange));
		}
	}	
}
