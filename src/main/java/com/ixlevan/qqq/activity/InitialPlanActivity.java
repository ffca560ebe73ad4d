/*
 * Shows a map where the user picks places of interest and sends them to the server. On create it
 * posts to the "getIntrerest" endpoint. MyHandler's "load" branch fills selectedPlaces from the
 * reply, or with the city from the app's GPS fields if the reply gives none, then updates the
 * count and draws numbered markers. Taps on map POIs or markers, and results from SearchActivity,
 * go through addRemoveCity, updateCityNums and drawSelectedPlaces in that order. The header button
 * posts the chosen city names to "updateInterest"; on success, and on skip, the screen is replaced
 * by NewMainActivity.
 */
package com.ixlevan.qqq.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitialPlanActivity  extends NewMapBaseActivity implements
                    AMap.OnCameraChangeListener, AMap.OnPOIClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener{
	
	RelativeLayout h_func,map_head,skip;
	String startMarkerId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initplan);
		mapView = (MapView) findViewById(R.id.map);

		// The MapView lifecycle call comes before init(), because init() registers listeners on
		// aMap right after initMapSetting().
		mapView.onCreate(savedInstanceState);
		currentActivity = InitialPlanActivity.class;
		init();
		maxPlaceAllowed = 10;
	}

	
	/**
	 * 初始化一些UI元素
	 */
	private void init() {
		root = (FrameLayout) findViewById(R.id.root);
		getScreenParameter();
		map_head = (RelativeLayout)findViewById(R.id.map_head);
		h_func = (RelativeLayout)findViewById(R.id.h_func);
		h_func.setOnClickListener(menuClick);
		
		skip = (RelativeLayout)findViewById(R.id.skip);
		skip.setOnClickListener(menuClick);
		
		locationBtn = (Button) findViewById(R.id.gomylocation);
		locationBtn.setOnClickListener(menuClick);
		
		search = (RelativeLayout) findViewById(R.id.wp_search);
		search.setOnClickListener(menuClick);

		selectedNum = (TextView) findViewById(R.id.cityNum);
		selectedCityScroll = (HorizontalScrollView)findViewById(R.id.selectedCitybar);
		selectedCitys = (LinearLayout)findViewById(R.id.selectedCitys);
		
		initMapSetting();

		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
		aMap.setOnPOIClickListener(this);
		aMap.setOnMapLoadedListener(this);
		
		// The request body is empty; the reply is handled by the "load" branch of MyHandler.
		String url = AppContext.URL_Host + "getIntrerest";
		Map<String,String> params = new HashMap<String,String>();
		
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"load"));
	}
	
	
	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.gomylocation:
				// myLocation is assigned in onMapLoaded from the application's GPS coordinates.
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(myLocation), 300, null);
				break;
			case R.id.wp_search: {
				Intent searchIntent = new Intent(getApplicationContext(),
						SearchActivity.class);
				startActivityForResult(searchIntent,
						LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PLACE);
				break;
			}
			
			case R.id.h_func:
				// With fewer than two places, only a toast is shown and nothing is sent.
				if(selectedPlaces == null || selectedPlaces.size() < 2){
					Toast.makeText(getApplicationContext(),
							"请至少选择2个地点", Toast.LENGTH_SHORT).show();
				} else {
					// Each name is followed by the separator, so "A" and "B" give "A<sep>B<sep>",
					// with a trailing separator.
					StringBuilder pls = new StringBuilder("");
					for(JSONObject p: selectedPlaces){
						pls.append(JSONUtil.getStringValue(p, "cityName")).append(AppContext.City_Separator);
					}
					String url = AppContext.URL_Host + "updateInterest";
					Map<String,String> params = new HashMap<String,String>();
					params.put("cityNames", pls.toString());
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(InitialPlanActivity.this,"save"));
				}
				
				break;
				
			// Leaves without sending anything; finish() removes this screen, so back does not
			// return here.
			case R.id.skip:
				Intent intent = new Intent(getApplicationContext(), NewMainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		editable = true;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		mapView.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// mapStartPos and mapEndPos hold the map's top-left and bottom-right screen corners.
			// For example, a map at (0, 200) with size 1080 x 1500 gives an end of (1080, 1700).
			mapView.getLocationOnScreen(mapStartPos);
			mapEndPos[0] = mapStartPos[0]+mapView.getWidth();
			mapEndPos[1] = mapStartPos[1]+mapView.getHeight();
			
			String guideInd = getConfigValue(AppContext.GuidePage_Plan);
			
			// The guide popup opens only when the GuidePage_Plan config value is not Yes. Yes is
			// then written under that same key.
			if(!AppContext.Yes.equalsIgnoreCase(guideInd)){
				View  popupView = layoutInflater.inflate(R.layout.guide_plan, null);
				mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
	            mPopupWindow.setFocusable(true);
	            // A PopupWindow needs a background drawable before back-key and outside-touch
	            // dismissal work.
	            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
				
				RelativeLayout close = (RelativeLayout)popupView.findViewById(R.id.guide_page);
				close.setBackgroundResource(R.drawable.guide_for_plan);
				close.setOnClickListener(closePopup);
				ContentValues cv = new ContentValues();
				cv.put("name", AppContext.GuidePage_Plan);
				cv.put("value", AppContext.Yes);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
			}
		}
    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the search screen returns without a result, so nothing changes.
		// resultCode is not checked.
		if (requestCode == ADDRESS_REQUEST_FOR_PLACE && data != null) {
			Bundle bundle = data.getBundleExtra("placeSelected");
			String sName = bundle.getString("cityName");
			if(StringUtil.isNotEmpty(sName)){
				JSONObject cityInfo = getCityInfo(sName);
				if(cityInfo != null ){
					addRemoveCity(cityInfo);
					// The camera pans to the city only when citySelected is false after
					// addRemoveCity.
					if(!citySelected){
						aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(JSONUtil.getDoubleValue(cityInfo, "latitude"),
								JSONUtil.getDoubleValue(cityInfo, "longitude"))), 500, null);
					}
					updateCityNums();
					drawSelectedPlaces();
				}
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}


	@Override
	public void onCameraChange(CameraPosition position) {
		Log.d("onCameraChange","onCameraChange  ....");
		changeToNewCamera(position);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		Log.d("onCameraChangeFinish", "onCameraChangeFinish  ....");
		// Markers are redrawn only when the inherited changeCameraDone reports true for the final
		// position.
		if(changeCameraDone(position)){
			drawSelectedPlaces();
		}
	}


	/**
	 * Nothing is drawn here.
	 */
	@Override
	public void drawLine() {

	}
	
	@Override
	public void drawSelectedPlaces() {
		Log.d("drawSelectedPlaces", "coming...");
		if(selectedPlaces != null && selectedPlaces.size()>0){
			// Markers are rebuilt from scratch. aMap.clear() removes every overlay, and markerList
			// is emptied with it so the two stay in step. With an empty list only the markers in
			// markerList are removed, so the city labels stay.
			markerList.clear();
			aMap.clear();
			// Marker icons come from the assets qnumber/num1.png, num2.png and so on, in list
			// order, so the first place gets num1.png. If an asset fails to load, only that
			// place's marker is skipped.
			for(int i=0; i<selectedPlaces.size(); i++){
				JSONObject data = selectedPlaces.get(i);
				LatLng endP = new LatLng(JSONUtil.getDoubleValue(data, "latitude"),
						JSONUtil.getDoubleValue(data, "longitude"));
				try {
					is = am.open("qnumber/num"+(i+1)+".png");
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
					is.close();
					// The anchor (0.5, 1) puts the icon's bottom centre on the coordinate, like a
					// pin.
					Marker mk = aMap.addMarker(new MarkerOptions().anchor(0.5f, 1f).position(endP).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
					markerList.add(mk);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			for(Marker mk : markerList)
				mk.remove();
			markerList.clear();
		}
		
		if(selectedCityScroll != null && selectedCitys != null && 
				selectedCitys.getChildCount()>0){
			Log.d("selectedCitys_ChildCount()",""+selectedCitys.getChildCount());
			// Scrolls the selected-city bar to its last child, so the most recent entry is
			// visible.
			selectedCityScroll.requestChildFocus(selectedCitys, selectedCitys.getChildAt(selectedCitys.getChildCount()-1));
		}
		
	}

	@Override
	public void onMapLoaded() {
		Log.e("onMapLoaded", "coming....");
		// The camera is first centred on the GPS position, then set to zoom 7. Places loaded
		// before the map was ready are drawn here.
		myLocation = new LatLng(QQQApplication.getInstance().gps_Latitude,QQQApplication.getInstance().gps_Longitude);
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(7));
		drawSelectedPlaces();
	}

	@Override
	public void onPOIClick(Poi poi) {
		Log.d("onPOIClick", "onPOIClick  ....");
		JSONObject data = getCityByPOI(poi);
		if(data == null){
			// A POI that maps to no known city only shows a "no information here" toast.
			Toast.makeText(getApplicationContext(), "此地暂无资讯", Toast.LENGTH_SHORT).show();
		} else {
			addRemoveCity(data);
			if(!citySelected){
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(poi.getCoordinate()), 500, null);
			}
			updateCityNums();
			drawSelectedPlaces();
		}
	}
	
	
	private void parseInterestCity(JSONArray iList){
		if(iList != null ){
			try {
				for(int i = 0; i<iList.length(); i++){
					JSONObject ppoint = iList.getJSONObject(i);
					// The lookup key is country, admin level 1 and admin level 2 joined by
					// Addr_Separator; for example "C", "P", "Q" becomes "C<sep>P<sep>Q". Names
					// that do not resolve are dropped. An exception stops the loop, but cities
					// already added stay.
					JSONObject cityInfo = getCityInfoByCityName(JSONUtil.getStringValue(ppoint, "country")+ AppContext.Addr_Separator+
							JSONUtil.getStringValue(ppoint, "adminAreaLevel1") + AppContext.Addr_Separator +
							JSONUtil.getStringValue(ppoint, "adminAreaLevel2"));
					if(cityInfo != null){
						selectedPlaces.add(cityInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("parseInterestCity", e.getMessage());
			}
		}
	}


	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
		for(Marker mk: markerList){
			// A marker matches when both coordinates are exactly equal, and only markers in
			// markerList are checked. Returning false leaves the tap to the map's default marker
			// handling as well.
			if(clickedMarker.getPosition().latitude == mk.getPosition().latitude
					&& clickedMarker.getPosition().longitude == mk.getPosition().longitude){
				JSONObject data = getCityByCenterLatLong(clickedMarker.getPosition().latitude, clickedMarker.getPosition().longitude);
				addRemoveCity(data);
				updateCityNums();
				drawSelectedPlaces();
				break;
			}
		}
		return false;
	}
	
	
	
	/**
	 * The handler holds the activity through a WeakReference, so a late reply does not keep a
	 * closed screen alive. Replies that arrive after the activity is gone are dropped. The type
	 * string picks the branch: "save" or "load".
	 */
	static class MyHandler extends Handler
	{
		 WeakReference<InitialPlanActivity> mActivityReference;
		 String type;
		 MyHandler(InitialPlanActivity activity,String type) {
		 	mActivityReference= new WeakReference<InitialPlanActivity>(activity);
		 	this.type = type;
		 }
		 @Override
		 public void handleMessage(final Message msg) {
			 final InitialPlanActivity activity = mActivityReference.get();
			 if (activity != null) {
				 try {
					 if("save".equalsIgnoreCase(type)){
						 // msg.obj is read as a JSON string whose "status" field decides between
						 // success and failure.
						 String response = (String) msg.obj;
						 JSONObject statusJson = new JSONObject(response);
						 if(AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(statusJson, "status"))){
							 Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
							 
							 Intent intent = new Intent(activity, NewMainActivity.class);
							 activity.startActivity(intent);
							 activity.overridePendingTransition(R.anim.alphain, R.anim.alphout);
							 
							 activity.finish();
						 } else {
							 Toast.makeText(activity, "保存失败，请稍候再试！", Toast.LENGTH_SHORT).show();
						 }
					 } else if("load".equalsIgnoreCase(type)){
						 // selectedPlaces is reached here without an activity reference, so it is
						 // a static field shared by every instance. Clearing it first keeps a
						 // repeated load from adding duplicates.
						 selectedPlaces.clear();
						 String response = (String) msg.obj;
						 RespData list = HttpConnectionUtil.parseDataStr(response);
						 if(AppContext.Success.equalsIgnoreCase(list.status)&& list.body1List!=null &&
								 list.body1List.length()>0){
							 activity.parseInterestCity(list.body1List);
						 }
						 // If the server gives no usable city, the user's current GPS city is
						 // preselected, if it resolves.
						 if(selectedPlaces==null || selectedPlaces.size()<1){
							 String currentCity = QQQApplication.getInstance().gps_country+AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel1
									 +AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel2;
							 JSONObject cjob = activity.getCityInfoByCityName(currentCity);
							 if(cjob!=null){
								 selectedPlaces.add(cjob);
							 }
						 }
						 // The count is updated before the redraw, matching the order used by the
						 // tap handlers.
						 activity.updateCityNums();
						 activity.drawSelectedPlaces();
					 }
						
				 } catch (Exception e) {
					 e.printStackTrace();
					 // Only a failed save shows an error toast. A failed load is silent and leaves
					 // selectedPlaces as far as it was filled.
					 if("save".equalsIgnoreCase(type)){
						 Toast.makeText(activity, "保存失败，请稍候再试！", Toast.LENGTH_SHORT).show();
					 }
				 }
			 }
		 }
	 }


}
