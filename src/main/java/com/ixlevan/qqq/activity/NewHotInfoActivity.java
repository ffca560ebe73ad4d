/*
 * Shows a map centred on the city named in the intent and sends the user to a city info page when
 * a map point or marker resolves to a city. onCreate creates the map view, registers this class
 * for camera, POI, load and marker events, and looks up the city's coordinates. onMapLoaded later
 * moves the camera to those coordinates, or to the application's GPS fix, at zoom 7. Camera
 * changes are handed to the base class, city lookups come from base-class helpers, and the header
 * buttons go back, recentre or open search. The map view is sent the activity's lifecycle calls,
 * and the offline-map download callbacks only log.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewHotInfoActivity extends NewMapBaseActivity implements AMap.OnCameraChangeListener,
                                AMap.OnPOIClickListener,
                                AMap.OnMapLoadedListener, AMap.OnMarkerClickListener ,
                                OfflineMapManager.OfflineMapDownloadListener {

    RelativeLayout h_cancel;
    TextView h_txt;
    Button locationBtn ;
    /**
     * Trimmed city name from the intent; it is used only for the coordinate lookup in onCreate.
     */
    String centerCity = "";
    /**
     * Zero means the city lookup gave no coordinates; onMapLoaded then falls back to GPS.
     */
    double latitude =0;
    double longtitude=0;
    ImageView funimg ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newhot_info);

        this.centerCity = StringUtil.trim(this.getIntent().getStringExtra("cityName"));

        mapView = (MapView) findViewById(R.id.map);
        // The map view must get its create call first, because init registers listeners on aMap
        // right after initMapSetting.
        mapView.onCreate(savedInstanceState);

        currentActivity=NewHotInfoActivity.class;
        init();

        // 定位中心点
        JSONObject sCity = getCityInfoByCityName(this.centerCity);
        // These coordinates are only stored here; the camera moves later, in onMapLoaded.
        if(sCity!=null){
            this.latitude = JSONUtil.getDoubleValue(sCity,"latitude");
            this.longtitude = JSONUtil.getDoubleValue(sCity,"longitude");
        }
    }

    private void init(){
        this.root = (FrameLayout)this.findViewById(R.id.root);
        this.h_cancel = (RelativeLayout)this.findViewById(R.id.h_previous);
        this.h_txt = (TextView)this.findViewById(R.id.h_txt);
        this.h_cancel.setOnClickListener(menuClick);
        this.locationBtn = (Button)findViewById(R.id.gomylocation);
        this.locationBtn.setOnClickListener(menuClick);

        // 搜索
        this.search = (RelativeLayout)this.findViewById(R.id.wp_search);
        // root and search are fields of the base class; the search panel shares menuClick with the
        // header buttons.
        this.search.setOnClickListener(menuClick);


        this.initMapSetting();

        aMap.setOnCameraChangeListener(this);
        aMap.setOnPOIClickListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
    }

    private void downloadOfflineMap() {
        try{

        // Sets the storage directory, lists the provinces and downloads the first city of the
        // first province whose name contains 全国概要图, returning as soon as that download is
        // requested.
        MapsInitializer.sdcardDir = QQQApplication.MapPath;
        OfflineMapCity city =new OfflineMapCity();

        OfflineMapManager oMapManager = new OfflineMapManager(this, this);

        ArrayList<OfflineMapProvince> dmap = oMapManager.getOfflineMapProvinceList();

        if(dmap!=null){
            for(OfflineMapProvince p : dmap){
                Log.d("d-Name",p.getProvinceName());
                // 全国概要图
                if(p.getProvinceName().contains("全国概要图")){
                    // This takes the first city of the list; an empty list throws and is caught
                    // below, as is any other error.
                    OfflineMapCity gaiyao = p.getCityList().get(0);
                    Log.d("概要图\ue6e6size",gaiyao.getSize()+"Byte");
                    // Progress for this download arrives in onDownload.
                    oMapManager.downloadByCityName(gaiyao.getCity());

                    return ;
                }
            }
        }else{
            Log.d("Offline","empty");
        }

        }catch(Exception e){
            e.printStackTrace();
        }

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
        // Both camera callbacks just delegate to the base class.
        changeToNewCamera(cameraPosition);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        changeCameraDone(cameraPosition);
    }

    /**
     * This screen draws no selected places and no lines, so both hooks are left empty.
     */
    @Override
    public void drawSelectedPlaces() {

    }

    @Override
    public void drawLine() {

    }

    @Override
    public void onMapLoaded() {
        Log.e("onMapLoaded", "coming....");
        // If either coordinate is exactly 0, the GPS fix is used instead, so a city at latitude 0
        // would also fall back.
        if(this.latitude!=0 && this.longtitude !=0){
            this.myLocation = new LatLng(this.latitude, this.longtitude);
        }else{
            this.myLocation = new LatLng(QQQApplication.getInstance().gps_Latitude, QQQApplication.getInstance().gps_Longitude);
        }
        // The camera is centred first and then zoomed to 7, as two separate moves.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(7.0F));
    }

    @Override
    public void onPOIClick(Poi arg0) {
        Log.d("onPOIClick", arg0.getName() + " LatLong:" + arg0.getCoordinate().latitude + ","
                                        + arg0.getCoordinate().longitude
                                        +", poi_id"+ arg0.getPoiId());

        // A null result from the base-class lookup means no city matches the POI, so a short toast
        // is shown instead of opening a page.
        JSONObject data = this.getCityByPOI(arg0);

        if(data==null){
            Toast.makeText(getApplicationContext(),"此地暂无资讯",Toast.LENGTH_SHORT).show();
        }else{
            Log.d("cityInfo",data.toString());
            this.goCityInfoPage(JSONUtil.getStringValue(data, "cityName"));
        }
    }

    View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.h_previous:
                    NewHotInfoActivity.this.finish();
                    break;
                case R.id.gomylocation:
                    // Animates over 300 ms back to myLocation, which onMapLoaded sets.
                    NewHotInfoActivity.this.aMap.animateCamera(CameraUpdateFactory.changeLatLng(NewHotInfoActivity.this.myLocation), 300L, null);
                    break;
                case R.id.wp_search:
                    Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
                    // Tells the search screen, through the actionAfterSelect extra, that the
                    // selection is meant for city info.
                    searchIntent.putExtra("actionAfterSelect","viewCityInfo");
                    startActivity(searchIntent);
                    break;
            }
        }
    };

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Resolves the city from the marker's position through the base class; markers with no
        // matching city do nothing.
        JSONObject city = getCityByCenterLatLong(marker.getPosition().latitude,marker.getPosition().longitude);
        if(city!=null){
            goCityInfoPage(JSONUtil.getStringValue(city,"cityName"));
        }
        // Returns false so the click is not consumed by this handler.
        return false;
    }

    @Override
    public void onCheckUpdate(boolean arg0, String arg1) {

    }

    @Override
    public void onDownload(int status, int arg1, String arg2) {
        // Download progress is only logged.
        Log.d("onDownload","status="+status+", arg1="+arg1+",arg2="+arg2);
    }

    private void goCityInfoPage(String fullName){
        Intent intent = new Intent(getApplicationContext(),CityInfoActivity.class);
        intent.putExtra("cityName",fullName);
        // showPos is passed on from this activity's own intent, defaulting to 3.
        intent.putExtra("showPos",this.getIntent().getIntExtra("showPos",3));
        startActivity(intent);
    }

    @Override
    public void onRemove(boolean arg0, String arg1, String arg2) {

    }
}
