/*
 * Lets the user build a travel plan on a map. It loads the user's plan, journey and interest flags
 * from the server, fills the shared lists of selected and visited cities, and draws them as
 * routes. Taps on places, taps on markers and search results toggle cities through addRemoveCity,
 * and each change is followed by updateCityNums and drawLine, so the count, start pin, route and
 * arrows stay in step. The next button hands originalPlanId on to PlanDetailActivity once at least
 * two cities are chosen. The menu can clear the selection locally or close the plan on the server,
 * and MyHandler receives both server replies and tells them apart by its type string.
 */
package com.ixlevan.qqq.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own camera, place-tap, load and marker events; init registers all four on aMap, so
 * none of them fire before init runs.
 */
public class NewPlanActivity extends NewMapBaseActivity implements AMap.OnCameraChangeListener, AMap.OnPOIClickListener, AMap.OnMarkerClickListener, AMap.OnMapLoadedListener{
    RelativeLayout h_func;
    RelativeLayout h_previous;
    RelativeLayout next_btn;
    TextView title;
    Button locationBtn;
    RelativeLayout search;
    RelativeLayout map_head;

    String actionStr="com.ixlevan.qqq.createnewplan";

    Polyline preSelectPolyline=null;//预计旅程路径
    Polyline preVisitPolyline=null;//已经旅游路径
    /**
     * Read only by the two tap handlers: while it is false, the camera pans to the tapped place
     * after a city is toggled.
     */
    boolean citySelected=false;
    /**
     * Holds the id of the pin placed on the first selected city, not the marker itself;
     * drawStartIcon looks the marker up again by this id on each redraw, and an empty value means
     * no pin has been placed yet.
     */
    String startMarkerId="";

    /**
     * Starts as the intent's plan id, is replaced by the server's planId after loading, and is
     * emptied by deletePlan. An empty value selects the menu layout without a delete entry, and
     * the value is sent to PlanDetailActivity as it stands.
     */
    String originalPlanId="";

    /**
     * These three server flags are compared with AppContext.Yes in the load handler to decide
     * which city lists get parsed.
     */
    String hasPlan="";
    String hasJourney="";
    String hasInterest="";

    /**
     * Direction arrows added by the last drawLine; each redraw removes them and empties the list
     * first, so arrows never pile up on the map.
     */
    List<Marker> arrowMarker=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is trimmed so that the emptiness checks further on treat a blank id as no plan.
        originalPlanId= StringUtil.trim(getIntent().getStringExtra("planId"));

        setContentView(R.layout.activity_newplan);
        mapView = (MapView) findViewById(R.id.map);
        // The map view needs the activity's lifecycle calls, starting here with the saved state;
        // onResume, onPause, onSaveInstanceState and onDestroy below pass on the rest.
        mapView.onCreate(savedInstanceState);

        currentActivity= NewPlanActivity.class;
        // Sets the base class's limit on selected places to twenty for this screen.
        maxPlaceAllowed=20;
        init();
    }

    private void init() {
        root=(FrameLayout)findViewById(R.id.root);

        getScreenParameter();
        map_head=(RelativeLayout) findViewById(R.id.map_head);
        h_previous = (RelativeLayout) findViewById(R.id.h_previous);
        title = (TextView) findViewById(R.id.h_txt);
        next_btn = (RelativeLayout) findViewById(R.id.plan_next);
        h_func = (RelativeLayout) findViewById(R.id.h_func);
        h_previous.setOnClickListener(menuClick);
        next_btn.setOnClickListener(menuClick);
        h_func.setOnClickListener(menuClick);
        String titleText=getIntent().getStringExtra("title");
        // Falls back to a fixed title when the intent has none, so trim is never called on null.
        if(StringUtil.isNullOrEmpty(titleText)){
            titleText="旅行计划";
        }
        title.setText(titleText.trim());

        locationBtn=(Button)findViewById(R.id.gomylocation);
        locationBtn.setOnClickListener(menuClick);

        search=(RelativeLayout)findViewById(R.id.wp_search);
        search.setOnClickListener(menuClick);

        selectedNum = (TextView) findViewById(R.id.cityNum);
        selectedCityScroll=(HorizontalScrollView) findViewById(R.id.selectedCitybar);
        selectedCitys=(LinearLayout)findViewById(R.id.selectedCitys);
        initMapSetting();

        aMap.setOnCameraChangeListener(this);
        aMap.setOnPOIClickListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);

        // selectedPlaces is a static list and may still hold an earlier screen's cities, so it and
        // the plan fields are reset before the load reply arrives.
        selectedPlaces.clear();
        acceptTypeVal="";
        taskPriceVal="";
        planTypeVal="";
        sloganVal="";
        startDtVal="";

        String url = AppContext.URL_Host+"getJourneyAndPlan";
        Map<String,String> params=new HashMap<>();
        params.put("planId",originalPlanId);
        // Requests the flags, plan cities and journey cities for this plan id; an empty id is
        // still sent. The reply reaches MyHandler with type "load".
        new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"load"));
    }

    /**
     * A static handler that holds the activity only weakly, so a pending request does not keep a
     * closed screen alive, and a reply that arrives after the activity is gone is dropped. The
     * type string, "load" or "closePlan", decides how the reply is read.
     */
    static class MyHandler extends Handler {
        WeakReference<NewPlanActivity> mActivityReference;
        String type;

        MyHandler(NewPlanActivity activity,String t) {
            mActivityReference = new WeakReference<NewPlanActivity>(activity);
            type=t;
        }

        @Override
        public void handleMessage(Message msg) {
            final NewPlanActivity activity = mActivityReference.get();
            try {
                if (activity != null) {
                    String response = (String) msg.obj;
                    // The reply is split into a status and JSON arrays. Below, body1List gives the
                    // flag object, body2List is parsed as plan cities and body3List as journey
                    // cities.
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("planAndJourney", "handler ");

                    if("load".equalsIgnoreCase(type)){
                        if(AppContext.Success.equalsIgnoreCase(list.status)){
                            // These lists are reached without the activity reference, so they are
                            // static and shared by every instance; they are emptied before being
                            // refilled so that a reload does not duplicate cities.
                            selectedPlaces.clear();
                            visitedCity.clear();

                            if(list.body1List!=null){//计划，旅程及兴趣标识
                                // Only the first object of body1List is read; it carries the flags
                                // and the plan's fields.
                                JSONObject jo=list.body1List.getJSONObject(0);
                                activity.hasPlan=JSONUtil.getStringValue(jo,"hasPlan");
                                activity.hasJourney=JSONUtil.getStringValue(jo,"hasJourney");
                                activity.hasInterest=JSONUtil.getStringValue(jo,"hasInterest");

                                activity.originalPlanId=JSONUtil.getStringValue(jo,"planId");

                                activity.acceptTypeVal=JSONUtil.getStringValue(jo,"acceptType");
                                activity.taskPriceVal=JSONUtil.getStringValue(jo,"taskPrice");
                                activity.planTypeVal=JSONUtil.getStringValue(jo,"planType");
                                activity.sloganVal=JSONUtil.getStringValue(jo,"slogan");
                                activity.startDtVal=JSONUtil.getStringValue(jo,"startDt");
                                // Prefixing an empty string turns the int into text, so a cover id
                                // of 12 is stored as "12".
                                activity.coverPageId=""+JSONUtil.getIntValue(jo,"coverPageId");

                                // When curPosition resolves to a city, myLocation is set here.
                                // onMapLoaded fills myLocation only while it is still null, so it
                                // then keeps this position instead of the GPS one.
                                String curPosition=JSONUtil.getStringValue(jo,"curPosition");
                                if(StringUtil.isNotEmpty(curPosition)){
                                    JSONObject dd=activity.getCityInfoByCityName(curPosition);
                                    if(dd!=null){
                                        activity.myLocation=new LatLng(JSONUtil.getDoubleValue(dd,"latitude"),JSONUtil.getDoubleValue(dd,"longitude"));
                                        activity.aMap.moveCamera(CameraUpdateFactory.changeLatLng(activity.myLocation));
                                    }
                                }

                                // With a plan, journey cities are parsed too only when hasJourney
                                // is also Yes. With only interests, the plan list is parsed alone.
                                // With neither, the current GPS city becomes the single starting
                                // place.
                                if(AppContext.Yes.equalsIgnoreCase(activity.hasPlan)){
                                    if(AppContext.Yes.equalsIgnoreCase(activity.hasJourney)){
                                        activity.parsePlanVisitCity(list.body2List,list.body3List);
                                    }else{
                                        activity.parsePlanVisitCity(list.body2List,null);
                                    }
                                }else if(AppContext.Yes.equalsIgnoreCase(activity.hasInterest)){
                                    activity.parsePlanVisitCity(list.body2List,null);
                                }else {//既没计划，也没旅程
                                    if (selectedPlaces.size() < 1) {
                                        // The key is built like those in parsePlanVisitCity:
                                        // country, first and second administrative level, joined
                                        // by Addr_Separator.
                                        String currentCity = QQQApplication.getInstance().gps_country + AppContext.Addr_Separator + QQQApplication.getInstance().gps_adminAreaLevel1 + AppContext.Addr_Separator + QQQApplication.getInstance().gps_adminAreaLevel2;
                                        JSONObject cityJson = activity.getCityInfoByCityName(currentCity);
                                        if (cityJson != null) {
                                            selectedPlaces.add(cityJson);
                                        }
                                    }
                                }
                            }
                        }
                    }else if("closePlan".equalsIgnoreCase(type)){
                        // Clears the plan locally and closes the screen once the server reports
                        // success. Returning here skips the redraw below.
                        if(AppContext.Success.equalsIgnoreCase(list.status)){
                            activity.deletePlan();
                            activity.finish();
                        }
                        return;
                    }

                    // Both reply types that reach this point end by refreshing the count and the
                    // route; a load whose status is not Success redraws the lists as they stood.
                    activity.updateCityNums();
                    activity.drawLine();
                }
            }catch(Exception e){
                e.printStackTrace();
                // A load that throws part way still redraws whatever was parsed before the error,
                // and errors from that redraw are swallowed so the handler itself never throws.
                if(activity!=null && "load".equalsIgnoreCase(type)){
                    try{
                        activity.updateCityNums();
                        activity.drawLine();
                    }catch(Exception ignored){
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        editable=true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mapView.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The map's screen bounds are refreshed on every focus gain. For a map at (0, 200) of
            // size 1080 by 1600, mapEndPos becomes (1080, 1800).
            mapView.getLocationOnScreen(mapStartPos);
            mapEndPos[0] = mapStartPos[0] + mapView.getWidth();
            mapEndPos[1] = mapStartPos[1] + mapView.getHeight();
            //show guide page
            String guideInd = getConfigValue(AppContext.GuidePage_Plan);
            // The guide shows while the config value is not Yes. That value is written right after
            // the popup opens, so the guide appears only on the first focus gain.
            if (!AppContext.Yes.equalsIgnoreCase(guideInd)) {
                View popupView = layoutInflater.inflate(R.layout.guide_plan, null);
                mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
                RelativeLayout close = (RelativeLayout) popupView.findViewById(R.id.guide_page);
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

        if(requestCode==ADDRESS_REQUEST_FOR_PLACE) { //请求地址返回
            if(data!=null) {
                // A null data intent is ignored; otherwise the chosen name is read from the
                // "placeSelected" bundle.
                Bundle b = data.getBundleExtra("placeSelected");
                String sName = b.getString("cityName");
                Log.d("NewPlanSelectedCityName", sName);
                if (StringUtil.isNotEmpty(sName)) {
                    // Names that getCityInfo cannot resolve change nothing. A resolved city is
                    // centred over 500 ms and toggled in the selection, then the count and the
                    // route are redrawn.
                    JSONObject cityInfo = getCityInfo(sName);
                    if (cityInfo != null) {
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(JSONUtil.getDoubleValue(cityInfo, "latitude"), JSONUtil.getDoubleValue(cityInfo, "longitude"))), 500, null);
                        addRemoveCity(cityInfo);
                        updateCityNums();
                        drawLine();
                    }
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
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera movement is passed on to the base class while it happens.
        changeToNewCamera(cameraPosition);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // When changeCameraDone returns true, the route is redrawn for the new camera; otherwise
        // both polylines are taken off the map.
        if(changeCameraDone(position)){
            drawLine();
        }else{
            if(preSelectPolyline!=null){
                preSelectPolyline.remove();
            }
            if(preVisitPolyline!=null){
                preVisitPolyline.remove();
            }
        }
    }

    @Override
    public void drawSelectedPlaces(){}
    @Override
    public void drawLine() {
        Log.d("drawLine","coming...");
        drawStartIcon();

        if (preSelectPolyline!=null) {
            preSelectPolyline.remove();
            preSelectPolyline=null;
        }
        for (Marker m : arrowMarker) {
            m.remove();
        }
        arrowMarker.clear();
        if(selectedPlaces!=null && selectedPlaces.size()>1) {
            LatLng tempP;
            JSONObject data;
            LinkedList<LatLng> points = new LinkedList<>();

            PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.BLUE).setDottedLine(true);
            int i;
            for (i = 0; i < selectedPlaces.size(); i++) {
                data = selectedPlaces.get(i);
                Log.d("linePoint",data.toString());
                tempP = new LatLng(JSONUtil.getDoubleValue(data, "latitude"), JSONUtil.getDoubleValue(data, "longitude"));
                points.add(tempP);
            }
            polylineOptions.addAll(points);
            Polyline polyline=aMap.addPolyline(polylineOptions);
            //show the arrow
            if(currentZoom>6) {
                for (i = 1; i < polylineOptions.getPoints().size(); i++) {
                    LatLng startP = polylineOptions.getPoints().get(i - 1);
                    LatLng endP = polylineOptions.getPoints().get(i);
                    MarkerOptions markerOptions = new MarkerOptions();
                    // The centre anchor keeps the arrow image on the midpoint itself.
                    markerOptions.anchor(0.5f,0.5f);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                    markerOptions.position(new LatLng((startP.latitude + endP.latitude) / 2.0, (startP.longitude + endP.longitude) / 2.0));
                    Marker mMoveMarker = aMap.addMarker(markerOptions);
                    mMoveMarker.setRotateAngle((float) getAngle(startP, endP));

                    arrowMarker.add(mMoveMarker);
                }
            }
            if(preSelectPolyline==null){
                preSelectPolyline=polyline;
            }
        }

        if(visitedCity!=null && visitedCity.size()>1){
            // The earlier solid line is replaced only inside this branch, which needs two or more
            // visited cities.
            if (preVisitPolyline!=null) {
                preVisitPolyline.remove();
                preVisitPolyline=null;
            }
            LatLng tempP;
            JSONObject data;
            LinkedList<LatLng> points = new LinkedList<>();

            PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.BLUE).setDottedLine(false);
            for (JSONObject jsonObject : visitedCity) {
                data = jsonObject;
                tempP = new LatLng(JSONUtil.getDoubleValue(data, "latitude"), JSONUtil.getDoubleValue(data, "longitude"));
                points.add(tempP);
            }
            polylineOptions.addAll(points);
            Polyline polyline=aMap.addPolyline(polylineOptions);

            if(preVisitPolyline==null){
                preVisitPolyline=polyline;
            }
        }

        // Scrolling to the last child keeps the most recently added city in view.
        if(selectedCityScroll!=null && selectedCitys!=null && selectedCitys.getChildCount()>0){
            selectedCityScroll.requestChildFocus(selectedCitys, selectedCitys.getChildAt(selectedCitys.getChildCount()-1));
        }
    }

    /**
     * Puts the start pin on the first selected city. It reuses the existing pin when it sits on
     * exactly the same coordinates and replaces it otherwise, and it removes the pin when nothing
     * is selected. Coordinates are compared exactly, so any change to the first city moves the
     * pin.
     */
    private void drawStartIcon(){
        Marker startMarker=null;
        if(StringUtil.isNotEmpty(startMarkerId)){
            startMarker=findMarkById(startMarkerId);
        }
        if(selectedPlaces!=null && selectedPlaces.size()>0){
            JSONObject startCity=selectedPlaces.get(0);
            LatLng startPoint=new LatLng(JSONUtil.getDoubleValue(startCity,"latitude"),JSONUtil.getDoubleValue(startCity,"longitude"));
            if(startMarker==null || startMarker.getPosition().latitude!=startPoint.latitude || startMarker.getPosition().longitude!=startPoint.longitude){
                if(startMarker!=null){
                    startMarker.remove();
                }
                // The bottom-centre anchor puts the tip of the pin on the city itself.
                startMarker=aMap.addMarker(new MarkerOptions().anchor(0.5f,1f).position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.startpoint)));
                startMarkerId=startMarker.getId();
            }
        }else if(startMarker!=null){
            startMarker.remove();
        }
    }

    /**
     * Resolves each server entry to a known city by its three-part address and appends it. Plan
     * cities carry startDate and endDate; journey cities carry visitDate. Entries that do not
     * resolve are skipped, and an exception stops parsing but keeps the cities already added.
     */
    private void parsePlanVisitCity(JSONArray planlist,JSONArray journeyList){
        try{
            if(planlist!=null){//计划
                for (int i=0;i<planlist.length();i++){
                    JSONObject ppoint=planlist.getJSONObject(i);
                    JSONObject p=getCityInfoByCityName(JSONUtil.getStringValue(ppoint,"country")+AppContext.Addr_Separator+JSONUtil.getStringValue(ppoint,"adminAreaLevel1")+AppContext.Addr_Separator+JSONUtil.getStringValue(ppoint,"adminAreaLevel2"));
                    if(p!=null){
                        p.put("startDate",JSONUtil.getStringValue(ppoint,"startDate"));
                        p.put("endDate",JSONUtil.getStringValue(ppoint,"endDate"));
                        selectedPlaces.add(p);
                    }
                }
            }

            if(journeyList!=null){//旅程
                for (int i=0;i<journeyList.length();i++){
                    JSONObject vpoint=journeyList.getJSONObject(i);
                    JSONObject p=getCityInfoByCityName(JSONUtil.getStringValue(vpoint,"country")+AppContext.Addr_Separator+JSONUtil.getStringValue(vpoint,"adminAreaLevel1")+AppContext.Addr_Separator+JSONUtil.getStringValue(vpoint,"adminAreaLevel2"));
                    if(p!=null){
                        p.put("visitDate",JSONUtil.getStringValue(vpoint,"visitDate"));
                        visitedCity.add(p);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("parsePlanVisitCity",e.getMessage());
        }
    }

    private void deletePlan(){
        // With the id cleared, the menu next opens the layout without a delete entry.
        originalPlanId="";
        selectedPlaces.clear();
        drawLine();
    }

    @Override
    public void onMapLoaded() {
        Log.e("onMapLoaded", "coming....");
        // The GPS position is used only when the load reply has not already set myLocation from
        // curPosition.
        if(myLocation==null) {
            myLocation=new LatLng(QQQApplication.getInstance().gps_Latitude,QQQApplication.getInstance().gps_Longitude);
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
        }

        // Zoom 7 is one level past the threshold of 6 that drawLine checks before adding arrows.
        aMap.moveCamera(CameraUpdateFactory.zoomTo((float) 7));

        drawLine();
    }

    @Override
    public void onPOIClick(Poi poi) {
        Log.d("onPOIClick",poi.getName()+" LatLong:"+poi.getCoordinate().latitude+","+poi.getCoordinate().longitude+", poi_id"+poi.getPoiId());
        // Places that getCityByPOI cannot map to a known city only produce a toast.
        JSONObject data = getCityByPOI(poi);
        if(data==null){
            Toast.makeText(getApplicationContext(),"此地暂无资讯",Toast.LENGTH_SHORT).show();
        }else {
            Log.d("POICity",data.toString());
            addRemoveCity(data);

            if(!citySelected){
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(poi.getCoordinate()),500,null);
            }
            updateCityNums();
            drawLine();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any tapped marker is matched to a city by its position; a match toggles that city, and
        // no match changes nothing.
        JSONObject city=getCityByCenterLatLong(marker.getPosition().latitude,marker.getPosition().longitude);
        if(city!=null) {
            addRemoveCity(city);

            if(!citySelected){
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()),500,null);
            }
            updateCityNums();
            drawLine();
        }
        // Returning false leaves the tap unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }

    View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.wp_search:
                    Intent searchIntent=new Intent(getApplicationContext(),SearchActivity.class);
                    // The search result comes back through onActivityResult under
                    // ADDRESS_REQUEST_FOR_PLACE.
                    startActivityForResult(searchIntent,LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PLACE);
                    break;
                case R.id.gomylocation:
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(myLocation),300,null);
                    break;
                case R.id.plan_next:
                    // A route needs two or more cities, so the detail screen opens only then, and
                    // the plan id goes along even when it is empty.
                    if(selectedPlaces!=null && selectedPlaces.size()>1) {
                        Intent planIntent = new Intent(getApplicationContext(), PlanDetailActivity.class);
                        planIntent.putExtra("originalPlanId", originalPlanId);
                        startActivity(planIntent);
                    }else{
                        Toast.makeText(getApplicationContext(),"请至少选择2个的城市",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.h_previous:
                    finish();
                    break;
                case R.id.h_func:
                    View popupView;
                    if (StringUtil.isNotEmpty(originalPlanId)) {//有计划时才有删除功能
                        popupView = layoutInflater.inflate(R.layout.popup_plan_more, null);
                    }else{
                        popupView = layoutInflater.inflate(R.layout.popup_plan_more2, null);
                    }
                    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                    mPopupWindow.showAsDropDown(v);

                    RelativeLayout clear = (RelativeLayout) popupView.findViewById(R.id.clear);
                    RelativeLayout delete = (RelativeLayout) popupView.findViewById(R.id.delete);
                    clear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing empties only the local selection; no request is sent to the
                            // server.
                            selectedPlaces.clear();
                            drawLine();
                            updateCityNums();
                        }
                    });
                    // findViewById returns null when the inflated layout has no delete entry, so
                    // the listener is attached only when that entry exists.
                    if (delete != null) {
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The menu popup is closed before the confirmation dialog opens.
                                closePopup();
                                final CustomAlertDialog dialog = new CustomAlertDialog(NewPlanActivity.this, R.layout.popup_alert, "结束旅程", "确定要结束这次旅行计划吗?", "是的，结束", "不，留着");
                                dialog.setOnPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        String url = AppContext.URL_Host + "closePlan";
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("planId", originalPlanId);
                                        // The reply reaches MyHandler as "closePlan", which on
                                        // success clears the plan locally and finishes the screen.
                                        new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(NewPlanActivity.this, "closePlan"));
                                    }
                                });
                                dialog.setOnNegativeListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();

                            }
                        });
                    }
                    break;
            }
        }
    };
}
