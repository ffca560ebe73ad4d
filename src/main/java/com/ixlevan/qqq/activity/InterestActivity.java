/*
 * Lets the user choose up to three places they want to visit and save them to the server. loadData
 * posts the device's GPS location, and MyHandler fills the nine hot-place buttons and rebuilds the
 * saved choices from the reply. Taps on a hot place, results from NewPlaceSelectActivity and taps
 * on a chosen chip all edit the shared selectedPlace list, then call showSelectCity to redraw the
 * three chips and highlight matching hot places. Save turns each choice back into address levels,
 * posts them, and on success opens NewMainActivity and finishes.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class InterestActivity extends QQQActivity{

	RelativeLayout prev;
	TextView title;
	TextView save;

	/**
	 * Opens NewPlaceSelectActivity through menuClick to pick places beyond the hot list.
	 */
	TextView morePlace;
	/**
	 * The nine hot-place buttons; the load reply sets each one's text and its tag, the address
	 * path used to match selections.
	 */
	TextView h_hot_1;
	TextView h_hot_2;
	TextView h_hot_3;
	TextView h_hot_4;
	TextView h_hot_5;
	TextView h_hot_6;
	TextView h_hot_7;
	TextView h_hot_8;
	TextView h_hot_9;

	/**
	 * The three chips for chosen places; showSelectCity sets their text, tag and visibility from
	 * selectedPlace.
	 */
	TextView h_select_1;
	TextView h_select_2;
	TextView h_select_3;

	/**
	 * Chosen places in order, oldest first; each map holds one entry whose key is the address path
	 * (levels joined by Addr_Separator) and whose value is the display name. Code reads the first
	 * key of each map, so an entry must never be empty.
	 */
	LinkedList<Map<String, String>> selectedPlace = new LinkedList<Map<String,String>>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intrerest);
		
		initView();
		currentActivity = InterestActivity.class;
		// Runs after initView because MyHandler writes into the views it looks up.
		loadData();
		
	}

	private void initView(){
		prev = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView)findViewById(R.id.h_txt);
		title.setText("想去的地方");
		save=(TextView)findViewById(R.id.save);
		morePlace = (TextView)findViewById(R.id.i_hot_000);
		morePlace.setOnClickListener(menuClick);
		save.setOnClickListener(menuClick);
		h_hot_1 = (TextView)findViewById(R.id.i_hot_1);
		h_hot_2 = (TextView)findViewById(R.id.i_hot_2);
		h_hot_3 = (TextView)findViewById(R.id.i_hot_3);
		h_hot_4 = (TextView)findViewById(R.id.i_hot_4);
		h_hot_5 = (TextView)findViewById(R.id.i_hot_5);
		h_hot_6 = (TextView)findViewById(R.id.i_hot_6);
		h_hot_7 = (TextView)findViewById(R.id.i_hot_7);
		h_hot_8 = (TextView)findViewById(R.id.i_hot_8);
		h_hot_9 = (TextView)findViewById(R.id.i_hot_9);

		h_select_1 = (TextView)findViewById(R.id.i_select_1);
		h_select_2 = (TextView)findViewById(R.id.i_select_2);
		h_select_3 = (TextView)findViewById(R.id.i_select_3);
		
		h_hot_1.setOnClickListener(cityClick);
		h_hot_2.setOnClickListener(cityClick);
		h_hot_3.setOnClickListener(cityClick);
		h_hot_4.setOnClickListener(cityClick);
		h_hot_5.setOnClickListener(cityClick);
		h_hot_6.setOnClickListener(cityClick);
		h_hot_7.setOnClickListener(cityClick);
		h_hot_8.setOnClickListener(cityClick);
		h_hot_9.setOnClickListener(cityClick);
		
		h_select_1.setOnClickListener(removeSelectCityClick);
		h_select_2.setOnClickListener(removeSelectCityClick);
		h_select_3.setOnClickListener(removeSelectCityClick);
	    prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Adds the tapped hot place unless its tag already matches a chosen key (ignoring case), then
	 * redraws; a repeated tap leaves the list unchanged.
	 */
	View.OnClickListener cityClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean notIn = true;
			String tag = "";
			switch (v.getId()) {
			case R.id.i_hot_1:
				tag = (String)h_hot_1.getTag();
				break;
			case R.id.i_hot_2:
				tag = (String)h_hot_2.getTag();
				break;
			case R.id.i_hot_3:
				tag = (String)h_hot_3.getTag();
				break;
			case R.id.i_hot_4:
				tag = (String)h_hot_4.getTag();
				break;
			case R.id.i_hot_5:
				tag = (String)h_hot_5.getTag();
				break;
			case R.id.i_hot_6:
				tag = (String)h_hot_6.getTag();
				break;
			case R.id.i_hot_7:
				tag = (String)h_hot_7.getTag();
				break;
			case R.id.i_hot_8:
				tag = (String)h_hot_8.getTag();
				break;
			case R.id.i_hot_9:
				tag = (String)h_hot_9.getTag();
				break;


			default:
				break;
			}
			
			// The instance made here is overwritten in the loop and only serves as a placeholder.
			Map<String, String> tm = new HashMap<String, String>();
			
			for(int i=0; i< selectedPlace.size(); i++){
				tm = selectedPlace.get(i);
				if(tm!=null){
					Set<String> keys = tm.keySet();
					if(keys!=null){
						String k = keys.iterator().next();
						if(k.equalsIgnoreCase(tag)){
							notIn = false;
							break;
						}
					}
				}
			}
			
			if(notIn){
				TextView tv = (TextView)v;
				tm = new HashMap<String, String>();
				tm.put(tag, tv.getText().toString());
				selectedPlace.add(tm);
				// The add comes before the trim, so the list stays at three: with A, B, C chosen,
				// tapping D gives A, B, C, D, and the oldest is dropped to leave B, C, D.
				if(selectedPlace.size()>=4){
					selectedPlace.remove(0);
				}
			}
			Log.d("defalut","add "+tag+",  notin="+notIn+",   selectedPlace size="+selectedPlace.size());
			
			showSelectCity();
		}
	};
	
	/**
	 * Removes the first chosen entry whose key matches the tapped chip's tag, ignoring case.
	 * showSelectCity then refills the chips from the start, so later choices move up one slot.
	 */
	View.OnClickListener removeSelectCityClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, String> tm = new HashMap<String, String>();
			String tag = "";
			switch (v.getId()) {
			case R.id.i_select_1:
				tag = (String)h_select_1.getTag();
				break;
			case R.id.i_select_2:
				tag = (String)h_select_2.getTag();
				break;
			case R.id.i_select_3:
				tag = (String)h_select_3.getTag();
				break;
			default:
				break;
			}
			Log.d("remove","remove "+tag);
			for(int i=0; i< selectedPlace.size(); i++){
				tm = selectedPlace.get(i);
				if(tm!=null){
					String k = tm.keySet().iterator().next();
					if(tag.equalsIgnoreCase(k)){
						selectedPlace.remove(i);
						break;
					}
				}
			}
			v.setVisibility(View.GONE);
			showSelectCity();
		}
	};
	
	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
					case R.id.i_hot_000:// 添加地点
				
						// The picker gets the current choices so it can show them, plus a limit of
						// three and a title.
						Intent i2 = new Intent(getApplicationContext(), NewPlaceSelectActivity.class);
						
						// With nothing chosen, the GPS country, level 1 and level 2, joined by
						// Addr_Separator, serve as the starting place.
						if(selectedPlace.size()<1){
							i2.putExtra("placeSelected",QQQApplication.getInstance().gps_country+AppContext.Addr_Separator
								+QQQApplication.getInstance().gps_adminAreaLevel1+AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel2);
						}else{
							// Keys of up to three choices are joined with ";" in list order, for
							// example "X" and "Y" become "X;Y".
							Map<String, String> tm = selectedPlace.get(0);
							StringBuffer sstr = new StringBuffer("");
							sstr.append(tm.keySet().iterator().next());
							
							if(selectedPlace.size()>1){
								tm = selectedPlace.get(1);
								sstr.append(";").append(tm.keySet().iterator().next());
							}
							if(selectedPlace.size()>2){
								tm = selectedPlace.get(2);
								sstr.append(";").append(tm.keySet().iterator().next());
							}
							i2.putExtra("placeSelected", sstr.toString());
						}
						i2.putExtra("maxPlace", 3);
						i2.putExtra("title","想去地，最多3个");
						i2.putExtra("popUpWhenClick", true);
						
						startActivityForResult(i2, ADDRESS_REQUEST_FOR_INTREREST);
						
					break;
					case R.id.save:
						// Sends each choice as slot-numbered fields, where country_1 and
						// adminAreaLevel1_1 belong to the first choice. Slots with no choice are
						// left out of the request.
						String url=AppContext.URL_Host+"updateInterest";
						
						Map<String,String> params = new HashMap<String, String>();
						Map<String, String> tm = new HashMap<String, String>();
						
						if(selectedPlace.size()>0){
							tm = selectedPlace.get(0);
							// Splits the stored key back into levels, and any level beyond the
							// parts present is sent as an empty string. A key "A"+sep+"B" gives
							// country "A", level 1 "B", and empty levels 2 to 5.
							String[] ds = tm.keySet().iterator().next().split(AppContext.Addr_Separator);
							
							params.put("country_1", ds[0]);
							params.put("adminAreaLevel1_1",ds.length>1?ds[1]:"");
							params.put("adminAreaLevel2_1",ds.length>2?ds[2]:"");
							params.put("adminAreaLevel3_1",ds.length>3?ds[3]:"");
							params.put("adminAreaLevel4_1",ds.length>4?ds[4]:"");
							params.put("adminAreaLevel5_1",ds.length>5?ds[5]:"");
						}
						

						if(selectedPlace.size()>1){
							tm = selectedPlace.get(1);
							String[] ds = tm.keySet().iterator().next().split(AppContext.Addr_Separator);
							
							params.put("country_2", ds[0]);
							params.put("adminAreaLevel1_2",ds.length>1?ds[1]:"");
							params.put("adminAreaLevel2_2",ds.length>2?ds[2]:"");
							params.put("adminAreaLevel3_2",ds.length>3?ds[3]:"");
							params.put("adminAreaLevel4_2",ds.length>4?ds[4]:"");
							params.put("adminAreaLevel5_2",ds.length>5?ds[5]:"");
						}

						if(selectedPlace.size()>2){
							tm = selectedPlace.get(2);
							String[] ds = tm.keySet().iterator().next().split(AppContext.Addr_Separator);
							
							params.put("country_3", ds[0]);
							params.put("adminAreaLevel1_3",ds.length>1?ds[1]:"");
							params.put("adminAreaLevel2_3",ds.length>2?ds[2]:"");
							params.put("adminAreaLevel3_3",ds.length>3?ds[3]:"");
							params.put("adminAreaLevel4_3",ds.length>4?ds[4]:"");
							params.put("adminAreaLevel5_3",ds.length>5?ds[5]:"");
						}
						
						HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
						// The reply arrives through MyHandler with type "save", which decides
						// between going to the main screen and showing an error toast.
						conn.asyncConnect(url, HttpConnectionUtil.POST , params, new MyHandler(InterestActivity.this, "save"));
					break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posts all six GPS address levels, so the server can return hot places and saved interests;
	 * the reply is handled as "load".
	 */
	private void loadData(){
		String url=AppContext.URL_Host+"getHotAndInterest";
		
		Map<String,String> params = new HashMap<String, String>();
		params.put("country", QQQApplication.getInstance().gps_country);
		params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
		params.put("adminAreaLevel2",QQQApplication.getInstance().gps_adminAreaLevel2);
		params.put("adminAreaLevel3",QQQApplication.getInstance().gps_adminAreaLevel3);
		params.put("adminAreaLevel4",QQQApplication.getInstance().gps_adminAreaLevel4);
		params.put("adminAreaLevel5",QQQApplication.getInstance().gps_adminAreaLevel5);
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST , params, new MyHandler(InterestActivity.this, "load"));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ADDRESS_REQUEST_FOR_INTREREST && data !=null) { 
			// The picker returns its choices as a string list inside a bundle extra, both named
			// "placeSelected".
			ArrayList<String> pl = data.getBundleExtra("placeSelected").getStringArrayList("placeSelected");
			
			if(pl!=null && pl.size()>0){
				// Before each of up to three returned places, the oldest choice is evicted once
				// the list holds three. parsePlace may still skip the new place as a duplicate, so
				// the list can end up shorter than before.
				if(selectedPlace.size()>=3){
					selectedPlace.remove(0);
				}
				parsePlace(pl.get(0));
				if(pl.size()>1){
					if(selectedPlace.size()>=3){
						selectedPlace.remove(0);
					}
					parsePlace(pl.get(1));
				}
				if(pl.size()>2){
					if(selectedPlace.size()>=3){
						selectedPlace.remove(0);
					}
					parsePlace(pl.get(2));
				}
				showSelectCity();
			}
			
		}
	}

	/**
	 * Redraws in two passes: chips first, then the highlighting of hot places. It is called after
	 * every change to selectedPlace.
	 */
	private void showSelectCity(){
		// Clears all three chips first, so a chip whose entry was removed does not keep its old
		// text or tag.
		h_select_1.setTag("");
		h_select_1.setVisibility(View.GONE);
		h_select_2.setTag("");
		h_select_2.setVisibility(View.GONE);
		h_select_3.setTag("");
		h_select_3.setVisibility(View.GONE);
		Log.d("showselect", "size=" + selectedPlace.size());
		int i = 0;
		// Only the first three entries are shown. Chip ids are looked up by name, so the layout
		// must define i_select_1 to i_select_3 in this package.
		for (i = 0; i < selectedPlace.size() && i < 3; i++) {
			Map<String, String> tm = selectedPlace.get(i);

			if (tm != null) {
				Set<String> keys = tm.keySet();
				if (keys != null) {
					String k = keys.iterator().next();
					int id = getResources().getIdentifier("i_select_"+(i+1), "id", "com.ixlevan.qqq");
					TextView tv = (TextView) findViewById(id);
					tv.setText(tm.get(k));
					tv.setVisibility(View.VISIBLE);
					tv.setTag(k);
					tv.setClickable(true);
					Log.d("showselect", "i=" + (i) + "  tag=" + k  +", name="+ tm.get(k));
				}
			}
		}
		int ii = 0;
		for (ii = 1; ii <= 9; ii++) {
			int id = getResources().getIdentifier("i_hot_"+ii, "id", "com.ixlevan.qqq");
			TextView ttv = (TextView) findViewById(id);
			if(ttv!=null){
				String tag = (String)ttv.getTag();
				// Hot buttons without a tag (not filled by the load reply) are skipped. The others
				// are reset to the plain style and then turned blue if their tag matches any
				// chosen key, ignoring case.
				if(StringUtil.isNotEmpty(tag)){
					ttv.setBackgroundResource(R.drawable.shape_line_no_round);
					ttv.setTextColor(getResources().getColor(R.color.black_txt));
					
					// Reuses i from the chip loop; it is restarted at zero for each hot button.
					for (i = 0; i < selectedPlace.size() && i < 3; i++) {
						Map<String, String> tm = selectedPlace.get(i);
						
						if (tm != null) {
							Set<String> keys = tm.keySet();
							if (keys != null) {
								String k = keys.iterator().next();
								if(tag.equalsIgnoreCase(k)){
									ttv.setBackgroundResource(R.drawable.shape_line_no_round_blue);	
									ttv.setTextColor(getResources().getColor(R.color.blue));
								}
							}
						}
					
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Builds the key and display name from a picker or server address and appends it unless the
	 * exact key is already present. This check is case-sensitive, unlike the click handlers.
	 */
	private void parsePlace(String address){
		Map<String, String> tm = new HashMap<String, String>();
		// String.split treats Addr_Separator as a regular expression. Country is always kept,
		// level 1 is appended when it or level 2 is non-empty, level 2 only when non-empty, and
		// the display name is the last non-empty level: parts "A", "", "C" give key
		// "A"+sep+sep+"C" and name "C".
		String[] ds = address.split(AppContext.Addr_Separator);

		StringBuilder psb = new StringBuilder("");
		psb.append(ds[0]);
		String lastAddress=ds[0];
		// Level 1 is kept even when empty if level 2 follows, so level 2 stays in the third
		// position after splitting.
		if(ds.length>1 && (StringUtil.isNotEmpty(ds[1]) || (ds.length>2 && StringUtil.isNotEmpty(ds[2])))){
			psb.append(AppContext.Addr_Separator).append(ds[1]);
			if(StringUtil.isNotEmpty(ds[1])){
				lastAddress = ds[1];
			}

		}
		if(ds.length>2 && StringUtil.isNotEmpty(ds[2])){
			psb.append(AppContext.Addr_Separator).append(ds[2]);
			lastAddress = ds[2];
		}
		
		tm.put(psb.toString(), lastAddress);
		boolean notSelected = true;
		// The loop continues past a match, but the result is only whether any entry has this key.
		for(Map<String, String> sMap : selectedPlace){
			if(sMap.keySet().contains(psb.toString())){
				notSelected = false;
			}
		}
		if(notSelected){
			selectedPlace.add(tm);
		}
	}
	
	/**
	 * Gets one network reply per instance; type says whether it answers loadData or save. The
	 * activity is held weakly, and replies that arrive after the activity is collected are
	 * ignored.
	 */
	static class MyHandler extends Handler {  
		WeakReference<InterestActivity> mActivityReference;  
		String type;
		
	    MyHandler(InterestActivity activity, String t) {
	        mActivityReference= new WeakReference<InterestActivity>(activity);  
	        type = t;
	    }  
	    
	    @Override  
	    public void handleMessage(Message msg) {  
	    	
	    	InterestActivity activity = mActivityReference.get();
	    	if(activity != null){
	    		// JSON or parse failures are printed and otherwise ignored, leaving the screen as
	    		// it was.
	    		try{
			    	if("load".equalsIgnoreCase(type)){
				    	String response = (String) msg.obj;
				    	RespData list = HttpConnectionUtil.parseDataStr(response);
				    	if(AppContext.Success.equalsIgnoreCase(list.status)){
				    		if(list.body1List!=null && list.body1List.length()>0){
				    			// body1List is not used
				    		}
				    		// Hot place i goes into button i_hot_(i+1) and shows level 2 as its
				    		// name. Its tag always has three parts joined by Addr_Separator, even
				    		// when a level is empty.
				    		if(list.body2List!=null && list.body2List.length()>0){
				    			for(int i=0; i<list.body2List.length(); i++){
				    				JSONObject obj = (JSONObject) list.body2List.get(i);
				    				int id = activity.getResources().getIdentifier("i_hot_"+(i+1), "id", "com.ixlevan.qqq");
									TextView tv = (TextView) activity.findViewById(id);
									tv.setText(obj.getString("adminAreaLevel2"));
									tv.setVisibility(View.VISIBLE);
									tv.setTag(obj.getString("country") + AppContext.Addr_Separator + obj.getString("adminAreaLevel1") + AppContext.Addr_Separator + obj.getString("adminAreaLevel2"));
									tv.setClickable(true);
				    			}
				    			
				    		}
				    		// Saved interests are put in the same form parsePlace expects
				    		// (country, then level 1 if it or level 2 is present, then level 2),
				    		// so duplicates are dropped there.
				    		if(list.body3List!=null && list.body3List.length()>0){
				    			for(int i=0; i<list.body3List.length(); i++){
				    				JSONObject obj = (JSONObject) list.body3List.get(i);
				    				
				    				StringBuilder sb = new StringBuilder(obj.getString("country"));
				    				if(StringUtil.isNotEmpty(obj.getString("adminAreaLevel1")) || StringUtil.isNotEmpty(obj.getString("adminAreaLevel2"))){
				    					sb.append(AppContext.Addr_Separator).append(obj.getString("adminAreaLevel1"));
				    				}
				    				if(StringUtil.isNotEmpty(obj.getString("adminAreaLevel2"))){
				    					sb.append(AppContext.Addr_Separator).append(obj.getString("adminAreaLevel2"));
				    				}
									activity.parsePlace(sb.toString());
				    			}
				    			
				    		}
				    		// Runs after both lists are applied, so saved choices that match a hot
				    		// place appear highlighted.
				    		activity.showSelectCity();
				    	}
			    	}else{
			    		String response = (String) msg.obj;
			    		JSONObject h = new JSONObject(response);
			    		// A reply without a status field, or with another status, shows the
			    		// failure toast.
			    		if(h.has("status") && AppContext.Success.equalsIgnoreCase(h.getString("status"))){
			    			// Records on the application whether the user now has any interests:
			    			// Yes when places were saved, and an empty string when the list was
			    			// empty.
			    			if(activity.selectedPlace==null || activity.selectedPlace.isEmpty()){
			    				QQQApplication.getInstance().appParam.put("hasIntrerest", "");
			    			}else{
			    				QQQApplication.getInstance().appParam.put("hasIntrerest", AppContext.Yes);
			    			}
			    			
			    			Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
			    			// On success the main screen opens with a fade transition and this
			    			// activity finishes.
			    			Intent i = new Intent(activity, NewMainActivity.class);
			    		    activity.startActivity(i);
			    		    activity.overridePendingTransition(R.anim.alphain, R.anim.alphout);
							activity.finish();
			    		}else{
			    			Toast.makeText(activity, "保存失败，请稍候再试！", Toast.LENGTH_SHORT).show();
			    		}
			    	}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
}
