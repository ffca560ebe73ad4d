/*
 * Turns a latitude/longitude into Android Geocoder addresses using the default locale, then maps
 * the first address onto province and city names from AppContext's map_level1 and map_level2. The
 * coordinate overload of getQQQAddressFromAddress geocodes through getFirstAddressByLatLng and
 * passes the result to the Address overload. That overload returns a list that starts with the
 * country entry, followed by any matched province values and then any matched city values.
 */
package com.ixlevan.qqq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.ixlevan.qqq.common.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AddressUtil {

    /**
     * 根据经纬度坐标, 给出该坐标所对应的地址
     *
     * @param context
     * @param lat
     * @param lng
     * @param maxResult
     * @return
     */
    public static List<Address> getAddressByLatLng(Context context, double lat, double lng, int maxResult) {
        List<Address> addressList = null;
        Geocoder geocoder = null;
        try {
            Locale locale = Locale.getDefault();
            geocoder = new Geocoder(context, locale);
            // A non-positive maxResult is raised to 1, so 0 asks for 1 result and 5 stays 5.
            addressList = geocoder.getFromLocation(lat, lng, maxResult <= 0 ? 1 : maxResult);
        } catch (Exception e) {
            // Any geocoding failure is swallowed, so the method returns null and callers must
            // handle null.
            e.printStackTrace();
        }
        return addressList;

    }

    /**
     * 获取第一个的address
     *
     * @param context
     * @param lat
     * @param lng
     * @return
     */
    public static Address getFirstAddressByLatLng(Context context, double lat, double lng) {
        Address rtn = null;
        List<Address> addressList = getAddressByLatLng(context, lat, lng, 1);
        // A null or empty result list gives null rather than throwing.
        if (addressList != null && addressList.size() > 0) {
            rtn = addressList.get(0);
        }
        return rtn;
    }


    /**
     * 寻找与qqq中定义的地址<省,市>
     *
     * @param address
     * @return
     */
    public static List<String> getQQQAddressFromAddress(Address address) {
        // A null address gives null, unlike the empty list returned when the country does not
        // match.
        if (address == null) {
            return null;
        }
        List<String> rtn = new ArrayList<>();
        int maxLine = address.getMaxAddressLineIndex();
        if (maxLine > 0) {
            Log.d("lines" + 0, "->" + address.getAddressLine(0));
        }
        //得到国家
        if ("\u4e2d\u56fd".equalsIgnoreCase(address.getCountryName())) {
            // Only reached when the country name equals this fixed string ignoring case; otherwise
            // the list stays empty.
            rtn.add("\u4e2d\u56fd");
            String countryName;
            //得到省
            Set<String> map_level1List = AppContext.map_level1.keySet();
            Iterator<String> it = map_level1List.iterator();
            while (it.hasNext()) {
                countryName = it.next();
                // Each key is compared ignoring case, so several keys differing only in case could
                // each add a value; a null admin area matches none.
                if (countryName.equalsIgnoreCase(address.getAdminArea()))
                    rtn.add(AppContext.map_level1.get(countryName));
            }
            //得到市
            Set<String> map_level2List = AppContext.map_level2.keySet();
            it = map_level2List.iterator();
            while (it.hasNext()) {
                countryName = it.next();
                // The same iterator variable is reused for the city keys, matched against the
                // locality.
                if (countryName.equalsIgnoreCase(address.getLocality()))
                    rtn.add(AppContext.map_level2.get(countryName));
            }
        }
        // With a country, province and city match this holds three entries; with no city match it
        // holds two.
        return rtn;
    }

    /**
     * 通过经纬度获取QQQ地址
     *
     * @param context
     * @param lat
     * @param lng
     * @return
     */
    public static List<String> getQQQAddressFromAddress(Context context, double lat, double lng) {
        Address address = getFirstAddressByLatLng(context, lat, lng);
        return getQQQAddressFromAddress(address);
    }

}
