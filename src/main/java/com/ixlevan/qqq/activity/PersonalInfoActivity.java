/*
 * Loads the signed-in user's profile from the server, lets the user edit it, and posts the changes
 * back. onCreate builds the views and then starts an asynchronous fetch, and MyHandler fills the
 * form when the response arrives. Tapping save validates the nickname and mobile number. A changed
 * number first goes to VerifyCodeInputActivity, and onActivityResult calls saveUserInfo only when
 * that screen reports success. The place picker's result is kept in selectedPlace, which feeds
 * both the two address labels and the save request.
 */
package com.ixlevan.qqq.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.SwitchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PersonalInfoActivity extends QQQActivity implements
		DatePickerDialog.OnDateSetListener {
	private TextView opentxt;
	private ImageView morePlace;
	private TextView title, save, p_birth_val;
	RelativeLayout h_ok;
	RelativeLayout sexBoy, sexGirl;
	RelativeLayout h_previous;
	private EditText nickName, mobileNum, qqNum, weixinNum, weiboNum;// 昵称
	
	private ImageView girlimg, boyimg;
	private SwitchView openSwtich;
	
	/**
	 * The sex value starts as male and is set by the loaded profile and the two sex taps.
	 */
	private String selectedSexVal = AppContext.User_Sex_Male, originalMobileNum = "", checkCode="";

	private Calendar calendar;
	/**
	 * The date the birthday picker opens on, with the month counted from 1; initView sets it and a
	 * successfully parsed loaded birth date replaces it.
	 */
	int mYear, mMonth, mDay;

	
	/**
	 * Request codes that onActivityResult uses to tell a returned place selection from a returned
	 * mobile verification.
	 */
	static int ADDRESS_REQUEST_FOR_HomeTown = 2;
										 
	static int Verify_Code_For_Change_Mobile = 3;

	// for selectedPlace
	LinkedList<Map<String, String>> selectedPlace = new LinkedList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		initView();
		// Runs after initView, because the response handler writes into the views that initView
		// looks up.
		initPersonalData();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		releaseImageMemory(openSwtich);
	}
	
	private void initView() {
		morePlace = (ImageView) findViewById(R.id.p_select_more);
		nickName = (EditText) findViewById(R.id.p_nick_name_val);
		sexBoy = (RelativeLayout) findViewById(R.id.p_sex_boy);
		sexBoy.setOnClickListener(menuClick);
		sexGirl = (RelativeLayout) findViewById(R.id.p_sex_girl);
		sexGirl.setOnClickListener(menuClick);
		boyimg = (ImageView) findViewById(R.id.boyimg);
		girlimg = (ImageView) findViewById(R.id.girlimg);

		p_birth_val = (TextView) findViewById(R.id.p_birth_val);
		p_birth_val.setOnClickListener(menuClick);
		mobileNum = (EditText) findViewById(R.id.p_mobile_val);
		qqNum = (EditText) findViewById(R.id.p_qq_val);
		weixinNum = (EditText) findViewById(R.id.p_weixin_val);
		weiboNum = (EditText) findViewById(R.id.p_weibo_val);

		opentxt = (TextView) findViewById(R.id.opentxt);
		openSwtich = (SwitchView) findViewById(R.id.open_switch);

		morePlace.setOnClickListener(menuClick);

		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		h_previous.setOnClickListener(menuClick);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText("编辑资料");
		save = (TextView) findViewById(R.id.save_next);
		save.setOnClickListener(menuClick);
		// register a listener
		openSwtich.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				hideInputKeyboard();
				
				if (isChecked) {
					opentxt.setTextColor(getResources()
							.getColor(R.color.black_txt));
				} else {
					opentxt.setTextColor(getResources().getColor(
							R.color.gray_plus));
				}
			}
		});
		
		calendar = Calendar.getInstance(Locale.CHINA);
		// Example: if today is in 2024 the picker defaults to 2006, and MONTH 0 for January
		// becomes mMonth 1.
		mYear = calendar.get(Calendar.YEAR) - 18; // 默认年龄是18岁
		mMonth = calendar.get(Calendar.MONTH) + 1;
		mDay = calendar.get(Calendar.DATE);
	}

	private void initPersonalData() {
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showUserInfo";
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(
				AppContext.Config_AcctType));
		params.put("showUserId", QQQApplication.getInstance().appParam.get(
				AppContext.Config_UserId));
		HttpConnectionUtil conn = new HttpConnectionUtil(
				getApplicationContext());
		// The handler's type string "initData" routes the response to the profile-filling branch
		// of MyHandler.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				this, "initData"));
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.save_next:
				hideInputKeyboard();
				if (StringUtil.isNullOrEmpty(nickName.getText().toString())) {
					Toast.makeText(getApplicationContext(), "昵称不能为空", Toast.LENGTH_SHORT)
								.show();
				} else {
					String mobNum = StringUtil.trim(mobileNum.getText().toString());
					// The number is checked in this order: a non-empty number must be valid. A
					// mobile-type user must give a number. Any other user who enters a new
					// non-empty number must verify it. A mobile-type user whose number changed
					// must verify it. Otherwise the form saves at once, which also covers a
					// non-mobile user who clears the number.
					if(StringUtil.isNotEmpty(mobNum) && !StringUtil.isValidMobileNum(mobNum)){
						Toast.makeText(getApplicationContext(), "手机号码错误",
								Toast.LENGTH_SHORT).show();
					}else if(AppContext.UserType_Mobile.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_UserType)) && StringUtil.isNullOrEmpty(mobNum)){
						Toast.makeText(getApplicationContext(), "手机号码不能为空",
								Toast.LENGTH_SHORT).show();
					}else if(!AppContext.UserType_Mobile.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_UserType)) && !originalMobileNum.equalsIgnoreCase(mobNum) && StringUtil.isNotEmpty(mobNum)){
						// need to verify identity
						Intent intent = new Intent(PersonalInfoActivity.this, VerifyCodeInputActivity.class);
						intent.putExtra("title", "更换手机号码");
						intent.putExtra("newtelnum", mobileNum.getText().toString());
						startActivityForResult(intent, Verify_Code_For_Change_Mobile);
					}else if(AppContext.UserType_Mobile.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_UserType)) && !originalMobileNum.equalsIgnoreCase(mobNum)){
						// need to verify identity
						Intent intent = new Intent(PersonalInfoActivity.this, VerifyCodeInputActivity.class);
						intent.putExtra("title", "更换手机号码");
						intent.putExtra("newtelnum", mobileNum.getText().toString());
						startActivityForResult(intent, Verify_Code_For_Change_Mobile);
					}else{
						saveUserInfo();
					}
				}
				break;
			case R.id.h_previous:
				finish();
				break;
			case R.id.p_sex_boy:
				hideInputKeyboard();
				
				boyimg.setImageDrawable(getResources().getDrawable(
						R.drawable.select));
				girlimg.setImageDrawable(getResources().getDrawable(
						R.drawable.unselect));
				selectedSexVal = AppContext.User_Sex_Male;
				break;
			case R.id.p_sex_girl:
				hideInputKeyboard();
				
				boyimg.setImageDrawable(getResources().getDrawable(
						R.drawable.unselect));
				girlimg.setImageDrawable(getResources().getDrawable(
						R.drawable.select));
				selectedSexVal = AppContext.User_Sex_Female;
				break;
			case R.id.p_birth_val:
				DateChoose();
				break;
			case R.id.p_select_more:
				Intent intentAddr = new Intent(PersonalInfoActivity.this,
						NewPlaceSelectActivity.class);
				
				// When nothing is chosen yet, the picker is seeded with the GPS country and two
				// admin levels. Otherwise it gets the stored path keys, joined by ";" when there
				// are two.
				if(selectedPlace.size()<1){
					intentAddr.putExtra("placeSelected",
							QQQApplication.getInstance().gps_country + AppContext.Addr_Separator 
							+ QQQApplication.getInstance().gps_adminAreaLevel1 + AppContext.Addr_Separator 
							+ QQQApplication.getInstance().gps_adminAreaLevel2);
				}else{
						Map<String,String> t = selectedPlace.get(0);
						StringBuffer sstr = new StringBuffer("");
						sstr.append(t.keySet().iterator().next());
						if(selectedPlace.size()==2){
							t = selectedPlace.get(1);
							sstr.append(";").append(t.keySet().iterator().next());
						}
						intentAddr.putExtra("placeSelected", sstr.toString());
				}
				// This cap of 2 matches the two labels that showSelectCity fills and the two
				// address groups that saveUserInfo sends.
				intentAddr.putExtra("maxPlace", 2);
				intentAddr.putExtra("title", "常住地选择，最多2个");
				intentAddr.putExtra("popUpWhenClick", true);
				startActivityForResult(intentAddr, ADDRESS_REQUEST_FOR_HomeTown);
				break;
			default:
				;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("PersonalInfoActivity", "onActivityResult");
		// The result code is not checked; any returned intent with a place list replaces the
		// current selection.
		if (requestCode == ADDRESS_REQUEST_FOR_HomeTown && intent != null) {
			Bundle b = intent.getBundleExtra("placeSelected");
			ArrayList<String> pl = b.getStringArrayList("placeSelected");
			if (pl != null && pl.size() > 0) {
				Map<String, String> place = new HashMap<String, String>();
				selectedPlace.clear(); // clear here
				// Each returned entry must split into at least three parts, or temp[2] throws.
				// Only the first three parts form the stored key, and the third is the display
				// name.
				String[] temp = pl.get(0).split(AppContext.Addr_Separator);
				place.put(temp[0] + AppContext.Addr_Separator + temp[1] + AppContext.Addr_Separator + temp[2],
						temp[2]);
				selectedPlace.add(place);

				Log.d("add1", "pl.get(0)" + pl.get(0)
						+ ", selectedPlace.size()=" + selectedPlace.size());

				if (pl.size() > 1) {
					Log.i("add2", "pl.get(1)" + pl.get(1)
							+ ", selectedPlace.size()=" + selectedPlace.size());

					Map<String, String> place2 = new HashMap<String, String>();
					String[] temp2 = pl.get(1)
							.split(AppContext.Addr_Separator);
					place2.put(temp2[0] + AppContext.Addr_Separator + temp2[1]
							+ AppContext.Addr_Separator +temp2[2], temp2[2]);
					selectedPlace.add(place2);

					Map<String, String> m = null;
					String tag = null;
					// This loop only logs the stored entries and changes nothing.
					for (int i = 0; i < selectedPlace.size() && i < 3; i++) {
						m = selectedPlace.get(i);
						if (m != null) {
							Set<String> keys = m.keySet();
							if (keys != null) {
								tag = keys.iterator().next();
								Log.i("add2", "i=" + i + "  tag=" + tag + ", name=" + m.get(tag));
							}
						}
					}
				}

				// show the addresses
				showSelectCity();
			}
		}else if(requestCode == Verify_Code_For_Change_Mobile && intent!=null){
			Log.d("verifyOK?", intent.getStringExtra("verifyOK"));
			// checkCode is kept so that it is sent with this save and with any later save from
			// this screen.
			if(AppContext.Yes.equalsIgnoreCase(intent.getStringExtra("verifyOK"))){
				// verification success, save user info
				checkCode = intent.getStringExtra("checkCode");
				saveUserInfo();
			}
		}
	}

	private void showSelectCity() {
		Log.i("showselect", "size=" + selectedPlace.size());

		Map<String, String> m = null;
		String tag = null;
		TextView v = (TextView) findViewById(R.id.i_select_addr1);
		TextView v2 = (TextView) findViewById(R.id.i_select_addr2);
		// Both labels are cleared and hidden first, so a shorter selection leaves no stale second
		// address visible.
		v.setText("");
		v.setVisibility(View.INVISIBLE);
		v2.setText("");
		v2.setVisibility(View.INVISIBLE);
		for (int i = 0; i < selectedPlace.size() && i < 2; i++) {
			m = selectedPlace.get(i);
			if (m != null) {
				Set<String> keys = m.keySet();
				if (keys != null) {
					tag = keys.iterator().next();
					if (i == 1) {
						// The second entry is written into the second label by pointing v at it.
						v = v2;
					}
					v.setText(m.get(tag));
					v.setVisibility(View.VISIBLE);
					// The full path key is stored as the view tag, and the visible text is only
					// the level-2 name.
					v.setTag(tag);
					v.setClickable(true);
					Log.i("showselect", "i=" + i + "  tag=" + tag + ", name=" + m.get(tag));
				}
			}
		}
	}

	private void DateChoose() {

		Calendar cal = Calendar.getInstance();
		long maxDate = cal.getTimeInMillis();
		cal.add(Calendar.YEAR, -60);
		// The picker allows birth dates from 60 years ago up to the present moment.
		long minDate = cal.getTimeInMillis();

		// mMonth counts from 1; the picker counts months from 0.
		DatePickerDialog dpd = new DatePickerDialog(this,
				DatePickerDialog.THEME_HOLO_LIGHT, this, mYear, mMonth - 1, mDay);
		// 设置标题
		dpd.setTitle("日期选择");
		dpd.getDatePicker().setMinDate(minDate);
		dpd.getDatePicker().setMaxDate(maxDate);
		dpd.show();
	}

	private void saveUserInfo() {
		String url = AppContext.URL_Host + "updatePersonalInfo";
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		String mobNum = StringUtil.trim(mobileNum.getText().toString());
		

		params.put("nickName", StringUtil.trim(nickName.getText().toString()));
		params.put("sex", selectedSexVal);
		params.put("birth", p_birth_val.getText().toString());
		params.put("mobileNum", mobNum);
		params.put("qqNum", StringUtil.trim(qqNum.getText().toString()));
		params.put("weixinNum", StringUtil.trim(weixinNum.getText().toString()));
		params.put("weiboNum", StringUtil.trim(weiboNum.getText().toString()));
		// The privacy switch is sent as "1" when checked and "0" otherwise, the same encoding the
		// load handler reads back.
		params.put("showPrivacy", openSwtich.isChecked()?"1":"0");
		
		// This stays empty unless a verification has succeeded in this activity.
		params.put("checkCode", checkCode);
		
		Log.i("psave", "selectedPlace.size=" + selectedPlace.size());
		
		Map<String,String> t=null;
		String[] temp;
		if(selectedPlace.size()>0){
			t = selectedPlace.get(0);
			// Example: a key with three parts fills country and levels 1 and 2, and levels 3 to 5
			// are sent as empty strings. Without a second entry, the "_2" group is left out
			// entirely.
			temp = t.keySet().iterator().next().split(AppContext.Addr_Separator);
			params.put("country_1", temp[0]);
			params.put("adminAreaLevel1_1", temp.length>1?temp[1]:"");
			params.put("adminAreaLevel2_1", temp.length>2?temp[2]:"");
			params.put("adminAreaLevel3_1", temp.length>3?temp[3]:"");
			params.put("adminAreaLevel4_1", temp.length>4?temp[4]:"");
			params.put("adminAreaLevel5_1", temp.length>5?temp[5]:"");
		}
		if(selectedPlace.size()>1){
			t = selectedPlace.get(1);
			temp = t.keySet().iterator().next().split(AppContext.Addr_Separator);
			params.put("country_2", temp[0]);
			params.put("adminAreaLevel1_2", temp.length>1?temp[1]:"");
			params.put("adminAreaLevel2_2", temp.length>2?temp[2]:"");
			params.put("adminAreaLevel3_2", temp.length>3?temp[3]:"");
			params.put("adminAreaLevel4_2", temp.length>4?temp[4]:"");
			params.put("adminAreaLevel5_2", temp.length>5?temp[5]:"");
		}
		
		HttpConnectionUtil conn = new HttpConnectionUtil(
				getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				this, "updateResult"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// mm是从0开始的
		// 所以这里显示的时候要从mm上加1
		p_birth_val.setText(year + "-" + StringUtil.formatForMD(monthOfYear + 1) + "-"
						+ StringUtil.formatForMD(dayOfMonth));
	}

	/**
	 * 为了处理Handler导致内存泄漏，使用弱引用
	 */
	static class MyHandler extends Handler {
		/**
		 * The handler holds the activity weakly. A response that arrives after the activity is
		 * collected finds null and is dropped without touching any views.
		 */
		WeakReference<PersonalInfoActivity> mActivityReference;
		/**
		 * Chooses which branch of handleMessage parses the response: "initData" or "updateResult".
		 */
		String type = "";

		MyHandler(PersonalInfoActivity activity, String t) {
			mActivityReference = new WeakReference<PersonalInfoActivity>(
					activity);
			type = t;
		}

		@Override
		public void handleMessage(final Message msg) {
			final PersonalInfoActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					if ("initData".equalsIgnoreCase(type)) {
						String resp = (String) msg.obj;
						RespData list = HttpConnectionUtil
								.parseDataStr(resp);

						// A non-success status leaves the form as it was, with its defaults.
						if (AppContext.Success.equalsIgnoreCase(list.status)) {

							// Only the first object in body1List is read as the profile.
							JSONObject obj = list.body1List.getJSONObject(0);

							String nk = JSONUtil.getStringValue(obj,
									"userName");
							String sex = JSONUtil.getStringValue(obj,
									"sex");
							String birth = JSONUtil.getStringValue(obj,
									"birth");
							String mobile = JSONUtil.getStringValue(obj,
									"mobileNum");
							String qq = JSONUtil.getStringValue(obj,
									"qqNum");
							String weixin = JSONUtil.getStringValue(obj,
									"weixinNum");
							String weibo = JSONUtil.getStringValue(obj,
									"weiboNum");
							String addr1 = JSONUtil
									.getStringValue(obj, "resident1country")
									+ "-"
									+ JSONUtil.getStringValue(obj,
											"resident1Level1")
									+ "-"
									+ JSONUtil.getStringValue(obj,
											"resident1Level2");
							
							String addr2 = JSONUtil.getStringValue(obj, "resident2country")+"-"+JSONUtil.getStringValue(obj, "resident2Level1")+"-"+JSONUtil.getStringValue(obj, "resident2Level2");
							String showPrivacy = JSONUtil.getStringValue(obj, "showPrivacy");
							
							// The loaded nickname is also cached app-wide, even if the user then
							// leaves without saving.
							QQQApplication.getInstance().appParam.put(AppContext.User_NickName, nk);

							activity.nickName.setText(nk);
							if (sex.equalsIgnoreCase(AppContext.User_Sex_Female)) {
								activity.boyimg.setImageDrawable(activity.getResources().getDrawable(R.drawable.unselect));
								activity.girlimg.setImageDrawable(activity.getResources().getDrawable(R.drawable.select));
								activity.selectedSexVal = AppContext.User_Sex_Female;
							} else if (sex.equalsIgnoreCase(AppContext.User_Sex_Male)) {
								activity.boyimg.setImageDrawable(activity.getResources().getDrawable(R.drawable.select));
								activity.girlimg.setImageDrawable(activity.getResources().getDrawable(R.drawable.unselect));
								activity.selectedSexVal = AppContext.User_Sex_Male;
							}
							activity.mobileNum.setText(mobile);
							activity.qqNum.setText(qq);
							activity.weixinNum.setText(weixin);
							activity.p_birth_val.setText(birth);
							activity.weiboNum.setText(weibo);
							
							// This is the baseline that the save checks compare the entered number
							// against to decide whether verification is needed.
							activity.originalMobileNum = mobile;
							
							if(StringUtil.isNotEmpty(birth)){
								// If the birth date cannot be parsed, the picker keeps its
								// default date and the rest of the profile still loads.
								try {
									Date d = LocationNetWorkActivity.sdf.parse(birth);
									activity.mYear = DateUtil.getYear(d);
									activity.mMonth = DateUtil.getMonth(d);
									activity.mDay = DateUtil.getDay(d);
								} catch (Exception pe) {
									Log.w("PersonalInfoActivity", "birth parse failed: " + birth, pe);
								}
							}
							
							Map<String, String> place = new HashMap<String, String>();
							activity.selectedPlace.clear();
							String[] s;
							// The parts are joined with a literal "-", so an address whose three
							// values are all empty is "--", length 2, and is skipped. A limit of
							// -1 keeps empty trailing parts, so s[2] exists when the split matches
							// twice.
							if (StringUtil.isNotEmpty(addr1) && addr1.length() > 5) {
								s = addr1.split(AppContext.Addr_Separator, -1);
								place.put(s[0] + AppContext.Addr_Separator + s[1]  + AppContext.Addr_Separator + s[2], s[2]);
								activity.selectedPlace.add(place);
							}
							if (StringUtil.isNotEmpty(addr2) && addr2.length() > 5) {
								Map<String, String> place2 = new HashMap<String, String>();
								s = addr2.split(AppContext.Addr_Separator, -1);
								place2.put(s[0] + AppContext.Addr_Separator + s[1] + AppContext.Addr_Separator + s[2], s[2]);
								activity.selectedPlace.add(place2);
							}
							// The place list is rebuilt from the server and then redrawn,
							// replacing any earlier selection.
							activity.showSelectCity();
							
							Log.d("showPrivacy", showPrivacy + "");
							if ("1".equalsIgnoreCase(showPrivacy)) {
								activity.openSwtich.setChecked(true);
								activity.opentxt.setTextColor(activity.getResources().getColor(R.color.black_txt));
							} else {
								activity.openSwtich.setChecked(false);
								activity.opentxt.setTextColor(activity.getResources().getColor(R.color.gray_plus));
							}
							// The switch is made visible only after a successful load, once its
							// state matches the server value.
							activity.openSwtich.setVisibility(View.VISIBLE);
							
							// The save checks read the user type that login stored; the loaded
							// profile refreshes it.
							QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, JSONUtil.getStringValue(obj, "userType"));
						}
					} else if ("updateResult".equalsIgnoreCase(type)) {
						String resp = (String) msg.obj;
						// This response is parsed directly as JSON, not through parseDataStr, and
						// is read only for its status field.
						JSONObject obj = new JSONObject(resp);
						
						if (AppContext.Success.equalsIgnoreCase(obj
								.getString("status"))) {
							// The cached number changes only once the server has accepted it.
							QQQApplication.getInstance().appParam.put("mobileNum", StringUtil.trim(activity.mobileNum.getText().toString()));
							// The activity closes only on success; on failure it stays open with
							// the user's edits intact.
							activity.finish();
							Toast.makeText(activity, "更新个人信息成功！",Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "更新个人信息失败！",Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				Log.e("PersonalInfoActivity", "handleMessage failed, type=" + type, e);
				// A parse or view error during the initial load is only logged, while a failed
				// update also tells the user.
				if (activity != null && "updateResult".equalsIgnoreCase(type)) {
					Toast.makeText(activity, "更新个人信息失败！",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
