/*
 * Shows one travel plan, identified by the "planId" intent extra, and lets the viewer act on it
 * according to their relation to the plan. Each onResume posts getTravelDetail, and MyHandler
 * routes the reply to setTravelInfo, which fills the header, the counters, the cover image and the
 * action buttons from the returned flags. Clicks send the plan's other requests (join, cancel,
 * quit, close, favourite), and each reply comes back through a MyHandler tagged with its request
 * name. After a successful reply, the handler edits the cached detail snapshot and redraws it
 * through setTravelInfo, so the screen updates without another load. The tab strip swaps one of
 * three fragments into the list area.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.LushuFragment;
import com.ixlevan.qqq.fragment.ShowTravelLocalResFragment;
import com.ixlevan.qqq.fragment.TravelChatFragment;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.CustomAlertDialog;
import com.ixlevan.qqq.view.CustomInputDialog;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TravelDetailActivity extends QQQActivity {
	public RelativeLayout travel_head;
	public ImageView cityLogo;
	/**
	 * Picture ids taken from the detail reply. setTravelInfo and the header toggle both use
	 * coverPageId first and fall back to cityLogoId.
	 */
	public String cityLogoId;
	public String coverPageId;
	/**
	 * When non-empty, shareFunc downloads this picture to a temp file and passes its path to
	 * ShareView.
	 */
	public String firstPicId;
	public RelativeLayout plancitys;
	public RelativeLayout moreFunc;
	
	/**
	 * Set in onCreate and shown as the header title only while the info panel is collapsed.
	 */
	public String titleTxt;
	public TextView title;
	public RelativeLayout prev;
	public ImageView preImg;
	public ImageView funcImg;
	public List<JSONObject> ALL_DATA = new ArrayList<JSONObject>();
	/**
	 * Read from the launching intent and sent with every request and every screen this activity
	 * opens.
	 */
	public String planId;
	/**
	 * Relation flags copied from the detail reply by setTravelInfo. They are compared with
	 * AppContext.Yes or the Processed_* constants to choose the popup menu, the route screen and
	 * the action buttons.
	 */
	public String myplan;
	public String myJoined;
	public String myMember;
	public String myLeader;
	public String myPlanName;
	public String planStatus;
	/**
	 * Sent as joinedPlanId by quitPlan when the viewer is not the leader.
	 */
	public String joinedPlanId;
	public String planOwnerId;
	
	public LinearLayout favorite;
	public ImageView favoriteimg;
	public TextView favoritetxt;
	public RelativeLayout focus;
	public TextView focusVal;
	public TextView sameTravelVal; //同路人

	public TextView teamVal;
	public RelativeLayout team;
	public TextView cur_pos;
	public TextView travel_from;
	public TextView travel_end;
	public TextView planSlogan;
	/**
	 * Holds the reply's "planSlogan" value. It is shown in planSlogan and handed to LushuFragment
	 * under the key "planName".
	 */
	public String planName;
	
	//show person info
	public RelativeLayout travel_info;
	public CircleImageView userLogo;
	public ImageView userCert;
	public TextView people_name;
	public TextView people_sex;
	public ImageView teamleader;
	
	public RelativeLayout travelAction;
	public TextView actionTxt;
	public TextView actionTxt2;
	public TextView addtxt;
	
	public RelativeLayout sameTravel;
	public ImageView carImg;
	/**
	 * Decides whether updateFocus sends "qf" (equals AppContext.Yes) or "af" (anything else, null
	 * included), and which favourite label is shown.
	 */
	public String myFocused;
	
	public LinearLayout travel_choose;
	public RelativeLayout travel_lushu;
	public TextView travel_lushu_txt;
	public RelativeLayout travel_chat;
	public TextView travel_chat_txt;
	public RelativeLayout travel_hide;
	public RelativeLayout travel_res;
	public TextView travel_res_txt;
	public ImageView travel_hide_img;
	
	public View line1;
	public View line2;
	public View line3;
	
	/**
	 * 1 selects LushuFragment, 2 TravelChatFragment, 3 ShowTravelLocalResFragment. Because it
	 * starts at 1, the first onResume shows LushuFragment.
	 */
	public int currentTab = 1;
	
	public LushuFragment fgLushu;
	public TravelChatFragment fgChat;
	public ShowTravelLocalResFragment fgRes;
	public ImageView travel_closed;
	public int topLeft = 0;
	public int topTop;
	public int topBottom = 0;
	public int pageBottom = 0;
	public int pageRight = 0;
	/**
	 * Holds the reply's "planName" value, used as the text passed to ShareView.
	 */
	public String note;
	/**
	 * The last detail drawn. The handler skips redrawing when a new reply equals it, and it is the
	 * base that successful actions edit before calling setTravelInfo again. It starts empty, so
	 * the first non-empty reply always draws.
	 */
	public JSONObject existedData1 = new JSONObject();
	
	/**
	 * Only binds views and reads the plan id here. The detail request and the first fragment wait
	 * for onResume, which also runs on the first start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel);
		initView();
		titleTxt = "旅程详情";
		
		planId = getIntent().getStringExtra("planId");
		
		currentActivity = TravelDetailActivity.class;
		
		actionTxt.setOnClickListener(click);
		moreFunc.setOnClickListener(click);
		plancitys.setOnClickListener(click);
	}

	private void initView() {
		root = (FrameLayout)findViewById(R.id.root);
		travel_head = (RelativeLayout)findViewById(R.id.travel_head);
		prev = (RelativeLayout)findViewById(R.id.h_previous);
		preImg = (ImageView)findViewById(R.id.preimg);
		
		title = (TextView)findViewById(R.id.h_txt);
		moreFunc = (RelativeLayout)findViewById(R.id.h_func);
		funcImg = (ImageView)findViewById(R.id.funcimg);
		
		travel_info = (RelativeLayout)findViewById(R.id.travel_info);
		cityLogo = (ImageView)findViewById(R.id.cityLogo);
		travel_closed = (ImageView)findViewById(R.id.travel_closed);
		plancitys = (RelativeLayout)findViewById(R.id.plancitys);
		teamleader = (ImageView)findViewById(R.id.teamleader);
		
		userLogo = (CircleImageView)findViewById(R.id.people_logo);
		userCert = (ImageView)findViewById(R.id.people_user_cert);
		people_name = (TextView)findViewById(R.id.people_name);
		people_sex = (TextView)findViewById(R.id.people_sex);
		cur_pos = (TextView)findViewById(R.id.cur_pos);
		travel_from = (TextView)findViewById(R.id.travel_from);
		carImg = (ImageView)findViewById(R.id.travel_car);
		travel_end = (TextView)findViewById(R.id.travel_end);
		planSlogan = (TextView)findViewById(R.id.planSlogan);
		
		travelAction = (RelativeLayout)findViewById(R.id.travelAction);
		sameTravel = (RelativeLayout)findViewById(R.id.sameTravel);
		focus = (RelativeLayout)findViewById(R.id.focus);
		team = (RelativeLayout)findViewById(R.id.team);
		teamVal = (TextView)findViewById(R.id.teamVal);
		focusVal = (TextView)findViewById(R.id.focusVal);
		sameTravelVal = (TextView)findViewById(R.id.sameTravelVal);
		
		travel_choose = (LinearLayout)findViewById(R.id.travel_data);
		
		travel_lushu = (RelativeLayout)findViewById(R.id.travel_lushu);
		travel_chat = (RelativeLayout)findViewById(R.id.travel_chat);
		travel_res = (RelativeLayout)findViewById(R.id.travel_localres);
		travel_hide = (RelativeLayout)findViewById(R.id.travel_hide);
		
		travel_lushu_txt = (TextView)findViewById(R.id.travel_lushu_txt);
		travel_chat_txt = (TextView)findViewById(R.id.travel_chat_txt);
		travel_res_txt = (TextView)findViewById(R.id.travel_localres_txt);
		travel_hide_img = (ImageView)findViewById(R.id.travel_hide_img);
		
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		
		favorite = (LinearLayout)findViewById(R.id.favorite);
		favoriteimg = (ImageView)findViewById(R.id.favoriteimg);
		favoritetxt = (TextView)findViewById(R.id.favoritetxt);
		
		actionTxt = (TextView)findViewById(R.id.actionTxt);
		actionTxt2 = (TextView)findViewById(R.id.actionTxt2);
		
		prev.setOnClickListener(click);
		plancitys.setOnClickListener(click);
		
		travel_lushu.setOnClickListener(click);
		travel_chat.setOnClickListener(click);
		travel_res.setOnClickListener(click);
		travel_hide.setOnClickListener(click);
		// The gift entry is bound only by id and is not kept in a field.
		findViewById(R.id.travel_award).setOnClickListener(click);
		
		sameTravel.setOnClickListener(click);
		focus.setOnClickListener(click);
		team.setOnClickListener(click);
		
		favorite.setOnClickListener(click);
		actionTxt.setOnClickListener(click);
		actionTxt2.setOnClickListener(click);
	}

	/**
	 * Reloading on every resume lets edits made on screens opened from here show on return.
	 * changeTab runs before the asynchronous reply, so on the first resume the fragment receives
	 * null planStatus and planName, and tab 1 shows travelAction because null never equals
	 * Plan_Status_Completed.
	 */
	protected void onResume() {
		super.onResume();
		
		loadinfo();
		changeTab();
	}

	/**
	 * The reply is handled by MyHandler with type "travelDetail", which calls setTravelInfo only
	 * when the detail changed.
	 */
	private void loadinfo() {
		String url = AppContext.URL_Host + "getTravelDetail";
		Map<String, String> params = new HashMap<String, String>();
		params.put("planId", planId);
		
		new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "travelDetail"));	
	}
	
	/**
	 * One listener serves every clickable view here and switches on the view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			// Runs before any branch, so an open keyboard closes whichever view was tapped.
			hideInputKeyboard();
			RelativeLayout closeplan = null;
			RelativeLayout changeplan = null;
			RelativeLayout showplan = null;
			RelativeLayout share = null;
			RelativeLayout expose = null;
			RelativeLayout editplan = null;
			
			View view = null;
			switch (v.getId()) {
			case R.id.actionTxt:
				// The action buttons dispatch on their current label, which setTravelInfo sets.
				// Any label change there must be matched in these comparisons, or the tap does
				// nothing.
				String txt = actionTxt.getText().toString();
				if ("退出旅程".equalsIgnoreCase(txt)) {
					quitPlan();
				}
				break;
			case R.id.actionTxt2:
				String txt2 = actionTxt2.getText().toString();
				if ("写旅行日记".equalsIgnoreCase(txt2)) {
					Intent diaryIntent = new Intent(getApplicationContext(), PublishLushuActivity.class);
					diaryIntent.putExtra("planId", planId);
					startActivity(diaryIntent);
				} else if ("申请加入".equalsIgnoreCase(txt2) || "再次申请".equalsIgnoreCase(txt2)) {
					// joining another plan ends the user's own unfinished plan, so confirm first
					if (StringUtil.isNotEmpty(myPlanName)) {
						new AlertDialog.Builder(TravelDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("TA同意您的请求后，您未完成的旅程会被中止，发送申请？")
							.setPositiveButton("是的", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									applyJoin();
								}
							})
							.setNegativeButton("不", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					} else {
						applyJoin();
					}
				} else if ("取消申请".equalsIgnoreCase(txt2)) {
					cancelJoin();
				}
				break;
			case R.id.h_func:
				// Picks one of four popup layouts. A completed plan gives the owner showLine and
				// share; everyone else, on completed or open plans, gets showLine, share and
				// expose. The owner of an open plan gets share, changeplan, close and planinfo.
				// Views a layout lacks stay null, and their listeners below are skipped.
				if (AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)) {
					if (AppContext.Yes.equalsIgnoreCase(myplan)) {
						view = layoutInflater.inflate(R.layout.popup_travel_owner_close, null);
						showplan = (RelativeLayout)view.findViewById(R.id.showLine);
						share = (RelativeLayout)view.findViewById(R.id.share);
					} else {
						view = layoutInflater.inflate(R.layout.popup_travel_close, null);
						showplan = (RelativeLayout)view.findViewById(R.id.showLine);
						share = (RelativeLayout)view.findViewById(R.id.share);
						expose = (RelativeLayout)view.findViewById(R.id.expose);
					}
				} else {
					if (AppContext.Yes.equalsIgnoreCase(myplan)) {
						view = layoutInflater.inflate(R.layout.popup_travel_owner, null);
						share = (RelativeLayout)view.findViewById(R.id.share);
						changeplan = (RelativeLayout)view.findViewById(R.id.changeplan);
						closeplan = (RelativeLayout)view.findViewById(R.id.close);
						editplan = (RelativeLayout)view.findViewById(R.id.planinfo);
					} else {
						view = layoutInflater.inflate(R.layout.popup_travel_close, null);
						showplan = (RelativeLayout)view.findViewById(R.id.showLine);
						share = (RelativeLayout)view.findViewById(R.id.share);
						expose = (RelativeLayout)view.findViewById(R.id.expose);
					}
				}
				
				// The popup takes focus, and the background drawable is what lets it be dismissed
				// by an outside touch or back on the Android versions that need one.
				mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				mPopupWindow.setFocusable(true);
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.showAsDropDown(v);
				
				if (changeplan != null) {
					changeplan.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getApplicationContext(), NewPlanActivity.class);
							i.putExtra("planId", planId);
							startActivity(i);
							closePopup();
						}
					});
				}
				
				// The owner edits the plan's name, slogan, date and tasks on EditPlanDetailActivity.
				if (editplan != null) {
					editplan.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getApplicationContext(), EditPlanDetailActivity.class);
							i.putExtra("planId", planId);
							startActivity(i);
							closePopup();
						}
					});
				}
				
				if (closeplan != null) {
					closeplan.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							
							final CustomAlertDialog customAD = new CustomAlertDialog(TravelDetailActivity.this, R.layout.popup_alert, "结束旅程", "确定要结束旅程吗?", "是的", "不");
							customAD.setOnPositiveListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									customAD.dismiss();
									String url = AppContext.URL_Host + "closePlan";
									Map<String, String> params = new HashMap<String, String>();
									params.put("planId", planId);
									
									// A successful reply toasts and finishes this activity, since
									// the plan is over.
									new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(TravelDetailActivity.this, "closePlan"));
									
								}
							});
							
							customAD.setOnNegativeListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									customAD.dismiss();
								}
							});
							
							customAD.show();
						}
					});
				}
				
				if (share != null) {
					share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							shareFunc();
						}
					});
				}
				
				if (showplan != null) {
					showplan.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							
							Intent i = new Intent(getApplicationContext(), ShowPlanLineActivity.class);
							i.putExtra("planId", planId);
							startActivity(i);
						}
					});
				}
				
				if (expose != null) {
					expose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closePopup();
							Intent i = new Intent(getApplicationContext(), ExposeActivity.class);
							i.putExtra("type", AppContext.Type_Travel);
							i.putExtra("recordId", planId);
							i.putExtra("subDetailId", "");
							startActivity(i);
							overridePendingTransition(R.anim.alphain, R.anim.alphout);
						}
					});
				}
				
				break;
				
			case R.id.h_previous:
				finish();
				break;
				
			case R.id.plancitys:
				// A completed plan, or one the viewer does not own, opens the read-only
				// ShowPlanLineActivity. Only the owner of an open plan gets NewPlanActivity with
				// this planId.
				if (AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus) || !AppContext.Yes.equalsIgnoreCase(myplan)) {
					Intent intent = new Intent(getApplicationContext(), ShowPlanLineActivity.class);
					intent.putExtra("planId", planId);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), NewPlanActivity.class);
					intent.putExtra("planId", planId);
					startActivity(intent);
				}	
				break;
			case R.id.team:
				Intent intent = new Intent(getApplicationContext(), PlanJoinersActivity.class);
				intent.putExtra("planId", planId);
				// The four flags are joined into one string. Before the first reply each one is
				// still null, so the extra would read "nullnullnullnull".
				intent.putExtra("myTeam", myplan + myJoined + myMember + myLeader);
				startActivity(intent);
				break;
			case R.id.sameTravel:
				Intent travelersIntent = new Intent(getApplicationContext(), TravelerActivity.class);
				travelersIntent.putExtra("planId", planId);
				startActivity(travelersIntent);
				break;
			case R.id.focus:
				Intent focusIntent = new Intent(getApplicationContext(), FocusActivity.class);
				focusIntent.putExtra("type", AppContext.Type_Travel);
				focusIntent.putExtra("targetId", planId);
				startActivity(focusIntent);
				break;
			case R.id.travel_lushu:
				currentTab = 1;
				changeTab();
				break;
			case R.id.travel_chat:
				currentTab = 2;
				changeTab();
				break;
			case R.id.travel_localres:
				currentTab = 3;
				changeTab();
				break;
			case R.id.travel_award:
				// The plan's gifts: who gave how much (LargessListActivity asks for type Type_Travel).
				Intent largessIntent = new Intent(getApplicationContext(), LargessListActivity.class);
				largessIntent.putExtra("type", AppContext.Type_Travel);
				largessIntent.putExtra("targetId", planId);
				startActivity(largessIntent);
				break;
			case R.id.travel_hide:
				// Collapsing the panel switches to dark icons and the default background and shows
				// titleTxt. Expanding switches back to white icons over the cityLogoMask colour,
				// clears the title and reloads the cover image.
				if (travel_info.getVisibility() == View.VISIBLE) {
					travel_info.setVisibility(View.GONE);
					preImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_previous));
					funcImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_more));
					travel_hide_img.setImageDrawable(getResources().getDrawable(R.drawable.down2));
					
					cityLogo.setVisibility(View.GONE);
					travel_head.setBackgroundColor(getResources().getColor(R.color.default_bg));
					title.setText(titleTxt);
				} else {
					travel_info.setVisibility(View.VISIBLE);
					preImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_white));
					funcImg.setImageDrawable(getResources().getDrawable(R.drawable.morefunc));
					travel_hide_img.setImageDrawable(getResources().getDrawable(R.drawable.up2));
					travel_head.setBackgroundColor(getResources().getColor(R.color.cityLogoMask));
					
					title.setText("");
					cityLogo.setVisibility(View.VISIBLE);
					// Same priority as setTravelInfo. For example, coverPageId "0" and cityLogoId
					// "15" skip the first branch and load loadpic?picId=15. Non-numeric ids in
					// both fall back to the bundled coverpage drawable.
					if(StringUtil.isNumericString(coverPageId) && !"0".equalsIgnoreCase(coverPageId)) {
						String url = AppContext.URL_Host + "loadpic?picId=" + coverPageId;
						ImageLoader.getInstance().displayImage(url, cityLogo, QQQApplication.options);
					} else if (StringUtil.isNumericString(cityLogoId) && !"0".equalsIgnoreCase(cityLogoId)) {
						String url = AppContext.URL_Host + "loadpic?picId=" + cityLogoId;
						ImageLoader.getInstance().displayImage(url, cityLogo, QQQApplication.options);
					} else {
						cityLogo.setImageDrawable(getResources().getDrawable(R.drawable.coverpage));
					}
				}
				break;
			case R.id.favorite:
				updateFocus();
				break;
			}
		}
	};
	
	/**
	 * Builds the share sheet. imgPath stays "" unless firstPicId is non-empty.
	 */
	private void shareFunc() {
		String imgPath = "";
		
		if (StringUtil.isNotEmpty(firstPicId)) {
			// Old temp files are removed before a new one is named, so repeated shares do not pile
			// up images.
			QQQUtil.deleteAllTempFile();
			Log.d("shareTopicId", firstPicId);
			
			HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
			Map<String, String> params = new HashMap<String, String>();
			
			// The millisecond timestamp gives each share its own file name under ImageRootPath.
			imgPath = QQQApplication.ImageRootPath + "/qqqtemp" +  String.valueOf(System.currentTimeMillis()) + ".jpg";
			params.put("filePath", imgPath);
			
			String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId;
			// The completion callback is empty. ShareView below receives only the path chosen
			// above.
			conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
				@Override
				public void execute(String someVal) {
					
				}
			});
		}
		
		getAppIDForThirdApp();
		
		new ShareView(getApplicationContext(), root, this, AppContext.Type_Travel, planId, "氢气球  - 旅程", note, imgPath);
	}
	
	/**
	 * Opens an input dialog for a note and posts applyJoinPlan with it. A successful reply marks
	 * myJoined as Processed_Processing in the snapshot, which turns the buttons into the waiting
	 * state.
	 */
	private void applyJoin() {
		final CustomInputDialog customAD = new CustomInputDialog(this, R.layout.popup_input, "想和TA一起旅游", "发送", "取消");
		final EditText editText = (EditText)customAD.getEditText();
		
		customAD.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customAD.dismiss();
				Map<String, String> params = new HashMap<String, String>();
				String url = AppContext.URL_Host + "applyJoinPlan";
				params.put("planId", planId);
				// The typed text is sent as is. An empty note is sent as an empty string.
				params.put("note", editText.getText().toString());
				HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(TravelDetailActivity.this, "applyJoin"));
			}
		});
		
		customAD.setOnNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customAD.dismiss();
				hideInputKeyboard();
			}
		});
		
		customAD.show();
		
		// The keyboard is requested 100 ms after show, on the Timer's own thread. Cancelling
		// inside run ends the timer after that single run.
		Timer tmpTimer = new Timer();
		tmpTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
				tmpTimer.cancel();
			}
		}, 100);
	}
	
	/**
	 * Confirm first. On success the handler clears myJoined in the snapshot, and setTravelInfo
	 * then shows "申请加入" again.
	 */
	private void cancelJoin() {
		new AlertDialog.Builder(TravelDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("确定取消加入申请吗？")
			.setPositiveButton("是的", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					String url = AppContext.URL_Host + "cancelApplyJoinPlan";
					Map<String, String> params = new HashMap<String, String>();
					params.put("planId", planId);
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(TravelDetailActivity.this, "cancelApply"));
					
				}
			})
			.setNegativeButton("不", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					hideInputKeyboard();
				}
			})
			.show();
	}
	
	/**
	 * Toggles the favourite on the server. The handler flips myFocus in the snapshot only after a
	 * successful reply.
	 */
	private void updateFocus() {
		String action = "af";
		
		if (AppContext.Yes.equalsIgnoreCase(myFocused)) {
			action = "qf";
		}
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", AppContext.Type_Travel);
		params.put("action", action);
		params.put("targetId", planId);
		String url = AppContext.URL_Host + "updateFocus";
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "updateFocus"));
	}
	
	/**
	 * On success the handler toasts and finishes this activity instead of redrawing it.
	 */
	private void quitPlan() {
		new AlertDialog.Builder(TravelDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("确定要退出这个旅程吗？")
			.setPositiveButton("是的，退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> params = new HashMap<String, String>();
					
					String url = AppContext.URL_Host + "quitPlanJoin";
					params.clear();
					
					// A leader sends this plan's own id, and any other member sends the
					// joinedPlanId from the detail reply.
					if (AppContext.Yes.equalsIgnoreCase(myLeader)) {
						params.put("joinedPlanId", planId);
					} else {
						params.put("joinedPlanId", joinedPlanId);
					}
					
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(TravelDetailActivity.this, "quitPlan"));
				}
			})
			.setNegativeButton("不", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Redraws the tab strip and swaps in the fragment for currentTab. A value outside 1..3 only
	 * resets the colours and leaves the current fragment in place.
	 */
	public void changeTab() {
		fgManager = getSupportFragmentManager();
		
		// All three tabs are reset first, so only the selected one ends up orange.
		travel_lushu_txt.setTextColor(getResources().getColor(R.color.black_txt));
		travel_chat_txt.setTextColor(getResources().getColor(R.color.black_txt));
		travel_res_txt.setTextColor(getResources().getColor(R.color.black_txt));
		line1.setBackgroundColor(getResources().getColor(R.color.white));
		line2.setBackgroundColor(getResources().getColor(R.color.white));
		line3.setBackgroundColor(getResources().getColor(R.color.white));
		
		Bundle data = null;
		
		if (currentTab == 1) {
			line1.setBackgroundColor(getResources().getColor(R.color.head_orange));
			travel_lushu_txt.setTextColor(getResources().getColor(R.color.head_orange));
			
			// The action bar appears only on tab 1 and only for a plan that is not completed. Tabs
			// 2 and 3 always hide it.
			if (!AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)) {
				travelAction.setVisibility(View.VISIBLE);
			} else {
				travelAction.setVisibility(View.GONE);
			}
			
			fgTransaction = fgManager.beginTransaction();
			fgLushu = new LushuFragment();
			data = new Bundle();
			data.putString("planId", planId);
			data.putString("planStatus", planStatus);
			data.putString("planName", planName);
			fgLushu.setArguments(data);
			// Each call builds a new fragment with fresh arguments, so switching back to a tab
			// reloads it rather than reusing the old instance.
			fgTransaction.replace(R.id.dlist, fgLushu);
			currentFg = fgLushu;
			
			// commitAllowingStateLoss lets the swap go through even if state has already been
			// saved, where a plain commit would throw.
			fgTransaction.commitAllowingStateLoss();
		}
		else if (currentTab == 2) {
			line2.setBackgroundColor(getResources().getColor(R.color.head_orange));
			travel_chat_txt.setTextColor(getResources().getColor(R.color.head_orange));
			travelAction.setVisibility(View.GONE);
			fgTransaction = fgManager.beginTransaction();
			fgChat = new TravelChatFragment();
			
			data = new Bundle();
			data.putString("planId", planId);
			data.putString("planStatus", planStatus);
			fgChat.setArguments(data);
			
			fgTransaction.replace(R.id.dlist, fgChat);
			currentFg = fgChat;
			fgTransaction.commitAllowingStateLoss();
		}
		else if (currentTab == 3) {
			line3.setBackgroundColor(getResources().getColor(R.color.head_orange));
			travel_res_txt.setTextColor(getResources().getColor(R.color.head_orange));
			travelAction.setVisibility(View.GONE);
			fgTransaction = fgManager.beginTransaction();
			fgRes = new ShowTravelLocalResFragment();
			data = new Bundle();
			data.putString("planId", planId);
			data.putString("planStatus", planStatus);
			fgRes.setArguments(data);
			fgTransaction.replace(R.id.dlist, fgRes);
			currentFg = fgRes;
			fgTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Draws the whole screen from one detail object. It is called with the server reply and again
	 * with the locally edited existedData1, so every visible state is rebuilt from the flags each
	 * time rather than relying on earlier calls.
	 */
	public void setTravelInfo(JSONObject data) {
		myplan = JSONUtil.getStringValue(data, "myPlan");
		myJoined = JSONUtil.getStringValue(data, "myJoined");
		myFocused = JSONUtil.getStringValue(data, "myFocus");
		myMember = JSONUtil.getStringValue(data, "myMember");
		myLeader = JSONUtil.getStringValue(data, "myLeader");
		myPlanName = JSONUtil.getStringValue(data, "myPlanName");
		planStatus = JSONUtil.getStringValue(data, "planStatus");
		joinedPlanId = JSONUtil.getStringValue(data, "joinedPlanId");
		cityLogoId = JSONUtil.getStringValue(data, "cityLogoId");
		coverPageId = JSONUtil.getStringValue(data, "coverPageId");
		planOwnerId = JSONUtil.getStringValue(data, "userId");
		
		// Addresses pass through StringUtil.getShowAddress before display.
		cur_pos.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "curPos")));
		travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "fromCity")));
		travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "endCity")));
		
		teamVal.setText(JSONUtil.getStringValue(data, "teamSize"));
		sameTravelVal.setText(JSONUtil.getStringValue(data, "sameTravelerNum"));
		focusVal.setText(JSONUtil.getStringValue(data, "focusNum"));
		
		planName = JSONUtil.getStringValue(data, "planSlogan");
		if (StringUtil.isNotEmpty(planName)) {
			planSlogan.setText(planName);
			planSlogan.setVisibility(View.VISIBLE);
		}
		
		note = JSONUtil.getStringValue(data, "planName");
		
		// Fills the owner's name, avatar and similar views inside travel_info from the same
		// object.
		QQQUtil.setUserInfo(getApplicationContext(), travel_info, data);
		
		if (AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(data, "planType"))) {
			carImg.setVisibility(View.VISIBLE);
		} else {
			carImg.setVisibility(View.GONE);
		}
		
		// Cover first, then city logo, then the bundled image. An id counts only if it is numeric
		// and not "0".
		if (StringUtil.isNumericString(coverPageId) && !"0".equalsIgnoreCase(coverPageId)) {
			String url = AppContext.URL_Host + "loadpic?picId=" + coverPageId;
			ImageLoader.getInstance().displayImage(url, cityLogo, QQQApplication.options);
		} else if (StringUtil.isNumericString(cityLogoId) && !"0".equalsIgnoreCase(cityLogoId)) {
			String url = AppContext.URL_Host + "loadpic?picId=" + cityLogoId;
			ImageLoader.getInstance().displayImage(url, cityLogo, QQQApplication.options);
		} else {
			cityLogo.setImageDrawable(getResources().getDrawable(R.drawable.coverpage));
		}
		
		if (!AppContext.Yes.equalsIgnoreCase(myFocused)) {
			favoritetxt.setText("收藏");
			favoriteimg.setImageDrawable(getResources().getDrawable(R.drawable.favorite3));
		} else {
			favoritetxt.setText("已收藏");
			favoriteimg.setImageDrawable(getResources().getDrawable(R.drawable.favorite4));
		}
		
		// For an open plan, any relation flag equal to Processed_Yes offers "写旅行日记". Only a joiner
		// or a leader also gets "退出旅程". Otherwise the buttons follow myJoined:
		// Processed_Processing pairs a grey waiting label with "取消申请", Processed_Fail pairs a
		// refusal label with "再次申请", and anything else offers "申请加入".
		if (!AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)) {
			
			actionTxt2.setVisibility(View.VISIBLE);
			
			if (AppContext.Processed_Yes.equalsIgnoreCase(myplan) || AppContext.Processed_Yes.equalsIgnoreCase(myJoined) || AppContext.Processed_Yes.equalsIgnoreCase(myMember) ||  AppContext.Processed_Yes.equalsIgnoreCase(myLeader)) {
				if (AppContext.Processed_Yes.equalsIgnoreCase(myJoined) || AppContext.Processed_Yes.equalsIgnoreCase(myLeader)) {
					actionTxt.setVisibility(View.VISIBLE);
					actionTxt.setText("退出旅程");
					actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
				}
				
				actionTxt2.setText("写旅行日记");
			} else {
				if (AppContext.Processed_Processing.equalsIgnoreCase(myJoined)) {
					actionTxt.setVisibility(View.VISIBLE);
					actionTxt.setText("等对方同意");
					actionTxt.setTextColor(getResources().getColor(R.color.gray_txt));
					actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray_btn));
					
					actionTxt2.setText("取消申请");
				} else if (AppContext.Processed_Fail.equalsIgnoreCase(myJoined)) {
					actionTxt.setText("对方拒绝了");
					actionTxt.setTextColor(getResources().getColor(R.color.black_txt));
					actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray_btn));
					
					actionTxt2.setText("再次申请");
				} else {
					actionTxt.setVisibility(View.GONE);
					actionTxt2.setText("申请加入");
				}
			}
		} else {
			// A completed plan shows the closed marker and no action bar.
			travel_closed.setVisibility(View.VISIBLE);
			travelAction.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A static handler held through a WeakReference, so a pending reply does not keep a finished
	 * activity alive. The type string chosen at construction decides which branch handles the
	 * reply.
	 */
	static class MyHandler extends Handler {
		String type = "";
		WeakReference<TravelDetailActivity> mActivityReference; 
		  
        MyHandler(TravelDetailActivity activity, String t) { 
        	mActivityReference= new WeakReference<TravelDetailActivity>(activity); 
        	type = t;
      	} 
        
        @Override 
        public void handleMessage(Message msg) { 
        	final TravelDetailActivity activity = mActivityReference.get(); 
             // If the activity has been collected, the reply is dropped.
             if (activity != null) { 
	    	 	try {
					// msg.obj is cast to String. Any exception in parsing or in a branch is caught
					// below and leaves the screen unchanged.
					String response = (String)msg.obj;
					activity.hideInputKeyboard();	
		    	 	
			    	 if ("travelDetail".equalsIgnoreCase(type)) {
			    		 	RespData respData = HttpConnectionUtil.parseDataStr(response);
		    				
		    				// Only a successful status with a first row in body1List updates the
		    				// screen. Failure statuses are ignored silently.
		    				if (AppContext.Success.equalsIgnoreCase(respData.status)) {
		    					JSONObject detail = respData.body1List.getJSONObject(0);
		    					
		    					// The snapshot is a clone, so the local edits made by other
		    					// branches never touch the parsed reply. If a reload matches the
		    					// edited snapshot, for example after applyJoin when the server
		    					// already reports processing, no redraw happens.
		    					if (!JSONUtil.isObjSame(detail, activity.existedData1)) {
		    						activity.existedData1 = JSONUtil.cloneJSONObject(detail);
			    					activity.setTravelInfo(detail);
		    					}
		    					
		    				} 
			    	 } else if ("closePlan".equalsIgnoreCase(type)) {
			    		 	if (AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr(response).status)) {
			    		 		Toast.makeText(activity, "旅行计划已经结束，您可以重新规划", Toast.LENGTH_SHORT).show();
			    		 		activity.finish();
			    		 	}
			    	 } else if ("updateFocus".equalsIgnoreCase(type)) {
			    		 // This reads myFocused before setTravelInfo rewrites it, so the old value
			    		 // decides the toast. The snapshot's myFocus is then set to the opposite,
			    		 // which toggles the button without a reload. Nothing changes unless the
			    		 // server reports success.
			    		 if (AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr(response).status)) {
			    			 if (!AppContext.Yes.equalsIgnoreCase(activity.myFocused)){
			    				 Toast.makeText(activity, "已收藏", Toast.LENGTH_SHORT).show();
			    				 activity.existedData1.put("myFocus", AppContext.Yes);
			    			 } else {
			    				 Toast.makeText(activity, "已删除收藏", Toast.LENGTH_SHORT).show();
			    				 activity.existedData1.put("myFocus", "");
			    			 }
			    			 activity.setTravelInfo(activity.existedData1);
			    		 }
			    	 } else if ("cancelApply".equalsIgnoreCase(type)) {
			    		 // myJoined becomes "", which matches none of the Processed_* values, so
			    		 // setTravelInfo falls through to the "申请加入" branch.
			    		 if (AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr(response).status)) {
			    			 activity.existedData1.put("myJoined", "");
			    			 activity.setTravelInfo(activity.existedData1);
			    		 }
			    	 } else if ("applyJoin".equalsIgnoreCase(type)) {
			    		 // Mirrors the server state locally so the waiting label and "取消申请" show
			    		 // without reloading the detail.
			    		 if (AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr(response).status)) {
			    			 activity.existedData1.put("myJoined", AppContext.Processed_Processing);
			    			 activity.setTravelInfo(activity.existedData1);
			    		 }
			    	 } else if ("quitPlan".equalsIgnoreCase(type)) {
			    		 // After leaving, the viewer's flags no longer hold, so the screen closes
			    		 // instead of redrawing.
			    		 if (AppContext.Success.equalsIgnoreCase(HttpConnectionUtil.parseDataStr(response).status)) {
			    			 Toast.makeText(activity, "已经退出", Toast.LENGTH_SHORT).show();
			    			 activity.finish();
			    		 }
			    	 }
	    	 	} catch (Exception e) {
	    	 		e.printStackTrace();
	    	 	}
	    	 }
		}
	}
}
