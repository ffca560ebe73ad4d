/*
 * Hosts a place search view and turns a tapped result into either a city-info screen or a result
 * for the calling activity. onCreate reads the caller's actionAfterSelect extra, then initView
 * binds the header and the PlaceSearchView and registers this activity as its listener, so the
 * view's item taps reach onClickItem, which picks the outcome and closes the screen.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.listener.SearchViewListener;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.PlaceSearchView;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

public class SearchActivity extends QQQActivity implements SearchViewListener{
	RelativeLayout h_previous;
	EditText keyword;
	TextView title;
	LayoutInflater layoutInflater;
	String actionAfterSelect="";
	LinkedList<JSONObject> placeDataList=new LinkedList<JSONObject>();
	Date today=DateUtil.getSystemDate();
	PlaceSearchView psv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		layoutInflater=LayoutInflater.from(this);
		// getStringExtra returns null when the caller sent no such extra; onClickItem compares
		// against the literal, so null simply takes the result branch.
		actionAfterSelect=getIntent().getStringExtra("actionAfterSelect");
		initView();
		currentActivity=SearchActivity.class;
	}
	
	public void onRefreshAutoComplete(String text) {
	}
	public void onSearch(String text) {
	}
	/**
	 * The id argument is a JSON object string of which only cityName is passed on; if parsing
	 * throws, the catch swallows it and the screen stays open.
	 */
	public void onClickItem(String id) {
		Log.e("onClickItem", id);
		try {
			JSONObject data=new JSONObject(id);
			String sceneryId=JSONUtil.getStringValue(data, "sceneryId");
			String cityName=JSONUtil.getStringValue(data, "cityName");
			Log.i("searchCity", data.toString());
			if ("viewCityInfo".equalsIgnoreCase(actionAfterSelect)){
				Intent intent=new Intent(getApplicationContext(), CityInfoActivity.class);
				intent.putExtra("cityName", cityName);
				startActivity(intent);
			}
			else{
				// Callers read the choice with getBundleExtra("placeSelected") and then
				// getString("cityName").
				Intent intent=new Intent();   
    			Bundle bundle = new Bundle();
    			bundle.putString("cityName", cityName);
    			intent.putExtra("placeSelected", bundle);
    			setResult(RESULT_OK, intent); 
			}
			// Reached from both branches, so this screen also closes after opening
			// CityInfoActivity.
			finish();
		} catch (Exception e) {
		}
	}
	private void initView() {
		//menu view
		root=(FrameLayout) findViewById(R.id.root);
		h_previous=(RelativeLayout) findViewById(R.id.h_previous);
        title=(TextView) findViewById(R.id.h_txt);
        psv=(PlaceSearchView) findViewById(R.id.p_search);
        keyword=(EditText)psv.findViewById(R.id.sp_searchtxt);
        psv.setSearchViewListener(this);
        
        title.setText("搜索");
        h_previous.setOnClickListener(menuClick);
	}
	
	View.OnClickListener menuClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			default:
				break;
			}
		}
	};


}
