/*
 * Lets the user edit an existing travel plan identified by the "planId" extra. onCreate builds the
 * form, then initPlanDetail requests the plan, and MyHandler with type "load" fills in the
 * self-driving switch, start date, name, slogan, accepted task type and price. The four task-type
 * tags act as a single choice through acceptTaskType and changeAcceptType. The date comes from a
 * DatePickerDialog via onDateSet. savePlan rejects a past date and otherwise posts every field;
 * MyHandler with type "save" then closes the screen on success or asks for a retry.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.SwitchView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EditPlanDetailActivity extends NewMapBaseActivity implements
		DatePickerDialog.OnDateSetListener {
	LayoutInflater layoutInflater;
	EditText name, slogan, taskPrice;
	TextView title, startDate;
	ImageView funImg;
	RelativeLayout h_previous, save;
	SwitchView sdVal;
	RelativeLayout task_free, task_bus, task_fun, task_all;
	TextView task_free_txt, task_bus_txt, task_fun_txt, task_all_txt;
	/**
	 * Initial selection for the date dialog, set once in initView to the current year, month and
	 * next day number. onDateSet writes only the text, so reopening the dialog starts from these
	 * values again.
	 */
	int mYear, mMonth, mDay;

	Date today = DateUtil.getSystemDate();
	TextView planType;

	/**
	 * Trimmed "planId" extra; it is sent as planId to load the plan and as originalPlanId to save
	 * it.
	 */
	String originalPlanId = "";
	/**
	 * Selected task type; it starts at the first tag's value and is replaced by the server's value
	 * after loading.
	 */
	String acceptTaskType = "公益";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_detail);
		
		originalPlanId = StringUtil.trim(getIntent().getStringExtra("planId"));
		// initView must run before the request, because MyHandler writes into the views that
		// initView looks up.
		initView();
		currentActivity = EditPlanDetailActivity.class;
		initPlanDetail();
	}
	
	private void initPlanDetail() {
		String url = AppContext.URL_Host + "getJourneyAndPlan";
		Map<String, String> params = new HashMap<String, String>();
		params.put("planId", originalPlanId);
		
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params,
				new MyHandler(this, "load"));
	}

	private void initView() {
		root = (FrameLayout) findViewById(R.id.root);

		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		
		save = (RelativeLayout) findViewById(R.id.h_func);

		funImg = (ImageView) findViewById(R.id.funcimg);

		name = (EditText) findViewById(R.id.name);
		slogan = (EditText) findViewById(R.id.flag);

		startDate = (TextView) findViewById(R.id.startDate);
		
		planType = (TextView) findViewById(R.id.type);

		sdVal = (SwitchView) findViewById(R.id.sd_val);
		
		task_free = (RelativeLayout) findViewById(R.id.task_free);
		task_bus= (RelativeLayout) findViewById(R.id.task_bus);
		task_fun= (RelativeLayout) findViewById(R.id.task_fun);
		task_all= (RelativeLayout) findViewById(R.id.task_all);

		task_free_txt= (TextView) findViewById(R.id.task_free_txt);
		task_bus_txt= (TextView) findViewById(R.id.task_bus_txt);
		task_fun_txt= (TextView) findViewById(R.id.task_fun_txt);
		task_all_txt= (TextView) findViewById(R.id.task_all_txt);

		taskPrice =(EditText)findViewById(R.id.taskPrice);

		title.setText("线路设置");

		funImg.setBackgroundResource(R.drawable.ic_ok);

		slogan.requestFocus();

		startDate.setOnClickListener(menuClick);
		
		task_free.setOnClickListener(menuClick);
		task_bus.setOnClickListener(menuClick);
		task_fun.setOnClickListener(menuClick);
		task_all.setOnClickListener(menuClick);

		// Greys the plan type label while self-driving is off and darkens it while on, matching
		// the colours the load handler sets.
		sdVal.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				if (isChecked) {
					planType.setTextColor(getResources().getColor(R.color.black_txt));
				} else {
					planType.setTextColor(getResources().getColor(R.color.gray_plus));
				}
			}
		});
		
		h_previous.setOnClickListener(menuClick);
		save.setOnClickListener(menuClick);

		// 获取Calendar对象中的年月日
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		mYear = calendar.get(Calendar.YEAR); // 获取当前年份
		mMonth = calendar.get(Calendar.MONTH); // 获取当前月份（从0开始，供DatePickerDialog使用）
		mDay = calendar.get(Calendar.DAY_OF_MONTH) + 1;// 明天的日期号码
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_func:
				savePlan();
				break;
				
			case R.id.startDate:
				DateChoose();
				break;

			case R.id.h_previous:
				finish();
				break;
				
			case R.id.task_free:
				acceptTaskType = "公益";
				changeAcceptType();
				break;
			case R.id.task_bus:
				acceptTaskType = "商业";
				changeAcceptType();
				break;
			case R.id.task_fun:
				acceptTaskType = "恶搞";
				changeAcceptType();
				break;
			case R.id.task_all:
				acceptTaskType = "不限";
				changeAcceptType();
				break;

			}
		}
	};

	/**
	 * Resets all four tags to the outlined blue style, then fills the one matching acceptTaskType
	 * red with white text. A value matching none of the four, such as an empty one from the
	 * server, leaves all four outlined.
	 */
	private void changeAcceptType(){

		task_free_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
		task_free_txt.setTextColor(getResources().getColor(R.color.head_blue));

		task_bus_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
		task_bus_txt.setTextColor(getResources().getColor(R.color.head_blue));

		task_fun_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
		task_fun_txt.setTextColor(getResources().getColor(R.color.head_blue));

		task_all_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
		task_all_txt.setTextColor(getResources().getColor(R.color.head_blue));

		if("公益".equalsIgnoreCase(acceptTaskType)){
			task_free_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
			task_free_txt.setTextColor(getResources().getColor(R.color.white));
		}else if("商业".equalsIgnoreCase(acceptTaskType)){
			task_bus_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
			task_bus_txt.setTextColor(getResources().getColor(R.color.white));
		}else if("恶搞".equalsIgnoreCase(acceptTaskType)){
			task_fun_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
			task_fun_txt.setTextColor(getResources().getColor(R.color.white));
		}else if("不限".equalsIgnoreCase(acceptTaskType)){
			task_all_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
			task_all_txt.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * The picker only allows dates from now to one year ahead: min is the current time, and max is
	 * the same moment after cal.add of one year.
	 */
	private void DateChoose() {
		Calendar cal = Calendar.getInstance();
		final long minDate = cal.getTimeInMillis();
		cal.add(Calendar.YEAR, 1);
		final long maxDate = cal.getTimeInMillis();

		DatePickerDialog p = new DatePickerDialog(this,
				AlertDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
		p.setTitle("日期选择");
		p.getDatePicker().setMinDate(minDate);
		p.getDatePicker().setMaxDate(maxDate);
		p.show();
	}

	private void savePlan() {
		// Any exception in this block, such as sdf failing to parse the start date text before a
		// date was chosen, ends in the toast asking the user to pick a start date.
		try {
			// 检查当前时间是否过了
			Date endDt = sdf.parse(startDate.getText().toString());
			// Rejects a start date earlier than DateUtil.getSystemDate; an equal or later date is
			// sent.
			if (endDt.compareTo(DateUtil.getSystemDate()) < 0) {
				Toast.makeText(getApplicationContext(),
						"旅行计划的时间不能为过去的时间，请调整下", Toast.LENGTH_LONG).show();
			} else {
				String url = AppContext.URL_Host+ "updatePlanDetail";
				Map<String, String> params = new HashMap<String, String>();

				params.put("originalPlanId", originalPlanId);
				params.put("startDate", startDate.getText().toString());
				params.put("planName", name.getText().toString());
				// The switch state is sent as AppContext.Yes or AppContext.No.
				params.put("sdVal", sdVal.isChecked() ? AppContext.Yes : AppContext.No);
				params.put("slogan", slogan.getText().toString());
				params.put("acceptType", acceptTaskType);
				params.put("taskPrice", taskPrice.getText().toString());
				
				HttpConnectionUtil conn = new HttpConnectionUtil(
						getApplicationContext());
				// The reply goes to MyHandler with type "save".
				conn.asyncConnect(url, HttpConnectionUtil.POST, params,
						new MyHandler(this, "save"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"请选择出发日期", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The map drawing hooks of NewMapBaseActivity are left empty on this screen.
	 */
	@Override
	public void drawSelectedPlaces() {
	}

	@Override
	public void drawLine() {
	}

	/**
	 * monthOfYear counts from 0, so the month is shifted by one before formatting: picking January
	 * gives monthOfYear 0, and the text uses 1.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		startDate.setText(year + "-" + StringUtil.formatForMD(monthOfYear + 1)
				+ "-" + StringUtil.formatForMD(dayOfMonth));
	}
	
	/**
	 * Holds the activity weakly and drops the reply once the activity is gone. type picks the
	 * branch: "load" for the plan fetch and "save" for the update.
	 */
	static class MyHandler extends Handler {
		WeakReference<EditPlanDetailActivity> mActivityReference;
		String type = "";

		MyHandler(EditPlanDetailActivity activity, String type) {
			mActivityReference = new WeakReference<EditPlanDetailActivity>(activity);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			final EditPlanDetailActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					if ("load".equalsIgnoreCase(type)) {
						Log.d("getPlanDetailPageInfo", "handler ");
						// Fills the form only on success with at least one row, and reads the
						// first row; closeProcessingDialog below runs in both cases.
						if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
							
							JSONObject p = list.body1List.getJSONObject(0);
							// The switch is on only when planType equals
							// AppContext.Plan_Type_SelfDriving, ignoring case; the label colour is
							// set here as well.
							if(AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(p, "planType"))){
								activity.sdVal.setChecked(true);
								activity.planType.setTextColor(activity.getResources().getColor(R.color.black_txt));
							}else{
								activity.sdVal.setChecked(false);
								activity.planType.setTextColor(activity.getResources().getColor(R.color.gray_plus));
							}
							
							activity.startDate.setText(JSONUtil.getStringValue(p, "startDt"));
							activity.name.setText(JSONUtil.getStringValue(p, "planName"));
							activity.slogan.setText(JSONUtil.getStringValue(p, "slogan"));
							// Moves the cursor to the end of the loaded slogan, which has focus
							// from initView.
							activity.slogan.setSelection(JSONUtil.getStringValue(p, "slogan").length());
							// changeAcceptType must follow, so the tag highlight matches the
							// loaded type.
							activity.acceptTaskType = JSONUtil.getStringValue(p, "acceptType");
							activity.changeAcceptType();
							activity.startDate.setText(JSONUtil.getStringValue(p, "startDt"));
							activity.taskPrice.setText(JSONUtil.getStringValue(p, "taskPrice"));
						}
						activity.closeProcessingDialog();
					}else if ("save".equalsIgnoreCase(type)) {
						// On success the screen closes; any other status keeps the form open so
						// the user can save again.
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							Toast.makeText(activity, "已经更新，祝您路途愉快", Toast.LENGTH_SHORT).show();
							activity.finish();		
						} else {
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
