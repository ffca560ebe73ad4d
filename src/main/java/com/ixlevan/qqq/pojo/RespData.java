/*
 * Holds a server reply: status and reason, empty by default, and six JSON arrays, null until set.
 */
package com.ixlevan.qqq.pojo;

import org.json.JSONArray;

public class RespData{
	public String status="";
	public String reason="";
	public JSONArray body1List;
	public JSONArray body2List;
	public JSONArray body3List;
	public JSONArray body4List;
	public JSONArray body5List;
	public JSONArray body6List;
}
