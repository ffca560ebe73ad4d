/*
 * Runs an AMap map screen where the user picks cities, keeping the chosen ones as JSON objects in
 * the inherited selectedPlaces list. Intent extras supply a semicolon-separated preset list, a
 * maximum count and an optional title, and the preset names are resolved to city objects when the
 * screen starts. POI taps, marker taps and cities returned from the search screen each go through
 * addRemoveCity and then drawSelectedPlaces, which puts a numbered marker on every selected city.
 * Confirming returns the selected city names to the caller, and the MapView receives each activity
 * lifecycle callback.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewPlaceSelectActivity extends NewMapBaseActivity implements
		AMap.OnCameraChangeListener, AMap.OnPOIClickListener, AMap.OnMarkerClickListener, AMap.OnMapLoadedListener {

	RelativeLayout h_cancel;
	TextView h_txt;
	RelativeLayout h_ok;
	Button locationBtn;
	RelativeLayout search;

	boolean citySelected = false;
	String defaultPlace = "";
	String title = "";

	List<String> startMarkerIds = new ArrayList();

	/**
	 * One listener serves the search bar, location button, cancel and confirm views, dispatching
	 * on view id.
	 */
	View.OnClickListener menuClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wp_search:
				final Intent i2 = new Intent(getApplicationContext(),
						SearchActivity.class);
				// onActivityResult handles the reply to this request code.
				startActivityForResult(i2,
						LocationNetWorkActivity.ADDRESS_REQUEST_FOR_PLACE);
				break;
			case R.id.gomylocation:
				// myLocation is set in onMapLoaded to the last selected city or the GPS position,
				// and the move animates over 300 ms.
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(myLocation),
						300, null);
				break;
			case R.id.h_ok:
				// With nothing selected, confirm does nothing and the screen stays open.
				if (selectedPlaces.size() >= 1) {
					ArrayList<String> datas = new ArrayList<String>();
					for (JSONObject m : selectedPlaces) {
						if (m != null) {
							// Only each city's name goes back, and null entries are skipped.
							datas.add(JSONUtil.getStringValue(m, "cityName"));
						}
					}
					Intent intent = new Intent();
					Bundle b = new Bundle();
					// The list sits inside a Bundle stored under the same "placeSelected" key, so
					// the caller reads the bundle extra first and then the string list.
					b.putStringArrayList("placeSelected", datas);
					intent.putExtra("placeSelected", b);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case R.id.h_cancel:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newplaceselect);
		Intent i = getIntent();
		// Expected as names joined by ';', e.g. "A;B" yields two lookups in init.
		defaultPlace = i.getStringExtra("placeSelected");
		// Defaults to 1 when the caller sends no maximum.
		maxPlaceAllowed = i.getIntExtra("maxPlace", 1);
		title = StringUtil.trim(i.getStringExtra("title"));
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive the saved state here, and the lifecycle overrides below forward
		// the remaining callbacks.
		mapView.onCreate(savedInstanceState);
		currentActivity = NewPlaceSelectActivity.class;
		init();
	}

	private void init() {
		getScreenParameter();

		h_cancel = (RelativeLayout) findViewById(R.id.h_cancel);
		h_txt = (TextView) findViewById(R.id.h_txt);
		h_ok = (RelativeLayout) findViewById(R.id.h_ok);
		h_cancel.setOnClickListener(menuClick);
		h_ok.setOnClickListener(menuClick);

		if (StringUtil.isNotEmpty(title)) {
			h_txt.setText(title);
		} else {
			// Fallback title includes the limit, e.g. a maximum of 3 shows "...最多3个".
			h_txt.setText("地点选择,最多" + maxPlaceAllowed + "个");
		}
		locationBtn = (Button) findViewById(R.id.gomylocation);
		locationBtn.setOnClickListener(menuClick);

		search = (RelativeLayout) findViewById(R.id.wp_search);
		search.setOnClickListener(menuClick);

		initMapSetting();
		aMap.setOnCameraChangeListener(this);

		aMap.setOnPOIClickListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);

		// Cleared first so the list holds only the cities named in this intent.
		selectedPlaces.clear();
		if (StringUtil.isNotEmpty(defaultPlace)) {
			String[] pnames = defaultPlace.split(";");
			if (pnames != null && pnames.length > 0) {
				for (int i = 0; i < pnames.length; i++) {
					JSONObject dcity = getCityInfoByCityName(pnames[i]);
					// Names that getCityInfoByCityName cannot resolve are dropped without notice.
					if (dcity != null) {
						selectedPlaces.add(dcity);
					}
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the search screen closes without a reply, and resultCode is not
		// checked.
		if (requestCode == ADDRESS_REQUEST_FOR_PLACE && data != null) {
			String sName = data.getBundleExtra("placeSelected").getString(
					"cityName");
			if (StringUtil.isNotEmpty(sName)) {
				JSONObject cityInfo = getCityInfo(
						sName);
				if (cityInfo != null) {
					aMap.animateCamera(
							CameraUpdateFactory.changeLatLng(new LatLng(
									JSONUtil.getDoubleValue(cityInfo, "latitude"),
									JSONUtil.getDoubleValue(cityInfo, "longitude"))),
							500, null);
					// The camera pan and the selection change happen together, and then the
					// markers are redrawn.
					addRemoveCity(cityInfo);
					drawSelectedPlaces();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mapView.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Map bounds are recorded only once the window has focus, when the view has been laid
			// out and its size is known.
			mapView.getLocationOnScreen(mapStartPos);
			mapEndPos[0] = mapStartPos[0] + mapView.getWidth();
			mapEndPos[1] = mapStartPos[1] + mapView.getHeight();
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
		changeToNewCamera(cameraPosition);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Markers are redrawn only when changeCameraDone reports true for the settled position.
		if (changeCameraDone(position)) {
			drawSelectedPlaces();
		}
	}

	@Override
	public void drawLine() {

	}

	@Override
	public void drawSelectedPlaces() {
		Log.d("drawLine", "drawSelectedPlaces...");
		if (selectedPlaces != null && selectedPlaces.size() > 0) {
			for (int i = 0; i < selectedPlaces.size(); i++) {
				JSONObject data = selectedPlaces.get(i);

				LatLng endP = new LatLng(JSONUtil.getDoubleValue(data,
						"latitude"), JSONUtil.getDoubleValue(data, "longitude"));
				try {
					is = am.open("qnumber/num" + (i + 1) + ".png");
					Bitmap bitmap = BitmapFactory.decodeStream(is, null,
							new BitmapFactory.Options());
					is.close();
					aMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f)
							.position(endP)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onMapLoaded() {
		Log.e("onMapLoaded", "coming....");
		if (selectedPlaces.size() > 0) {
			// Centers on the most recently added city, or on the app's GPS fix when none is
			// selected.
			JSONObject center = selectedPlaces.get(selectedPlaces.size() - 1);
			myLocation = new LatLng(JSONUtil.getDoubleValue(center, "latitude"),
					JSONUtil.getDoubleValue(center, "longitude"));
		} else {
			myLocation = new LatLng(
					QQQApplication.getInstance().gps_Latitude,
					QQQApplication.getInstance().gps_Longitude);
		}

		aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
		// Fixed zoom level 7, applied after the center is set.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(7));
		drawSelectedPlaces();
	}

	@Override
	public void onPOIClick(Poi poi) {
		Log.d("onPOIClick", "onPOIClick  ....");
		aMap.animateCamera(
				CameraUpdateFactory.changeLatLng(poi.getCoordinate()), 500,
				null);

		// The camera moves even when getCityByPOI finds no matching city, in which case the
		// selection is left unchanged.
		JSONObject data = getCityByPOI(poi);
		if (data != null) {
			addRemoveCity(data);
			drawSelectedPlaces();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// The city is looked up from the tapped marker's position, so the marker must sit on the
		// city's stored coordinates.
		JSONObject city = getCityByCenterLatLong(
				marker.getPosition().latitude, marker.getPosition().longitude);
		if (city != null) {
			addRemoveCity(city);
			drawSelectedPlaces();
		}
		// Returning false lets the map also run its default marker-click handling.
		return false;
	}

}
