/*
 * Base activity for map screens built on the AMap SDK. On creation it copies a bundled offline map
 * archive from assets into the application's map folder and unpacks it there. Camera callbacks
 * keep the zoom within fixed limits and redraw text labels for places inside the visible region,
 * which are read from the place table through a content provider. A static list of selected places
 * is kept as an ordered, size-capped toggle set and rendered as a row of removable chips.
 * Subclasses supply drawLine and drawSelectedPlaces. Subclasses must call initMapSetting after
 * mapView is assigned, and changeCameraDone must run before the marker helpers that check
 * isCityInScreen will draw anything.
 */
package com.ixlevan.qqq.activity;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.TextOptions;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;

/**
 * 使用高德地图的地图基类
 */

public abstract class NewMapBaseActivity extends LocationNetWorkActivity {


    /**
     * These are static, so they are shared by every map activity instance. changeToNewCamera
     * clamps the camera to the range 4.3 to 9.9, and changeCameraDone records the last settled
     * zoom in currentZoom.
     */
    public static float currentZoom = 0, maxZoom = 9.9f, minZoom = 4.3f;//当前缩放比例

    public AMap aMap;

    public MapView mapView;

    public FrameLayout root;

    public Resources res;

    public AssetManager am;

    public LayoutInflater layoutInflater;

    public Button locationBtn;

    public TextView selectedNum, cnNum;

    public LinearLayout selectedCitys;

    public HorizontalScrollView selectedCityScroll;

    /**
     * Static, so the selection outlives any single activity instance. The list is kept
     * oldest-first because addRemoveCity drops the head when the cap is exceeded.
     */
    public static LinkedList<JSONObject> selectedPlaces = new LinkedList<JSONObject>();

    public static LinkedList<JSONObject> visitedCity = new LinkedList<JSONObject>();

    /**
     * Cap for selectedPlaces. Adding a 21st place removes the oldest one, which brings the size
     * back to 20.
     */
    public int maxPlaceAllowed = 20;

    public RelativeLayout search;

    public String selectedCityName = "";

    /**
     * Set by addRemoveCity. After that call, true means the city was already selected and has just
     * been removed.
     */
    public boolean citySelected = false;

    public static String startDtVal;

    public static String taskPriceVal;

    public static String sloganVal;

    public static String coverPageId;

    public static String acceptTypeVal;

    public static String planTypeVal;

    /**
     * northEast and southWest stay null until changeCameraDone first runs. Until then
     * isCityInScreen returns false and no flags are drawn.
     */
    public LatLng northEast = null, southWest = null, myLocation = null;

    public UiSettings mUiSettings;

    public int[] mapStartPos = {0, 0};

    public int[] mapEndPos = {0, 0};


    public float downX = 0, downY = 0, toX = 0, toY = 0;


    public static float shengZoomFrom_all = 5.6f;
    public static float shengZoomEnd = 5.99f;
    public static float ShiZoomFrom = 7.99f;

    public LatLng scope_ne_center = new LatLng(52.35190758174313, 148.68743061287543);
    public LatLng scope_sw_center = new LatLng(-9.152934007005339, 74.64667081465491);

    List<Marker> markerList = new ArrayList<Marker>();

    /**
     * When false, updateCityNums hides each chip's delete icon and divider, so the selection
     * cannot be edited from the chip row.
     */
    public boolean editable = true;
    public InputStream is;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resources, assets and the inflater are cached before upgradeMap runs. upgradeMap runs on
        // every creation but only copies the archive when it is not yet on disk.
        super.onCreate(savedInstanceState);
        res = getResources();
        am = getAssets();
        layoutInflater = LayoutInflater.from(this);
        getScreenParameter();
        upgradeMap();
    }

    /**
     * 显示Map的地图信息
     */
    public void initMapSetting() {
        // The null check makes the settings apply only once per activity. mapView must already
        // hold the view, or getMap throws.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);

            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
            // The start zoom of 7 lies inside the 4.3 to 9.9 band, so the first camera change does
            // not trigger a clamp.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(7F));
            mUiSettings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示，非必需设置。
            aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            mUiSettings.setCompassEnabled(false); //指南针问题
            mUiSettings.setScrollGesturesEnabled(true);
            mUiSettings.setZoomControlsEnabled(false);
            mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        }
    }


    public void upgradeMap() {
        try {
            // sdcardDir is assigned before any map data loads, so the SDK reads offline data from
            // this folder.
            MapsInitializer.sdcardDir = QQQApplication.MapPath;
            File file = new File(QQQApplication.MapPath + "/map.zip");
            // An existing map.zip means the data was already copied and unpacked. Any failure
            // deletes it so the next launch tries again.
            if (!file.exists()) {

                InputStream inputStream = getApplicationContext().getAssets().open("map/map.zip");
                if (inputStream != null) {
                    //取得该文件的内容
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();

                    File localMapFile = new File(QQQApplication.MapPath + "/map.zip");
                    localMapFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(localMapFile);

                    fos.write(buffer);

                    fos.close();
                    // zip4j unpacks every entry of the copied archive directly into the map
                    // folder.
                    ZipFile localFile = new ZipFile(QQQApplication.MapPath + "/map.zip");
                    // 解压文件
                    localFile.extractAll(QQQApplication.MapPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting the partial or failed archive clears the existence check above, so a later
            // onCreate repeats the copy and extraction.
            new File(QQQApplication.MapPath + "/map.zip").delete();
        }
    }


    /**
     * 转换新的Camera 入口
     */
    public void changeToNewCamera(CameraPosition cameraPosition) {
        // currentZoom still holds the previous settled value here, because only changeCameraDone
        // updates it.
        Log.d("onCameraChange...", "zoom from " + currentZoom + ", now Zoom=" + cameraPosition.zoom);
        // 最大和最小缩放比例的控制
        if (cameraPosition.zoom > maxZoom) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        } else if (cameraPosition.zoom < minZoom) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(minZoom));
        }
    }


    /**
     * 改变相机完成
     */
    public boolean changeCameraDone(CameraPosition cameraPosition) {
        // The visible bounds are cached in fields, so the place query below and isCityInScreen
        // both use the region the camera settled on.
        northEast = aMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        southWest = aMap.getProjection().getVisibleRegion().latLngBounds.southwest;

        Log.d("currentZoom", cameraPosition.zoom + "");

        currentZoom = cameraPosition.zoom;
        // clear removes every overlay, including markers drawn by subclasses. Labels are rebuilt
        // from scratch on each camera change.
        aMap.clear();
        // At zoom 6.2 or lower the map stays empty after the clear. Above it, every place row
        // inside the visible bounds is a candidate.
        if (currentZoom > 6.2) {
            List<JSONObject> cityNameList = getShowCitysByLatLong(northEast, southWest);
            if (cityNameList != null && cityNameList.size() > 0) {
                for (JSONObject c : cityNameList) {
                    // Rows whose country equals any of the five listed names are skipped and get
                    // no label.
                    if (!"中国".equalsIgnoreCase(JSONUtil.getStringValue(c, "country"))
                            && !"新加坡".equalsIgnoreCase(JSONUtil.getStringValue(c, "country"))
                            && !"帝力".equalsIgnoreCase(JSONUtil.getStringValue(c, "country"))
                            && !"朝鲜".equalsIgnoreCase(JSONUtil.getStringValue(c, "country"))
                            && !"菲律宾".equalsIgnoreCase(JSONUtil.getStringValue(c, "country"))) {
                        final LatLng point = new LatLng(
                                JSONUtil.getDoubleValue(c, "latitude"),
                                JSONUtil.getDoubleValue(c, "longitude"));
                        // Only rows with an empty poiName get a text label and a centred marker.
                        // Rows that carry a poiName are not drawn here.
                        if (StringUtil.isNullOrEmpty(JSONUtil.getStringValue(c, "poiName"))) {
                            aMap.addText(new TextOptions()

                                    .position(point).text(JSONUtil.getStringValue(c, "showName")).fontSize(30)
                                    .backgroundColor(getResources().getColor(R.color.transparent))
                                    .fontColor(getResources().getColor(R.color.black_txt)));
                            aMap.addMarker(new MarkerOptions().anchor(0.5F, 0.5F).position(point)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.emptymarker)));
                        }
                    }
                }
            }
        }
        // The result is always true, whatever was drawn.
        return true;
    }

    /**
     * 根据poi的位置，查找地址，因为可能在不同的地点存在同名的地点。通过位置精度找出最精确的城市
     */
    public JSONObject getCityByPOI(Poi poi) {
        JSONObject poiCity = null;

        // Several rows can share a POI name, so all of them are fetched. The result is empty when
        // nothing matches and null when the query fails.
        List<JSONObject> cities = getPOICitys(poi.getName());
        if (cities != null && cities.size() >= 1) {
            // A single match is accepted without checking its distance from the POI.
            if (cities.size() == 1) {
                poiCity = cities.get(0);
            } else {
                // With several matches, the first row whose latitude and longitude both lie within
                // 0.1 degree wins. For a POI at 31.23, 121.47, a row at 31.30, 121.50 matches,
                // while a row at 31.40 does not, since 0.17 is more than 0.1. If no row matches,
                // the result is null.
                for (JSONObject city : cities) {
                    if (Math.abs(poi.getCoordinate().latitude - JSONUtil.getDoubleValue(city, "latitude")) < 0.1
                            && Math.abs(poi.getCoordinate().longitude - JSONUtil.getDoubleValue(city, "longitude")) < 0.1) {
                        poiCity = city;
                        break;
                    }
                }
            }
            if (poiCity != null) {
                // A match that has a non-empty admin3 is replaced by the row found through
                // country, admin1 and admin2 with an empty admin3. If that lookup finds nothing,
                // null is returned.
                if (!StringUtil.isNullOrEmpty(JSONUtil.getStringValue(poiCity, "admin3"))) {
                    poiCity = getCityInfo(JSONUtil.getStringValue(poiCity, "country") + AppContext.Addr_Separator
                            + JSONUtil.getStringValue(poiCity, "admin1") + AppContext.Addr_Separator
                            + JSONUtil.getStringValue(poiCity, "admin2"));
                }
            }
        }

        return poiCity;
    }

    /**
     * 通过屏幕中心点计算中心点所在的城市信息
     */
    public JSONObject getCityByCenterLatLong(double centerLatitude, double centerLongitude) {
        // The search box spans 0.1 degree on each side of the centre and is clamped to valid
        // coordinates. A centre of 89.95, 179.95 gives ne 90, 180 and sw 89.85, 179.85.
        double ne_latitude = centerLatitude + 0.1;
        double ne_longitude = centerLongitude + 0.1;
        double sw_latitude = centerLatitude - 0.1;
        double sw_longitude = centerLongitude - 0.1;
        if (ne_latitude > 90) ne_latitude = 90;
        if (ne_longitude > 180) ne_longitude = 180;

        if (sw_latitude < -90) sw_latitude = -90;
        if (sw_longitude < -180) sw_longitude = -180;

        LatLng ne = new LatLng(ne_latitude, ne_longitude);
        LatLng sw = new LatLng(sw_latitude, sw_longitude);
        List<JSONObject> cities = getShowCitysByLatLong(ne, sw);
        if (cities == null || cities.size() <= 0) {
            return null;
        }
        // The first row in query order is returned, which is not necessarily the place nearest the
        // centre.
        return cities.get(0);
    }


    /**
     * 通过城市name查找其他信息
     */
    public JSONObject getCityInfo(String name) {
        JSONObject rs = null;
        try {
            // The name must split into at least three parts. Fewer parts make citys[2] throw,
            // which the catch turns into null. With exactly three parts, admin3 must be empty.
            // With four, the fourth part must equal admin3, and any further parts are ignored.
            String[] citys = name.split(AppContext.Addr_Separator);
            StringBuilder selection = new StringBuilder("");
            selection.append("country");
            // Each value is trimmed and has its quotes doubled, so a name that contains an
            // apostrophe stays inside its SQL string literal.
            selection.append("='").append(escapeSqlValue(StringUtil.trim(citys[0]))).append("'");
            selection.append(" and ");
            selection.append("admin1");
            selection.append("='").append(escapeSqlValue(StringUtil.trim(citys[1]))).append("'");
            selection.append(" and ");
            selection.append("admin2");
            selection.append("='").append(escapeSqlValue(StringUtil.trim(citys[2]))).append("'");
            selection.append(" and ");
            selection.append("admin3");
            if (citys.length == 3) {
                selection.append("='' ");
            } else {
                selection.append("='").append(escapeSqlValue(StringUtil.trim(citys[3]))).append("'");
            }

            cr = getContentResolver().query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place, selection.toString(), null, null);
            if (cr != null) {
                cr.moveToFirst();
                // Every matching row is visited, but rs ends up holding the last one.
                while (!cr.isAfterLast()) {
                    rs = getPlaceInfoFromCursor(cr);
                    cr.moveToNext();
                }
            }
            cr.close();

        } catch (Exception e) {
            e.printStackTrace();
            rs = null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return rs;
    }


    /**
     * 通过POI名称 查找地点信息
     */
    public List<JSONObject> getPOICitys(String poiName) {
        // The result is an empty list when nothing matches and null after an exception, so callers
        // must check both cases, as getCityByPOI does.
        List<JSONObject> rs = new ArrayList<JSONObject>();
        try {
            StringBuilder selection = new StringBuilder("");
            selection.append("poiName");
            selection.append("='").append(escapeSqlValue(StringUtil.trim(poiName))).append("'");
            cr = getContentResolver().query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place, selection.toString(), null, null);
            if (cr != null) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    JSONObject data = getPlaceInfoFromCursor(cr);
                    if (data != null) {
                        rs.add(data);
                    }
                    cr.moveToNext();
                }
            }
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
            rs = null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return rs;
    }

    // 将字符串中的单引号转义，用于拼接到SQL字符串常量中
    private static String escapeSqlValue(String value) {
        // A single quote becomes two, so O'Hare becomes O''Hare. A null value comes back as null,
        // which StringBuilder.append writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 添加或者删除城市
     */
    public void addRemoveCity(final JSONObject city) {
        // Places are matched by the cityName key built in getPlaceInfoFromCursor, ignoring case.
        // Two places that share country, admin1 and admin2 therefore count as the same entry.
        citySelected = false;
        String fullName = JSONUtil.getStringValue(city, "cityName");
        for (JSONObject sData : selectedPlaces) {
            if (fullName.equalsIgnoreCase(JSONUtil.getStringValue(sData, "cityName"))) {
                citySelected = true;
                break;
            }
        }

        if (citySelected) {
            // The loop breaks right after the remove, so the for-each iterator never advances over
            // the modified list and no ConcurrentModificationException is thrown.
            for (JSONObject sData : selectedPlaces) {
                if (fullName.equalsIgnoreCase(JSONUtil.getStringValue(sData, "cityName"))) {
                    selectedPlaces.remove(sData);
                    break;
                }
            }
        } else {
            // New selections go on the tail, which keeps the list in the oldest-first order the
            // trimming step relies on.
            selectedPlaces.add(city);
        }

        // Only an add can push the size past the cap. When it does, the single oldest entry at
        // index 0 is dropped.
        if (selectedPlaces.size() > maxPlaceAllowed) {
            selectedPlaces.remove(0);
        }

        for (JSONObject l : selectedPlaces) {
            Log.d("addOrRemove", l.toString());
        }
    }

    /**
     * All chips are rebuilt from selectedPlaces on each call, so the row always matches the list
     * order. Callers must invoke this after changing the selection.
     */
    public void updateCityNums() {
        if (selectedNum != null) {
            selectedNum.setText(selectedPlaces.size() + "");
        }

        if (selectedCitys != null) {
            selectedCitys.removeAllViews();
            for (final JSONObject jo : selectedPlaces) {
                // 显示已经被选中的城市内容
                View itemView = layoutInflater.inflate(R.layout.selected_city_item, null);
                TextView cityTxt = (TextView) itemView.findViewById(R.id.cityName);
                ImageView delete = (ImageView) itemView.findViewById(R.id.delete);
                // Hiding the delete icon leaves only the label, which still pans the map when
                // tapped.
                if (!editable) {
                    delete.setVisibility(View.GONE);
                    itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                }
                cityTxt.setText(JSONUtil.getStringValue(jo, "showName"));
                final LatLng latlong = new LatLng(JSONUtil.getDoubleValue(jo, "latitude"), JSONUtil.getDoubleValue(jo, "longitude"));
                selectedCitys.addView(itemView);
                // jo is already in the list, so addRemoveCity removes it. The chip row is rebuilt
                // and the subclass redraws markers and lines, in that order, so the drawing sees
                // the updated selection.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addRemoveCity(jo);
                        updateCityNums();
                        drawSelectedPlaces();
                        drawLine();
                    }
                });
                cityTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The camera pans to the city over 500 ms and the zoom is unchanged.
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latlong), 500, null);
                    }
                });
            }

        }
    }


    /**
     * The query shape depends on the signs of the corner coordinates. The first branch uses one
     * inclusive latitude and longitude box. The second covers a southwest longitude that is
     * positive while the northeast one is negative, meaning the view crosses the 180th meridian.
     * Any other sign combination returns an empty list.
     */
    public List<JSONObject> getShowCitysByLatLong(LatLng northEast, LatLng southWest) {
        List<JSONObject> rs = new ArrayList<JSONObject>();
        try {
            StringBuilder selection = new StringBuilder("");
            if (northEast.latitude >= 0 && northEast.longitude >= 0 && southWest.latitude >= 0 && southWest.longitude >= 0
                    || (northEast.latitude >= 0 && northEast.longitude <= 0 && southWest.latitude >= 0 && southWest.longitude <= 0)
                    || (northEast.latitude >= 0 && northEast.longitude >= 0 && southWest.latitude >= 0 && southWest.longitude <= 0)
                    || (northEast.latitude >= 0 && northEast.longitude >= 0 && southWest.latitude <= 0 && southWest.longitude >= 0)
                    || (northEast.latitude >= 0 && northEast.longitude <= 0 && southWest.latitude <= 0 && southWest.longitude <= 0)
                    || (northEast.latitude >= 0 && northEast.longitude >= 0 && southWest.latitude <= 0 && southWest.longitude <= 0)
                    || (northEast.latitude <= 0 && northEast.longitude >= 0 && southWest.latitude <= 0 && southWest.longitude >= 0)
                    || (northEast.latitude <= 0 && northEast.longitude <= 0 && southWest.latitude <= 0 && southWest.longitude <= 0)
                    || (northEast.latitude <= 0 && northEast.longitude >= 0 && southWest.latitude <= 0 && southWest.longitude <= 0)
                    ) {
                // Bounds are inclusive and written as plain number text, so they need no quoting.
                selection.append("latitude").append(" >=").append(southWest.latitude).append(" and ");
                selection.append("latitude").append(" <=").append(northEast.latitude).append(" and ");
                selection.append("longitude").append(" >=").append(southWest.longitude).append(" and ");
                selection.append("longitude").append(" <=").append(northEast.longitude);
                cr = getContentResolver().query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place, selection.toString(), null, null);
                if (cr != null) {
                    cr.moveToFirst();
                    while (!cr.isAfterLast()) {
                        JSONObject data = getPlaceInfoFromCursor(cr);
                        if (data != null) {
                            rs.add(data);
                        }
                        cr.moveToNext();
                    }
                }
            } else if ((northEast.latitude >= 0 && northEast.longitude <= 0 && southWest.latitude >= 0 && southWest.longitude >= 0
                    || (northEast.latitude >= 0 && northEast.longitude <= 0 && southWest.latitude <= 0 && southWest.longitude >= 0)
                    || (northEast.latitude <= 0 && northEast.longitude <= 0 && southWest.latitude <= 0 && southWest.longitude >= 0))) {

                // 可视区域跨越180度经线，分成两段经度范围分别查询
                selection.append("latitude").append(" >=").append(southWest.latitude).append(" and ");
                selection.append("latitude").append(" <=").append(northEast.latitude).append(" and ");
                // Ranges crossing the 180th meridian are split. For ne (10, -170) and sw (-5,
                // 170), this first query keeps longitudes of 170 and above.
                selection.append("longitude").append(" >=").append(southWest.longitude);

                cr = getContentResolver().query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place, selection.toString(), null, null);
                if (cr != null) {
                    cr.moveToFirst();
                    while (!cr.isAfterLast()) {
                        JSONObject data = getPlaceInfoFromCursor(cr);
                        if (data != null) {
                            rs.add(data);
                        }
                        cr.moveToNext();
                    }
                    cr.close();
                }
                {
                    StringBuilder selection1 = new StringBuilder("");
                    selection1.append("latitude").append(" >=").append(southWest.latitude).append(" and ");
                    selection1.append("latitude").append(" <=").append(northEast.latitude).append(" and ");
                    // The second query keeps longitudes of -170 and below for the same example.
                    // Its rows are appended after those of the first query.
                    selection1.append("longitude").append(" <=").append(northEast.longitude);
                    cr = getContentResolver().query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place, selection1.toString(), null, null);
                    if (cr != null) {
                        cr.moveToFirst();
                        while (!cr.isAfterLast()) {
                            JSONObject data = getPlaceInfoFromCursor(cr);
                            if (data != null) {
                                rs.add(data);
                            }
                            cr.moveToNext();
                        }
                    }
                }
                cr.close();

            }
        } catch (Exception e) {
            // Unlike getPOICitys, an exception here does not null the result, so the rows gathered
            // before the failure are still returned.
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return rs;
    }

    /**
     * Reads the row at the cursor's current position into a JSON object.
     */
    private JSONObject getPlaceInfoFromCursor(Cursor cr) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("poiName", cr.getString(cr.getColumnIndex("poiName")));
            object.put("showName", cr.getString(cr.getColumnIndex("showName")));
            object.put("country", cr.getString(cr.getColumnIndex("country")));
            object.put("admin1", cr.getString(cr.getColumnIndex("admin1")));
            object.put("admin2", cr.getString(cr.getColumnIndex("admin2")));
            object.put("admin3", cr.getString(cr.getColumnIndex("admin3")));
            object.put("admin4", cr.getString(cr.getColumnIndex("admin4")));
            object.put("admin5", cr.getString(cr.getColumnIndex("admin5")));
            object.put("latitude", cr.getDouble(cr.getColumnIndex("latitude")));
            object.put("longitude", cr.getDouble(cr.getColumnIndex("longitude")));
            object.put("markInd", cr.getString(cr.getColumnIndex("markInd")));
            // cityName joins country, admin1 and admin2 with the separator, skipping empty parts.
            // A row with country C, an empty admin1 and admin2 X gets "C", separator, "X". Admin3
            // and lower levels are left out, and this key is what addRemoveCity compares.
            StringBuilder sb = new StringBuilder(JSONUtil.getStringValue(object, "country"));
            if (StringUtil.isNotEmpty(JSONUtil.getStringValue(object, "admin1"))) {
                sb.append(AppContext.Addr_Separator).append(JSONUtil.getStringValue(object, "admin1"));
            }
            if (StringUtil.isNotEmpty(JSONUtil.getStringValue(object, "admin2"))) {
                sb.append(AppContext.Addr_Separator).append(JSONUtil.getStringValue(object, "admin2"));
            }
            object.put("cityName", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the row yields null, and the list-building callers skip
            // null rows.
            object = null;
        }
        return object;
    }


    /**
     * 通过 cityname（string) 查找地点信息
     */
    public JSONObject getCityInfoByCityName(String cityName) {
        // A name with fewer than three separator-delimited parts yields null through getCityInfo's
        // exception path.
        return getCityInfo(cityName);
    }


    /**
     * If selected_adminAreaLevel1 on the application singleton equals one of the six listed names,
     * levels 2 to 5 are overwritten with it and true is returned. Otherwise the shared state is
     * left as it is and false is returned.
     */
    public static boolean processForZhiXiaShi() {
        boolean selected_ZhiXiaShi = false;
        if ("北京".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                || "天津".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                || "上海".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                || "重庆".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                || "香港".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                || "澳门".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
                ){
            selected_ZhiXiaShi = true;
            QQQApplication.getInstance().selected_adminAreaLevel2 = QQQApplication.getInstance().selected_adminAreaLevel1;
            QQQApplication.getInstance().selected_adminAreaLevel3 = QQQApplication.getInstance().selected_adminAreaLevel1;
            QQQApplication.getInstance().selected_adminAreaLevel4 = QQQApplication.getInstance().selected_adminAreaLevel1;
            QQQApplication.getInstance().selected_adminAreaLevel5 = QQQApplication.getInstance().selected_adminAreaLevel1;
        }
        return selected_ZhiXiaShi;
    }

    public void removeScreenMark() {
        if (aMap != null) {
            // Only markers returned by getMapScreenMarkers are removed. Other overlays stay on the
            // map.
            List<Marker> screenMarks = aMap.getMapScreenMarkers();
            if (screenMarks != null && screenMarks.size() > 0) {
                for (Marker screenMarker : screenMarks) {
                    screenMarker.remove();
                }
            }
        }
    }

    // 清除屏幕上的标记
    public void refreshScreenCityMaker() {
        try {
            // Exceptions from marker removal are logged and swallowed, so a refresh never crashes
            // the screen.
            removeScreenMark();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在屏幕已有的marker中查找对应id的marker
     */
    public Marker findMarkById(String id) {
        Marker rs = null;
        try {
            // The id is compared ignoring case. The result is null when no marker matches or when
            // lookup fails, including when id is null.
            List<Marker> markers = aMap.getMapScreenMarkers();
            if (markers != null && markers.size() > 0) {
                for (Marker marker : markers) {
                    if (id.equalsIgnoreCase(marker.getId())) {
                        rs = marker;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    public void addBasicMarkerToCity(JSONObject city) {
    }

    public void addMoreFlagToCity(JSONObject city, int flagId) {
        // 添加marker的内容
        try {
            if (city != null && aMap != null) {
                if (isCityInScreen(city)) {

                    String move_Ind = JSONUtil.getStringValue(city, "markInd");
                    // markInd 7, 8 or 9 maps to anchor code 2. Every other value, including null,
                    // maps to code 5, which centres the icon.
                    if ("7".equalsIgnoreCase(move_Ind)
                            || "8".equalsIgnoreCase(move_Ind)
                            || "9".equalsIgnoreCase(move_Ind)) {
                        move_Ind = "2";
                    } else {
                        move_Ind = "5";
                    }
                    addMoreFlagMarkerToLatLng(new LatLng(JSONUtil
                            .getDoubleValue(city, "latitude"), JSONUtil
                            .getDoubleValue(city, "longitude")), flagId, move_Ind);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addMoreFlagsToCity(JSONObject city, int[] flagId) {
        // 添加marker的内容
        try {
            if (city != null && aMap != null) {
                if (isCityInScreen(city)) {

                    // These combined flags always use anchor code 2.
                    String move_Ind = "2";
                    addMoreFlagsMarkerToLatLng(new LatLng(JSONUtil
                            .getDoubleValue(city, "latitude"), JSONUtil
                            .getDoubleValue(city, "longitude")), flagId, move_Ind);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addMoreFlagsMarkerToLatLng(LatLng latlng, int[] resIds, String anchorType) {
        try {
            // One default blue marker is added, but only when resIds, latlng and aMap are all
            // non-null.
            if (resIds != null && latlng != null && aMap != null) {
                final MarkerOptions mopt = new MarkerOptions();
                mopt.position(latlng);
                mopt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                setMarkerAnchor(mopt, anchorType);
                aMap.addMarker(mopt);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 指定图片来源
    public void addMoreFlagMarkerToLatLng(LatLng latlng, int resId, String anchorType) {
        try {
            if (latlng != null && aMap != null) {
                final MarkerOptions mopt = new MarkerOptions();
                mopt.position(latlng);
                // The icon is the drawable given by resId. Anchoring follows the same codes as
                // setMarkerAnchor.
                mopt.icon(BitmapDescriptorFactory.fromResource(resId));
                setMarkerAnchor(mopt, anchorType);
                aMap.addMarker(mopt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from the chip delete handler after the selection changes.
     */
    public abstract void drawLine();

    public abstract void drawSelectedPlaces();


    public boolean isCityInScreen(JSONObject city) {
        // This returns true for any non-null city once both bounds are set. The city's own
        // coordinates are not compared with the bounds.
        return city != null && northEast != null && southWest != null;
    }

    public void setMarkerAnchor(MarkerOptions mopt, String moveInd) {
        // Anchor fractions run from (0,0) at the icon's top-left to (1,1) at its bottom-right.
        // Code 2, for example, places the icon's bottom-middle on the coordinate, so the icon sits
        // above the point. Codes other than 1 to 9, and null, leave the SDK's default anchor.
        if ("5".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0.5F, 0.5F); // 点的位置在中间
        } else if ("1".equalsIgnoreCase(moveInd)) {
            mopt.anchor(1F, 1F); // 点的位置在右上角
        } else if ("2".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0.5F, 1F); // 点的位置在上面中间位置
        } else if ("3".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0F, 1F); // 点的位置在左上角
        } else if ("4".equalsIgnoreCase(moveInd)) {
            mopt.anchor(1F, 0.5F); // 点在右边中间的位置
        } else if ("6".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0F, 0.5F); // 点在左边中间的位置
        } else if ("7".equalsIgnoreCase(moveInd)) {
            mopt.anchor(1F, 0F); // 点在右下角位置
        } else if ("8".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0.5F, 0F); // 点在底边中间的位置
        } else if ("9".equalsIgnoreCase(moveInd)) {
            mopt.anchor(0F, 0F); // 点在左下角
        }
    }

    /**
     * 获取自定义绘制Marker的角度，落地点为城市的经纬度坐标点
     */
    public double getAngle(LatLng fromPoint, LatLng toPoint) {
        // The result is in degrees counter-clockwise from north. From (0,0), due north gives 0,
        // due south gives 180, toward (0,1) gives -90, toward (0,-1) gives 90, and toward (1,1)
        // gives 45 - 90 = -45. Identical points give 180, because the latitude is not greater.
        double rs = 0;
        double slope = getSlope(fromPoint, toPoint);
        if (slope == Double.MAX_VALUE) {
            if (toPoint.latitude > fromPoint.latitude) {
                rs = 0;
            } else {
                rs = 180;
            }
        } else {
            float deltAngle = 0;
            // The target lies west exactly when the longitude difference is negative. atan alone
            // cannot tell west from east.
            if (toPoint.longitude - fromPoint.longitude < 0) {
                deltAngle = 180;
            }
            double radio = Math.atan(slope);
            rs = 180 * (radio / Math.PI) + deltAngle -90;
        }
        return rs;
    }

    /**
     * 计算两点之间的斜率
     */
    private double getSlope(LatLng fromPoint, LatLng toPoint) {
        // Double.MAX_VALUE marks equal longitudes and avoids dividing by zero. getAngle checks for
        // exactly this value. Degrees are used raw, with no map projection applied.
        if (toPoint.longitude == fromPoint.longitude) {
            return Double.MAX_VALUE;
        }
        return (toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude);

    }
}
