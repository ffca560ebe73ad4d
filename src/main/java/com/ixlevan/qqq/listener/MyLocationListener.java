/*
 * Turns each location fix from the AMap SDK into app-wide position and address fields on the
 * QQQApplication singleton, then reports whether the fix succeeded. On error code 0 it stores the
 * coordinates and trims the address parts. It then maps country, province and city to the app's
 * own names through the AppContext lookup tables and builds gps_CityName. Whatever the outcome, a
 * broadcast and a Handler message carry the status string.
 */
package com.ixlevan.qqq.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.StringUtil;

import java.util.Iterator;
import java.util.Locale;

public class MyLocationListener implements AMapLocationListener {
	Context context=null;
	Handler handler = null;
	/**
	 * Either argument may be null; the matching notification at the end of onLocationChanged is
	 * then skipped.
	 */
	public MyLocationListener(Handler handler,Context context){
		if(context!=null)
			this.context = context;
		if(handler!=null)
			this.handler=handler;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Stays Fail for a null location or a non-zero error code, and in both cases the singleton
		// fields are left as they were.
		String status = AppContext.Fail;
		StringBuilder sb = new StringBuilder("");
		// Changes the default locale of the whole process on every callback, not only for this
		// method.
		Locale.setDefault(Locale.CHINA); // 设置默认显示语言
		if(location!=null && location.getErrorCode()==0){
			status = AppContext.Success;
			sb.append(" e="+location.getErrorCode());
			QQQApplication.getInstance().gps_Latitude = location.getLatitude();
			QQQApplication.getInstance().gps_Longitude = location.getLongitude();
			QQQApplication.getInstance().gps_Altitude = location.getAltitude();
			QQQApplication.getInstance().gps_Accuracy = location.getAccuracy();
			
			String detailAddress = StringUtil.trim(location.getAddress());
			String country = StringUtil.trim(location.getCountry());
			String adminAreaLevel1 =  StringUtil.trim(location.getProvince());
			String adminAreaLevel2 = StringUtil.trim(location.getCity());
			String adminAreaLevel3 = StringUtil.trim(location.getDistrict());
			String adminAreaLevel4 = StringUtil.trim(location.getStreet());
			
			QQQApplication.getInstance().gps_fullAddress=detailAddress;
			QQQApplication.getInstance().gps_country=country;
			QQQApplication.getInstance().gps_adminAreaLevel1 = adminAreaLevel1;//province
			QQQApplication.getInstance().gps_adminAreaLevel2 = adminAreaLevel2;
			// Levels 3 to 5 and the city name are cleared here; only the municipality branch below
			// fills levels 3 to 5 again.
			QQQApplication.getInstance().gps_adminAreaLevel3 = "";
			QQQApplication.getInstance().gps_adminAreaLevel4 = "";
			QQQApplication.getInstance().gps_adminAreaLevel5 = "";
			QQQApplication.getInstance().gps_CityName="";
			// 去掉国家、省、市后的详细地址
			String strippedAddress = detailAddress.replaceAll(country, "");
			strippedAddress = strippedAddress.replaceAll(adminAreaLevel1, "");
			strippedAddress = strippedAddress.replaceAll(adminAreaLevel2, "");
			
			QQQApplication.getInstance().gps_detailAddress=strippedAddress;
			// 定位到用户已有数据的最精细地址
			Iterator it = AppContext.map_level0.keySet().iterator();
    		String ctry = "";
    		while(it.hasNext()){
    			ctry = ((String)it.next());
    			if(country.startsWith(ctry)){
    				QQQApplication.getInstance().gps_country = AppContext.map_level0.get(ctry);
    				break;
    			}
    		}
    		QQQApplication.getInstance().selected_country = QQQApplication.getInstance().gps_country;

    		
    		// Province and city are only mapped, and selected_adminAreaLevel1/2 only updated, when
    		// the SDK returned a full address.
    		if(StringUtil.isNotEmpty(detailAddress)){
    			sb.append(" adr:"+detailAddress);
    			Log.d("GaoDeMap_place",detailAddress);
    			
    			it = AppContext.map_level1.keySet().iterator();
	    		String shen = "";
	    		while(it.hasNext()){
	    			shen = ((String)it.next());
	    			if(adminAreaLevel1.startsWith(shen)){
	    				QQQApplication.getInstance().gps_adminAreaLevel1 = AppContext.map_level1.get(shen);
	    				break;
	    			}
	    		}   
	    		QQQApplication.getInstance().selected_adminAreaLevel1 = QQQApplication.getInstance().gps_adminAreaLevel1;
	    		
	    		it = AppContext.map_level2.keySet().iterator();
	    		String shi = "";
	    		while(it.hasNext()){
	    			shi = ((String)it.next());
	    			if(adminAreaLevel2.startsWith(shi)){
	    				QQQApplication.getInstance().gps_adminAreaLevel2 = 
	    						AppContext.map_level2.get(shi);
	    				break;
	    			}
	    		}
	    		QQQApplication.getInstance().selected_adminAreaLevel2 = QQQApplication.getInstance().gps_adminAreaLevel2;//默认gps数据
    			
	    		//剔除直辖市 县相同的重复情况
	    		if("北京".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
	    			|| "天津".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
	    			|| "上海".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
	    			|| "重庆".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
	    			|| "香港".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)
	    			|| "澳门".equalsIgnoreCase(QQQApplication.getInstance().selected_adminAreaLevel1)){
	    			// Reached for Beijing, Tianjin, Shanghai, Chongqing, Hong Kong and Macau. The
	    			// mapped province name is copied into levels 2 to 5 of both the gps_ and
	    			// selected_ fields, replacing the city found above.
	    			QQQApplication.getInstance().selected_adminAreaLevel2 = QQQApplication.getInstance().selected_adminAreaLevel1;
					QQQApplication.getInstance().selected_adminAreaLevel3 = QQQApplication.getInstance().selected_adminAreaLevel1;
	    			QQQApplication.getInstance().selected_adminAreaLevel4 = QQQApplication.getInstance().selected_adminAreaLevel1;
					QQQApplication.getInstance().selected_adminAreaLevel5 = QQQApplication.getInstance().selected_adminAreaLevel1;
					
					QQQApplication.getInstance().gps_adminAreaLevel2 = QQQApplication.getInstance().selected_adminAreaLevel1;
					QQQApplication.getInstance().gps_adminAreaLevel3 = QQQApplication.getInstance().selected_adminAreaLevel1;
	    			QQQApplication.getInstance().gps_adminAreaLevel4 = QQQApplication.getInstance().selected_adminAreaLevel1;
					QQQApplication.getInstance().gps_adminAreaLevel5 = QQQApplication.getInstance().selected_adminAreaLevel1;
	    		}
	    		
	    		// For example, after the municipality branch this is the country followed by the
	    		// same municipality name twice, each part joined with Addr_Separator.
	    		QQQApplication.getInstance().gps_CityName=QQQApplication.getInstance().gps_country
						+AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel1
						+AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel2;
	    	}else{
				Log.e("gaode","no detail address");
				// Without a full address, a known country fills both province and city with the
				// mapped country name. With no country at all, all three become the fixed Chinese
				// text meaning "unknown place".
				if(StringUtil.isNotEmpty(country)){
					QQQApplication.getInstance().gps_adminAreaLevel1 = QQQApplication.getInstance().gps_country;
					QQQApplication.getInstance().gps_adminAreaLevel2 = QQQApplication.getInstance().gps_country;
				}else{
					sb.append(" no addr");
					QQQApplication.getInstance().gps_country = "未知地点";
					QQQApplication.getInstance().gps_adminAreaLevel1 ="未知地点";
					QQQApplication.getInstance().gps_adminAreaLevel2 = "未知地点";
				}
			}
		}else if(location!=null){
			sb.append(" "+location.getErrorCode()+":"+location.getErrorInfo()+" ");
	    }
		// Both notifications carry the same status, Success or Fail from AppContext: the broadcast
		// puts it in the "status" extra and the Handler message in obj.
		if(context!=null){
			Intent intent = new Intent();
			intent.setAction(AppContext.GPSLocationActionStr);
			intent.putExtra("status", status);
			context.sendBroadcast(intent);
		}
		if(handler!=null){
			Message mg = Message.obtain();
			mg.obj=status;
			handler.sendMessage(mg);
		}
	  }
}
