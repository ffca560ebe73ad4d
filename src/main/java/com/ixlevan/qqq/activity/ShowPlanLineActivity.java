/*
 * Shows a saved travel plan on an AMap map: it reads a plan id from the starting intent, posts it
 * to the getJourneyAndPlan endpoint, and the response handler fills the shared planned and visited
 * city lists before drawing them. Planned cities become a dotted route with a start-point marker
 * and, above zoom level 6, a direction arrow on each leg; visited cities become a solid route.
 * Camera and map-load callbacks redraw or hide the routes. Tapping a POI or marker opens the city
 * info screen for the matching city. The handler sets editable to false after every load, so the
 * screen only displays the plan.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPlanLineActivity extends NewMapBaseActivity implements
		AMap.OnCameraChangeListener, AMap.OnPOIClickListener, AMap.OnMarkerClickListener, AMap.OnMapLoadedListener{
	TextView title;

	RelativeLayout h_previous;
	RelativeLayout next_btn;
	RelativeLayout h_func;
	RelativeLayout map_head;
	RelativeLayout search;

	/**
	 * Dotted planned-route line from the last drawLine, kept so the next redraw or a camera change
	 * can take it off the map.
	 */
	Polyline preSelectPolyline = null;
	/**
	 * Solid visited-city line, replaced only when there are at least two visited cities to draw.
	 */
	Polyline preVisitPolyline = null;

	boolean citySelected = false;

	Button locationBtn;

	/**
	 * Map-assigned id of the start-point marker, empty until drawStartIcon first places one;
	 * drawStartIcon finds the marker again by this id instead of holding the Marker itself.
	 */
	String startMarkerId = "";
	/**
	 * Trimmed planId extra, sent as the planId parameter of the load request in init.
	 */
	String originalPlanId = "";
	/**
	 * Flags copied from the first body1List entry; the plan and journey lists are parsed only when
	 * the value equals AppContext.Yes, ignoring case.
	 */
	String hasPlan = "";
	String hasJourney = "";

	/**
	 * Arrow markers from the last drawLine, removed and cleared at the start of every drawLine so
	 * arrows do not pile up across redraws.
	 */
	List<Marker> arrowMarker = new ArrayList<Marker>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before init runs, because init sends this id in the load request.
		originalPlanId = StringUtil.trim(this.getIntent().getStringExtra("planId"));
		
		setContentView(R.layout.activity_newplan);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		currentActivity = ShowPlanLineActivity.class;
		init();
	}

	private void init() {
		root = (FrameLayout) findViewById(R.id.root);
		getScreenParameter();
		map_head = (RelativeLayout) findViewById(R.id.map_head);
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		next_btn = (RelativeLayout) findViewById(R.id.plan_next);

		h_func = (RelativeLayout) findViewById(R.id.h_func);

		h_previous.setOnClickListener(menuClick);

		// Only the back, search and my-location controls stay active on this screen.
		next_btn.setVisibility(View.GONE);
		h_func.setVisibility(View.GONE);

		String titleText = this.getIntent().getStringExtra("title");
		// A missing or empty title extra falls back to the default route title.
		if (StringUtil.isNullOrEmpty(titleText)) {
			titleText = "旅行线路";
		}
		title.setText(titleText.trim());
		locationBtn = (Button) findViewById(R.id.gomylocation);
		locationBtn.setOnClickListener(menuClick);

		search = (RelativeLayout) findViewById(R.id.wp_search);
		search.setOnClickListener(menuClick);

		
		initMapSetting();

		selectedNum = (TextView) findViewById(R.id.cityNum);

		selectedCityScroll = (HorizontalScrollView) findViewById(R.id.selectedCitybar);
		selectedCitys = (LinearLayout) findViewById(R.id.selectedCitys);

		aMap.setOnCameraChangeListener(this);
		
		aMap.setOnPOIClickListener(this);
		aMap.setOnMapLoadedListener(this);
		
		aMap.setOnMarkerClickListener(this);
		MyHandler handler = null;
		
		// selectedPlaces and visitedCity are static on NewMapBaseActivity, so other map screens share
		// them. They are cleared before the request so their cities are not drawn before the response arrives.
		this.selectedPlaces.clear();
		this.visitedCity.clear();
		
		// 加载保存的行程路线
		
		String url = AppContext.URL_Host+"getJourneyAndPlan";
		// The handler is created here on the main thread, so its handleMessage runs there and can
		// draw on the map when the response arrives.
		Map<String, String> params = new HashMap<String, String>();
		params.put("planId", this.originalPlanId);
		HttpConnectionUtil conn = new HttpConnectionUtil(
				this.getApplicationContext());
		handler = new MyHandler(this, "load");
		conn.asyncConnect(url,//本实例中的url
				HttpConnectionUtil.POST,//本实例采用POST方式进行提交
				params,
				handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mapView.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		changeToNewCamera(cameraPosition);
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// When the base class's changeCameraDone accepts the new position the routes are redrawn;
		// otherwise both route lines are taken off the map, while the arrow and start markers stay
		// until the next drawLine.
		if(changeCameraDone(cameraPosition))
		{
			drawLine();
		}else{
			if(this.preSelectPolyline != null)
            {
            	this.preSelectPolyline.remove();
            }
			if(this.preVisitPolyline != null)
            {
            	this.preVisitPolyline.remove();
            }
		}
		
	}
	
	/**
	 * Overridden with an empty body, so any base-class call to drawSelectedPlaces draws nothing
	 * here; planned cities appear only through drawLine.
	 */
	@Override
	public void drawSelectedPlaces()
	{
	}

	@Override
	public void drawLine()
	{
		// 绘制虚线
		drawStartIcon();
		// The old dotted line and every arrow are removed first, so each call leaves at most one
		// planned route on the map.
		if(this.preSelectPolyline != null)
        {
        	this.preSelectPolyline.remove();
        	this.preSelectPolyline = null;
        }
		for (Marker m : arrowMarker) {
			m.remove();
		}
		arrowMarker.clear();
		// A route needs at least two points; with zero or one planned city only the start marker,
		// if any, is drawn.
		if(this.selectedPlaces != null && this.selectedPlaces.size() > 1)
		{
			LinkedList<LatLng> pPoints = new LinkedList<LatLng>();
			PolylineOptions optionsLN = new PolylineOptions().width(5)
					.color(android.graphics.Color.BLUE).setDottedLine(true);
			// Points follow list order, which is the order of the plan entries in the response.
			for(int i=0;i<this.selectedPlaces.size();i++)
			{				
				JSONObject data = this.selectedPlaces.get(i);
				pPoints.add(new LatLng(JSONUtil.getDoubleValue(data,"latitude"),
    					JSONUtil.getDoubleValue(data,"longitude")));
			}
			optionsLN.addAll(pPoints);
			Polyline polyline = aMap.addPolyline(optionsLN);
			
			//绘制箭头
			if(currentZoom > 6.0)
			{
				// One arrow per leg, so 4 planned cities give 3 arrows. Each sits at the leg's
				// midpoint, for example a leg from (30, 120) to (32, 124) puts it at (31, 122),
				// and is rotated by getAngle from the leg's start to its end.
				for (int k = 1; k < optionsLN.getPoints().size(); k++) {
		            LatLng startP = optionsLN.getPoints().get(k - 1);
		            LatLng endP = optionsLN.getPoints().get(k);
		            // 绘制箭头
		            Marker mMoveMarker;
					MarkerOptions marker = new MarkerOptions();
					marker.anchor(0.5f, 0.5f);
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
					marker.position(new LatLng((startP.latitude + endP.latitude)/2,(startP.longitude + endP.longitude)/2));
					mMoveMarker = aMap.addMarker(marker);
		            // 设置偏航角
					
					mMoveMarker.setRotateAngle((float) getAngle(startP, endP));
					
					arrowMarker.add(mMoveMarker);
				}
			}

			// preSelectPolyline was set to null above, so this stores the new line for removal on
			// the next redraw or camera change.
			if (null == preSelectPolyline) {
				preSelectPolyline = polyline;
			}
		}
		
		// The solid visited route is drawn the same way without arrows; the old one is removed
		// only when a new one with at least two points replaces it.
		if(this.visitedCity != null && this.visitedCity.size() > 1)
		{
			if(this.preVisitPolyline != null)
            {
            	this.preVisitPolyline.remove();
            	this.preVisitPolyline = null;
            }
			LinkedList<LatLng> pPoints = new LinkedList<LatLng>();
			PolylineOptions optionsLN = new PolylineOptions().width(5).color(android.graphics.Color.BLUE).setDottedLine(false);
			for(JSONObject data : this.visitedCity)
			{
				pPoints.add(new LatLng(JSONUtil.getDoubleValue(data,"latitude"),
    					JSONUtil.getDoubleValue(data,"longitude")));
			}
			optionsLN.addAll(pPoints);
			Polyline polyline = aMap.addPolyline(optionsLN);
			if (null == preVisitPolyline) {
				preVisitPolyline = polyline;
			}
		}
	}
	
	/**
	 * Keeps one start-point marker on the first planned city: it adds one if none exists, replaces
	 * it when its position differs from that city's coordinates, and removes it when no cities are
	 * planned. Anchor (0.5, 1) puts the icon's bottom centre on the point.
	 */
	private void drawStartIcon()
	{
		Marker startMarker = null;
		if(StringUtil.isNotEmpty(this.startMarkerId))
		{
			startMarker = this.findMarkById(this.startMarkerId);
		}
		if(this.selectedPlaces != null && this.selectedPlaces.size() > 0)
		{
			JSONObject startCity = this.selectedPlaces.get(0);
			LatLng startLatLng = new LatLng(JSONUtil.getDoubleValue(startCity,"latitude"),
    					JSONUtil.getDoubleValue(startCity,"longitude"));
			if(startMarker == null)
			{
				Marker mMoveMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 1f).position(startLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.startpoint)));
				this.startMarkerId = mMoveMarker.getId();
			}
			else if(startMarker.getPosition().latitude != startLatLng.latitude || startMarker.getPosition().longitude != startLatLng.longitude)
			{
				startMarker.remove();
				Marker mMoveMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 1f).position(startLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.startpoint)));
				this.startMarkerId = mMoveMarker.getId();
			}
		}else if(startMarker != null)
		{
			startMarker.remove();
		}
	}
	
	/**
	 * 从已经保存的计划和行程加载城市
	 */
	private void parsePlanVisitCity(JSONArray planlist, JSONArray journeyList)
	{
		try
		{
			if(planlist != null)
	    	{
	    		for(int i=0;i<planlist.length();i++)
	    		{
	    			JSONObject ppoint = planlist.getJSONObject(i);
	    			// Each entry is matched by country, adminAreaLevel1 and adminAreaLevel2 joined
	    			// with AppContext.Addr_Separator; entries for which getCityInfoByCityName
	    			// returns null are skipped, and matched cities get the entry's startDate and
	    			// endDate before joining selectedPlaces.
	    			JSONObject p = getCityInfoByCityName(JSONUtil.getStringValue(ppoint, "country")+
	    					AppContext.Addr_Separator+JSONUtil.getStringValue(ppoint,"adminAreaLevel1")+AppContext.Addr_Separator+
	    					JSONUtil.getStringValue(ppoint, "adminAreaLevel2"));
					if(p != null)
					{
						p.put("startDate", JSONUtil.getStringValue(ppoint,"startDate"));
						p.put("endDate",JSONUtil.getStringValue(ppoint,"endDate"));
						selectedPlaces.add(p);
					}
	    		}
	    	}
			if(journeyList != null)
	    	{
				for(int i=0;i<journeyList.length();i++)
	    		{
					JSONObject vpoint = journeyList.getJSONObject(i);
					// Journey entries are matched the same way and tagged with visitDate before
					// joining visitedCity.
					JSONObject p = getCityInfoByCityName(JSONUtil.getStringValue(vpoint, "country")+
	    					AppContext.Addr_Separator+JSONUtil.getStringValue(vpoint,"adminAreaLevel1")+AppContext.Addr_Separator+
	    					JSONUtil.getStringValue(vpoint, "adminAreaLevel2"));
					if(p != null)
					{
						p.put("visitDate", JSONUtil.getStringValue(vpoint,"visitDate"));
						this.visitedCity.add(p);
					}
	    			
	    		}
	    	}
		}catch(Exception e)
		{
			// A failure stops parsing at that entry; cities added earlier stay in the lists and
			// are still drawn, because the handler goes on to drawLine.
			e.printStackTrace();
			Log.e("parsePlanVisitCity", e.getMessage());
		}
	}

	/**
	 * Shared click handler for the controls bound in init; the search screen is told to open city
	 * info once the user picks a result.
	 */
	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent to = null;
			switch (v.getId()) {
			case R.id.h_previous:
				ShowPlanLineActivity.this.finish();
				break;
			case R.id.wp_search:
				to = new Intent(getApplicationContext(),
						SearchActivity.class);
				to.putExtra("actionAfterSelect", "viewCityInfo");
				ShowPlanLineActivity.this.startActivity(to);
				break;
			case R.id.gomylocation:
				// myLocation is set in onMapLoaded, so before the map loads this button does
				// nothing; the camera pans over 300 ms without changing zoom.
				if(myLocation != null)
		    		aMap.animateCamera(CameraUpdateFactory.changeLatLng(myLocation), 300, null);
				break;
			}
		}
	};
	
	@Override
	public void onMapLoaded()
	{
		Log.e("onMapLoaded","coming....");
		// Centres on the application's stored GPS position at zoom 7, which is above drawLine's
		// arrow threshold, then draws whatever routes have loaded so far; the load response
		// redraws again when it arrives.
		myLocation = new LatLng(QQQApplication.getInstance().gps_Latitude,QQQApplication.getInstance().gps_Longitude);
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(7));
		
		drawLine();
	}
	
	@Override
	public void onPOIClick(Poi poi)
	{
		Log.d("onPOIClick","onPOIClick  ....");
		// The camera pans before the city lookup, so it moves even when the POI has no matching
		// city and only the toast is shown.
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(poi.getCoordinate()), 500, null);
		
		JSONObject data = this.getCityByPOI(poi);
		
		if(data == null)
		{
			 Toast.makeText(getApplicationContext(),"此地暂无资讯",Toast.LENGTH_SHORT).show();	
			 return;
		}
			
		
		String fullName = JSONUtil.getStringValue(data,"cityName");
		
		Intent i = new Intent(getApplicationContext(), CityInfoActivity.class);
		i.putExtra("cityName", fullName);
		startActivity(i);
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Markers are mapped back to a city by their position; returning false still lets the map
		// run its default marker handling.
		JSONObject city = getCityByCenterLatLong(marker.getPosition().latitude, marker.getPosition().longitude);

		if(city != null)
		{
			String fullName = JSONUtil.getStringValue(city,"cityName");
			
			Intent i = new Intent(getApplicationContext(), CityInfoActivity.class);
			i.putExtra("cityName", fullName);
			startActivity(i);
		}
		return false;
	}
	
	/**
	 * Receives HTTP responses through a weak reference, so a pending request does not keep a
	 * closed screen alive; once the activity is collected the response is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ShowPlanLineActivity> mActivityReference;
		String type;
	    MyHandler(ShowPlanLineActivity activity, String typeName) {
	        mActivityReference= new WeakReference<ShowPlanLineActivity>(activity);
	        this.type = typeName;
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	 final ShowPlanLineActivity activity = mActivityReference.get();
	    	 try{
				 if(activity == null)
					 return;
    			 String response = (String) msg.obj;
			     RespData respData = HttpConnectionUtil.parseDataStr(response);// 获取从服务器端传过来的信息
			     Log.d("planAndJourney","handler ");
			     if("load".equalsIgnoreCase(type))
			     {
			    	 // On success both shared lists are cleared again, so they hold only the
			    	 // cities from this response.
			    	 if(AppContext.Success.equalsIgnoreCase(respData.status))
				     {
				    	 NewMapBaseActivity.selectedPlaces.clear();
				    	 NewMapBaseActivity.visitedCity.clear();
				    	 if(respData.body1List != null)
				    	 {
				    		 // body1List is read as a single flag object; an empty list throws
				    		 // here and falls to the catch, which shows the load-failed toast.
				    		 JSONObject jo = respData.body1List.getJSONObject(0);
				    		 activity.hasPlan = JSONUtil.getStringValue(jo,
										"hasPlan");
				    	     activity.hasJourney = JSONUtil.getStringValue(jo,
										"hasJourney");
				    	     // Journey cities are parsed only when the plan flag is also yes; a
				    	     // journey without a plan leaves both lists empty.
				    	     if(AppContext.Yes.equalsIgnoreCase(activity.hasPlan))
				    	     {
				    	    	 if(AppContext.Yes.equalsIgnoreCase(activity.hasJourney))
				    	    	 {
				    	    		 activity.parsePlanVisitCity(respData.body2List,respData.body3List);
				    	    	 }else{
				    	    		 activity.parsePlanVisitCity(respData.body2List,null);
				    	    	 }
				    	     }
				    	 }
				     }
			     }
			     
			     // These run for every load response, successful or not, so a failed status still
			     // makes the screen read-only and redraws from the lists init cleared.
			     activity.editable = false;
			     activity.updateCityNums();
			     activity.drawLine();
	    	 }catch(Exception e)
	    	 {
	    		e.printStackTrace();
	    		Log.e("planAndJourney", "load failed", e);
	    		Toast.makeText(activity.getApplicationContext(),"加载失败",Toast.LENGTH_SHORT).show();
	    	 }
	    }
	}
		
}
