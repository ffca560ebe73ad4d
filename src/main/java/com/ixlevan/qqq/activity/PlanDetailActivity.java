/*
 * Lets the user name, describe, date and give a cover image to a travel plan built from the places
 * chosen in NewPlanActivity, then submits it to the server. initPlanDetail fills the form from
 * NewPlanActivity.selectedPlaces and the inherited values sloganVal, planTypeVal, startDtVal and
 * coverPageId, while onActivityResult records the chosen cover path in the static
 * QQQActivity.fileList_newName list. savePlan checks the date, fills the shared params map and
 * either posts createPlan directly or, when a cover file is queued, compresses it first;
 * FileCompressHandler then uploads the files with the same params to createPlanWithCoverPage.
 * MyHandler handles the reply, and on success clears the shared selections and returns to
 * NewMainActivity.
 */
package com.ixlevan.qqq.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;
import com.ixlevan.qqq.view.SwitchView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PlanDetailActivity extends NewMapBaseActivity implements DatePickerDialog.OnDateSetListener {

	RelativeLayout h_previous, save;
	TextView title, startDate, planType;

	EditText name,slogan;

	SwitchView sdVal;

	/**
	 * Initial date shown by the date picker; initView sets it to tomorrow.
	 */
	int mYear;
	int mMonth;
	int mDay;

	Date today = DateUtil.getSystemDate();


	ImageView pageid;
	String selectedPic;

	/**
	 * Taken from the launching intent and sent unchanged as originalPlanId when saving.
	 */
	String originalPlanId="";
	String acceptTaskType="";
	/**
	 * Path the camera writes the cover photo to; it is kept across recreation through
	 * onSaveInstanceState, because the activity may be recreated while the camera is open.
	 */
	String tempFilePath;

	/**
	 * Filled by savePlan and read later by FileCompressHandler through activity.params, so it must
	 * be complete before compression starts.
	 */
	Map<String,String> params=new HashMap<>();

	@Override
	public void drawSelectedPlaces() {
		// This member function is not needed in this activity

	}

	@Override
	public void drawLine() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_detail);
		// Restores the camera target path so a camera result arriving after recreation still finds
		// the photo.
		if (savedInstanceState != null) {
			tempFilePath = savedInstanceState.getString("tempFilePath");
		}
		
		originalPlanId = StringUtil.trim(getIntent().getStringExtra("originalPlanId"));
		
		initView();
		currentActivity = PlanDetailActivity.class;
		initPlanDetail();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tempFilePath", tempFilePath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored. A gallery result replaces the queued file list with every
		// selected path and previews the first one; a camera result queues only tempFilePath.
		if (resultCode == RESULT_OK) {
			if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {


				Bundle picsBundle=data.getBundleExtra("picSelected");
				ArrayList<String> sFiles=picsBundle.getStringArrayList("picSelected");

				if(sFiles!=null&&sFiles.size()>0) {

					selectedPic = sFiles.get(0);
					QQQActivity.fileList_newName.clear();

					for(String fullName:sFiles) {

						QQQActivity.fileList_newName.add(fullName);						

					}

				}

			}
			else if(requestCode==PHOTO_REQUEST_PUBLISH_CAMERA){

				selectedPic = tempFilePath;
				QQQActivity.fileList_newName.clear();
				QQQActivity.fileList_newName.add(tempFilePath);

			}

			// Decodes a reduced bitmap of the chosen picture and rotates it by the degree from
			// readPictureDegree when that degree is positive.
			Bitmap smallBitmap= QQQUtil.getSmallBitmap(selectedPic);
			int degree = QQQUtil.readPictureDegree(selectedPic);
			if(degree>0) {
				Bitmap bitmap = QQQUtil.rotaingImageView(degree, smallBitmap);
				pageid.setImageBitmap(bitmap);
			}
			else{
				pageid.setImageBitmap(smallBitmap);
			}

		}

	}

	private void initView(){
		root=(FrameLayout) findViewById(R.id.root);

		h_previous = (RelativeLayout) this.findViewById(R.id.h_previous);
		title = (TextView) this.findViewById(R.id.h_txt);

		save = (RelativeLayout) this.findViewById(R.id.save_btn);

		name = (EditText) this.findViewById(R.id.name);
		slogan = (EditText) this.findViewById(R.id.flag);
		startDate = (TextView) this.findViewById(R.id.startDate);
		planType=(TextView) this.findViewById(R.id.type);
		sdVal=(SwitchView) this.findViewById(R.id.sd_val);
		

		title.setText("线路设置");

		slogan.requestFocus();

		startDate.setOnClickListener(menuClick);

		sdVal.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				if(isChecked){
					planType.setTextColor(getResources().getColor(R.color.black_txt));
				}
				else{

					planType.setTextColor(getResources().getColor(R.color.gray_plus));
				}
			}
		});

		h_previous.setOnClickListener(menuClick);
		save.setOnClickListener(menuClick);
		
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		// Adds one day, so the picker opens on tomorrow, for example on the 10th it opens on the
		// 11th.
		mDay = calendar.get(Calendar.DAY_OF_MONTH)+1;

		pageid=(ImageView) this.findViewById(R.id.pageid);
		pageid.setOnClickListener(menuClick);
		
	}

	private void initPlanDetail(){

		// The form is prefilled only when at least one place was selected.
		if(NewPlanActivity.selectedPlaces!=null &&NewPlanActivity.selectedPlaces.size()>0){
			
			JSONObject fromCity =NewPlanActivity.selectedPlaces.get(0);
			// The first and last selected places become the endpoints; both are looked up by
			// cityName through getCityInfoByCityName, whose showName feeds the generated plan
			// name.
			JSONObject endCity =NewPlanActivity.selectedPlaces.get(NewPlanActivity.selectedPlaces.size()-1);

			if(StringUtil.isNullOrEmpty(JSONUtil.getStringValue(fromCity,"showName"))){
				fromCity=getCityInfoByCityName(JSONUtil.getStringValue(fromCity,"cityName"));
				endCity=getCityInfoByCityName(JSONUtil.getStringValue(endCity,"cityName"));
			}
			else{
				fromCity=getCityInfoByCityName(JSONUtil.getStringValue(fromCity,"cityName"));
				endCity=getCityInfoByCityName(JSONUtil.getStringValue(endCity,"cityName"));
			}

			// Example: endpoints with showName A and B and three selected places give "A-B3地游".
			name.setText(JSONUtil.getStringValue(fromCity,"showName")+"-"+JSONUtil.getStringValue(endCity,"showName")+NewPlanActivity.selectedPlaces.size()+"地游");
			// Moves the cursor to the end of the prefilled text.
			name.setSelection(name.getText().length());

			if(StringUtil.isNotEmpty(sloganVal)){
				slogan.setText(sloganVal);
			}
			else{
				slogan.setText("我想找人结伴旅游");
			}

			slogan.setSelection(slogan.getText().length());
			
			// A planTypeVal of "SD" (any case) turns the switch on and darkens the label text.
			if("SD".equalsIgnoreCase(planTypeVal)){
				sdVal.setChecked(true);
				planType.setTextColor(getResources().getColor(R.color.black_txt));
			}
			else{
				sdVal.setChecked(false);
				planType.setTextColor(getResources().getColor(R.color.gray_plus));
			}
			
			// Longer values are cut to their first 10 characters, the length of the year-month-day
			// text that onDateSet produces.
			if(StringUtil.isNotEmpty(startDtVal)){
				if(startDtVal.length()>10) {
					startDate.setText(startDtVal.substring(0, 10));
				}
				else{
					startDate.setText(startDtVal);
				}
			}
			else{
				// With no stored start date the field defaults to the current system date
				// formatted with sdf.
				startDate.setText(sdf.format(DateUtil.getSystemDate()));
			}

			// The existing cover is loaded from the server only when coverPageId is set and is not
			// "0".
			if(StringUtil.isNotEmpty(coverPageId)&&!"0".equalsIgnoreCase(coverPageId)){
				String url= AppContext.URL_Host+"loadpic?picId="+coverPageId;
				ImageLoader.getInstance().displayImage(url, pageid, QQQApplication.options);
			}
				
		}

	}

	/**
	 * The picker allows dates from now to one year ahead and opens at mYear/mMonth/mDay.
	 */
	private void DateChoose() {
		Calendar cal = Calendar.getInstance();
		long minDate = cal.getTimeInMillis();// 记录当前的时间
		cal.add(Calendar.YEAR, 1);// 当前时间加上一年
		long maxDate = cal.getTimeInMillis();// 记录修改之后的时间
		DatePickerDialog dpd = new DatePickerDialog(this, 3, this, mYear,
				mMonth,mDay);		

		dpd.setTitle("日期选择");
		dpd.getDatePicker().setMinDate(minDate);// 设置日期的有效范围
		dpd.getDatePicker().setMaxDate(maxDate);// 设置日期的有效范围
		dpd.show();
	}


	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				PlanDetailActivity.this.finish();
				break;
			case R.id.startDate:
				DateChoose();
				break;
			case R.id.pageid:
				hideInputKeyboard();
				// A new timestamped path is made on each tap so every capture writes its own file;
				// it is stored before the popup opens so onActivityResult and state saving can use
				// it.
				tempFilePath = QQQApplication.ImageRootPath+"/qqqtemp"+String.valueOf(System.currentTimeMillis())+".jpg";
				new PopupChangePicView(PlanDetailActivity.this, root, 1,tempFilePath);
				break;

			case R.id.save_btn:
				savePlan();
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Any parse or JSON exception below ends in the save-failed toast, with no request sent.
	 */
	private void savePlan(){
		try {

			Date endDt = sdf.parse(startDate.getText().toString());

			// Rejects a start date earlier than DateUtil.getSystemDate().
			if(endDt.compareTo(DateUtil.getSystemDate())<0) {
				Toast.makeText(getApplicationContext(), "旅行计划的时间不能为过去的时间，请调整下", Toast.LENGTH_LONG).show();
				return;
			}

			params.put("originalPlanId",originalPlanId);
			params.put("startDate", startDate.getText().toString());
			params.put("planName", name.getText().toString());
			params.put("sdVal", sdVal.isChecked() ? AppContext.Yes : AppContext.No);
			params.put("slogan", slogan.getText().toString());
			params.put("acceptType", "");
			params.put("taskPrice", "");

			// When the plan starts today, the current GPS city is placed first in the route unless
			// it is already in it. here is country, level 1 and level 2 joined by Addr_Separator,
			// and it is compared case-insensitively with each cityName.
			if (DateUtil.compareDates(sdf.parse(startDate.getText().toString()), DateUtil.getSystemDate()) == 0) { //开始日期与当前日期相同时

				String here = QQQApplication.getInstance().gps_country + AppContext.Addr_Separator
						+ QQQApplication.getInstance().gps_adminAreaLevel1 + AppContext.Addr_Separator
						+ QQQApplication.getInstance().gps_adminAreaLevel2;//当前所在地

				boolean ind = false;//判断所在市是否在用户选择的城市中

				for (JSONObject object : NewPlanActivity.selectedPlaces) {
					if (here.equalsIgnoreCase(JSONUtil.getStringValue(object, "cityName"))) {

						ind = true;
						break;
					}
				}

				if (!ind) {

					JSONObject json = new JSONObject();
					json.put("country", QQQApplication.getInstance().gps_country);
					json.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
					json.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
					json.put("adminAreaLevel3", "");
					json.put("adminAreaLevel4", "");
					json.put("adminAreaLevel5", "");
					json.put("cityName", here);

					// This changes the shared NewPlanActivity list, so a retry after a failed save
					// finds the city already present and does not add it again.
					NewPlanActivity.selectedPlaces.add(0, json); //将GPS得到的当前城市设置为第一个
				}

			}

			// Builds a JSON array by hand: two places give "[{..},{..},]", and the replace turns
			// it into "[{..},{..}]"; with no places the text is "[]".
			StringBuilder sb = new StringBuilder("[");
			for (JSONObject city : NewPlanActivity.selectedPlaces) {
				sb.append(city.toString()).append(",");
			}
			sb.append("]");

			String cityStr = sb.toString();
			cityStr = cityStr.replaceAll(",]", "]");

			Log.e("selectedPlanCity", cityStr);

			params.put("cities", cityStr);

			// The dialog is closed by FileCompressHandler on failure or by MyHandler when the
			// reply arrives.
			processingDialog = createLoadingDialog(this, "处理中。。。");
			processingDialog.show();
			
			// With a queued cover file, coverPageId is not sent; the compressed files are uploaded
			// to createPlanWithCoverPage instead.
			if(QQQActivity.fileList_newName!=null&&QQQActivity.fileList_newName.size()>0){
				QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName,new FileCompressHandler(this));
			}
			else{

				params.put("coverPageId", coverPageId);

				String url=AppContext.URL_Host+"createPlan";

				HttpConnectionUtil conn=new HttpConnectionUtil(getApplicationContext());
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"save"));

			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "保存失败，请稍候再试", Toast.LENGTH_SHORT).show();
		}

	}		

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months start at zero, so 1 is added before formatting.
		startDate.setText(year + "-" + StringUtil.formatForMD(monthOfYear + 1) + "-" + StringUtil.formatForMD(dayOfMonth));		
	}


	/**
	 * Receives the result of QQQUtil.processFileBeforeUpload. msg.obj is either AppContext.Fail or
	 * "###"-separated compressed paths; empty segments are dropped, so "a.jpg###b.jpg###" yields
	 * [a.jpg, b.jpg].
	 */
	static class FileCompressHandler extends Handler {

		WeakReference<PlanDetailActivity> mActivityReference;
		FileCompressHandler(PlanDetailActivity activity) {
			mActivityReference= new WeakReference<PlanDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PlanDetailActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String status = (String)msg.obj;
					if(!AppContext.Fail.equalsIgnoreCase(status)){ //压缩成功
						String[] files=status.split("###");
						ArrayList<String> newfileList=new ArrayList<String>();							

						for(int i=0;i<files.length;i++){
							if(StringUtil.isNotEmpty(files[i])) {
								newfileList.add(files[i]);
							}
						}

						String url=AppContext.URL_Host+"createPlanWithCoverPage";											
						HttpConnectionUtil conn =new HttpConnectionUtil(activity);
						conn.uploadFiles(url, activity.params,newfileList,new MyHandler(activity,"save"));

					}
					else{
						// Compression failure closes the dialog and deletes the temporary files
						// before telling the user.
						activity.closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(activity,"发布失败，请稍候再试",Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (activity != null) {
					activity.closeProcessingDialog();
					Toast.makeText(activity,"发布失败，请稍候再试",Toast.LENGTH_SHORT).show();
				}
			}

		}	
	}




	/**
	 * Handles server replies; type picks the branch, and savePlan and FileCompressHandler both
	 * pass "save". The processing dialog is closed before either branch runs.
	 */
	static class MyHandler extends Handler {

		String type="";

		WeakReference<PlanDetailActivity> mActivityReference;
		MyHandler(PlanDetailActivity activity,String t) {
			mActivityReference= new WeakReference<PlanDetailActivity>(activity);
			type=t;
		}

		@Override
		public void handleMessage(Message msg) {
			final PlanDetailActivity activity = mActivityReference.get();

			try {
				if (activity != null) {

					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);

					activity.closeProcessingDialog();

					if ("load".equalsIgnoreCase(type)) {
						Log.d("loadPlanHandler", "handler ");
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (list.body1List != null && list.body1List.length() > 0) {

								JSONObject plan = list.body1List
										.getJSONObject(0);

								// A planType equal to Plan_Type_SelfDriving turns the switch on
								// and darkens the label, matching the switch listener's colours.
								if(AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(plan, "planType"))){
									activity.sdVal.setChecked(true);
									activity.planType.setTextColor(activity.getResources().getColor(R.color.black_txt));
								}
								else{
									activity.sdVal.setChecked(false);
									activity.planType.setTextColor(activity.getResources().getColor(R.color.gray_plus));
								}

								activity.startDate.setText(JSONUtil.getStringValue(plan, "startDt"));
								activity.name.setText(JSONUtil.getStringValue(plan, "planName"));

							}
						}

						activity.closeProcessingDialog();
					}
					else if("save".equalsIgnoreCase(type)){
						if (AppContext.Success.equalsIgnoreCase(list.status)) {


							Toast.makeText(activity, "新路线已经保存，祝您路途愉快", Toast.LENGTH_SHORT).show();
							// The shared selections and the queued cover are cleared after a
							// successful save so the next plan starts empty.
							NewPlanActivity.selectedPlaces.clear();
							NewPlanActivity.visitedCity.clear();
							QQQActivity.fileList_newName.clear();

							// After a successful save the user is sent to NewMainActivity and this
							// screen is finished.
							Intent intent = new Intent(activity, NewMainActivity.class);
							activity.startActivity(intent);
							activity.finish();
						} else {

							// On failure the selected places and queued files are kept, so the
							// user can press save again.
							Toast.makeText(activity, "服务器忙，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}



}
