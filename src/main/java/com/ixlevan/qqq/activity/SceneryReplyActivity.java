/*
 * Shows one scenery post and its replies as a single list, loaded from the server by the "id"
 * extra of the launching intent. onCreate posts getSceneryAndReply, and MyHandler parses the
 * answer: the first body1 object fills header fields such as title, author, city and assess state,
 * and body2 rows are copied into ALL_DATA for SceneryItemAdapter to draw by each row's type.
 * Giving a good and posting a reply go through the same handler with reload set, so the list is
 * rebuilt from the response and jumps to its last row. A broadcast receiver, registered while
 * resumed, handles the share and expose choices from the more-functions popup; share relies on
 * firstPicId and note, which are captured while rows are drawn.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.CustomInputDialog;
import com.ixlevan.qqq.view.PopupMoreFuncView;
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

public class SceneryReplyActivity extends QQQActivity {

	RelativeLayout root, prev, moreFunc, replySec,gooSec,resRes;
	LayoutInflater layoutInflater;
	ListView sceneryItemList;
	SceneryItemAdapter adapter;
	TextView title;
	ImageView funcimg, giveGood;
	/**
	 * Rows drawn by the list, in server order; MyHandler clears and refills it on each successful
	 * response, and SceneryItemAdapter reads it by position.
	 */
	List<JSONObject> ALL_DATA = new ArrayList<JSONObject>();
	/**
	 * firstPicId is filled by getView from the first picture row it draws and feeds the share
	 * action; myScenery is compared with AppContext.Yes in assessClick to stay silent on one's own
	 * post.
	 */
	String sceneryId,  cityName, firstPicId, detailAddress, authorId, myScenery;
	/**
	 * Text of the last content row drawn, later passed to ShareView as the share text.
	 */
	String note;
	/**
	 * True when the response's "assessAble" equals AppContext.Yes ignoring case; it picks the good
	 * icon and decides whether a tap sends a request.
	 */
	boolean assessAble;
	String sceneryName;
	/**
	 * Set by the good and reply actions so the next handled response scrolls to the last row; only
	 * onCreate sets it back to false.
	 */
	boolean reload = false;

    /**
     * Non-null exactly while registered, so onStop and onDestroy never unregister it twice and
     * onResume never registers it twice.
     */
    MoreFuncReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenery_reply);
		// The id must be stored before loadinfo, because the request and every later listener read
		// the field rather than a parameter.
		sceneryId = getIntent().getStringExtra("id");
		// Views are bound before the request starts because MyHandler writes into title, giveGood
		// and sceneryItemList when the answer arrives.
		initView();
		layoutInflater = LayoutInflater.from(this);
		currentActivity = SceneryReplyActivity.class;
		reload = false;
		loadinfo(sceneryId);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming without a prior stop finds the receiver still registered and skips this block.
        if(receiver == null) {
            IntentFilter f = new IntentFilter();
            f.addAction(PopupMoreFuncView.actionStr);
            receiver = new MoreFuncReceiver();
            registerReceiver(receiver, f);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(receiver != null) {
            // Unregistering here means share and expose choices are handled only between onResume
            // and onStop.
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SceneryReplayActivity", "onDestroy......");
        // onStop has normally nulled the receiver already, so this only acts if the activity is
        // destroyed while the receiver is still registered.
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }


    }

    private void initView() {
		root = (RelativeLayout) findViewById(R.id.s_rpl_root);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		moreFunc = (RelativeLayout) findViewById(R.id.h_func);
		funcimg = (ImageView) findViewById(R.id.funcimg);
		sceneryItemList = (ListView) findViewById(R.id.s_rpl_content_list);
		replySec = (RelativeLayout) findViewById(R.id.reply);
		gooSec = (RelativeLayout) findViewById(R.id.goodSec);
		giveGood = (ImageView) findViewById(R.id.giveGood);
		resRes = (RelativeLayout) findViewById(R.id.showRes);
		funcimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_more));
		prev.setOnClickListener(click);
		moreFunc.setOnClickListener(click);
		replySec.setOnClickListener(click);
		// The good section has its own listener; every other clickable header view goes through
		// the id switch in click.
		gooSec.setOnClickListener(assessClick);
		resRes.setOnClickListener(click);
	}

	/**
	 * Posts sceneryId to getSceneryAndReply asynchronously; the answer reaches MyHandler, which
	 * fills the header and the list.
	 */
	private void loadinfo(String localResId) {
		String url = AppContext.URL_Host + "getSceneryAndReply";
		Map<String, String> params = new HashMap<String, String>();
		params.put("sceneryId", sceneryId);
		HttpConnectionUtil conn = new HttpConnectionUtil(
				getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(
				this, "load"));

	}

	private void setSceneryInfo(JSONObject data) {

		// The name is shortened with StringUtil.getMaxString and a limit of 7 before it becomes
		// the header title.
		sceneryName = StringUtil.getMaxString(JSONUtil.getStringValue(data,
				"sceneryName"), 7);
		title.setText(sceneryName);
		authorId = JSONUtil.getStringValue(data, "createdBy");
		cityName = JSONUtil.getStringValue(data, "cityName");
		detailAddress = JSONUtil.getStringValue(data, "detailAddress");
		myScenery = JSONUtil.getStringValue(data, "myScenery");
		// The good icon shows whether a good can still be given: givegood when assessable,
		// givegood2 otherwise.
		if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "assessAble"))) {
			assessAble = true;
			giveGood.setImageDrawable(getResources().getDrawable(R.drawable.givegood));
		}else {
			assessAble = false;
			giveGood.setImageDrawable(getResources().getDrawable(R.drawable.givegood2));
		}
	}

	/**
	 * Draws each ALL_DATA row by its "type" value: every row first hides all six sections and then
	 * shows the one that matches, so a row with an unknown type stays blank.
	 */
	class SceneryItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context context;

		public SceneryItemAdapter(Context c) {
			context = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list shows nothing instead of failing.
			return ALL_DATA == null ? 0 : ALL_DATA.size();
		}

		@Override
		public Object getItem(int position) {

			JSONObject object = null;
			try {
				// An index outside the list is caught and reported as a null item.
				object = ALL_DATA == null ? null : ALL_DATA.get(position);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// No guard here: the list only asks for positions below getCount.
			final JSONObject detail = ALL_DATA.get(position);

			// A recycled view replaces this fresh holder with the one stored in its tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.scenery_item, parent,
						false);
				holder.user = (RelativeLayout) convertView.findViewById(R.id.owner);
				holder.lr_content= (RelativeLayout) convertView.findViewById(R.id.scenery_i_content);
				holder.s_city = (TextView) convertView.findViewById(R.id.address);
				holder.s_date = (TextView) convertView.findViewById(R.id.s_date);
				holder.s_content = (TextView) convertView.findViewById(R.id.s_content);
				holder.lr_pic = (ImageView) convertView.findViewById(R.id.scenery_i_pic);
				holder.goodSection = (RelativeLayout) convertView.findViewById(R.id.good_section);
				holder.goodNums = (TextView) convertView.findViewById(R.id.goodNums);
				holder.goodUsers = (LinearLayout) convertView.findViewById(R.id.logos);
				holder.replyNumsSection = (RelativeLayout) convertView.findViewById(R.id.replyNumsSection);
				holder.replyNums = (TextView) convertView.findViewById(R.id.replyNums);
				holder.replySection = (RelativeLayout) convertView.findViewById(R.id.reply_section);
				holder.follow_people_logo = (CircleImageView) convertView.findViewById(R.id.follow_people_logo);
				holder.followUserName = (TextView) convertView.findViewById(R.id.follow_name);
				holder.replyDate = (TextView) convertView.findViewById(R.id.scenery_i_reply_dttm);
				holder.replyContent = (TextView) convertView.findViewById(R.id.scenery_i_reply_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//clean information
			holder.user.setVisibility(View.GONE);
			// Recycled views keep the visibility of whatever row type they showed before, so every
			// section is hidden before the current type is shown.
			holder.lr_pic.setVisibility(View.GONE);
			holder.lr_content.setVisibility(View.GONE);
			holder.goodSection.setVisibility(View.GONE);
			holder.replyNumsSection.setVisibility(View.GONE);
			holder.replySection.setVisibility(View.GONE);

			String type = JSONUtil.getStringValue(detail, "type");//o,p,c,t,fn,fc
			if("o".equalsIgnoreCase(type)) {//user
				holder.user.setVisibility(View.VISIBLE);
				QQQUtil.setUserInfo(context, holder.user.findViewById(R.id.people_imgs), detail);
				// The author row opens the author's profile (the click listener's people_imgs case).
				holder.user.findViewById(R.id.people_imgs).setOnClickListener(click);
			}else if("c".equalsIgnoreCase(type)) {//content
				holder.lr_content.setVisibility(View.VISIBLE);
				holder.s_city.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(detail, "cityName")) + "   " + JSONUtil.getStringValue(detail, "detailAddress"));
				holder.s_date.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(detail, "date")));
				holder.s_content.setText(JSONUtil.getStringValue(detail, "content"));
				// Overwritten each time a content row is drawn, so it holds the text of the latest
				// one.
				note = JSONUtil.getStringValue(detail, "content");
			}else if("p".equalsIgnoreCase(type)) {//picture
				holder.lr_pic.setVisibility(View.VISIBLE);
				final String picId = JSONUtil.getStringValue(detail, "picId");
				// Kept only while empty, so the first picture row drawn keeps its id for sharing
				// even when later pictures scroll past.
				if(StringUtil.isNullOrEmpty(firstPicId)) {
					firstPicId = picId;
				}
				String url = AppContext.URL_Host + "loadpic?picId=" + picId;
				ImageLoader.getInstance().displayImage(url, holder.lr_pic, QQQApplication.getInstance().options);
				// Tapping the picture opens FullPicActivity with the same picId used to load it.
				holder.lr_pic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), FullPicActivity.class);
						i.putExtra("imgId", picId);
						startActivity(i);

					}
				});
			}else if("t".equalsIgnoreCase(type)) {//goods
				holder.goodSection.setVisibility(View.VISIBLE);
				holder.goodNums.setText(JSONUtil.getStringValue(detail, "nums") + "人喜欢");
				// The avatar strip is rebuilt on every bind; without clearing, a recycled row
				// would collect avatars from earlier rows.
				holder.goodUsers.removeAllViews();
				String logos = JSONUtil.getStringValue(detail, "userLogos");
				String ids = JSONUtil.getStringValue(detail, "userIds");
				String accts = JSONUtil.getStringValue(detail, "acctTypes");
				// The three comma lists are read at the same index, so the i-th entries describe
				// one user: with userIds "5,9" and userLogos "12,0", user 5 gets picture 12 and
				// user 9 the bundled default logo.
				String[] userLogos = logos.split(",");
				String[] userIds = ids.split(",");
				String[] acctTypes = accts.split(",");
				if( userLogos != null && userLogos.length > 0) {
					for(int i = 0; i < userLogos.length; i++) {
						View tu = mInflater.inflate(R.layout.userinfo_item_logo_only, parent,
								false);
						// Id and account type are written into the item's own TextViews so the
						// click listener below reads them back from the tapped view.
						TextView acctType = (TextView) tu.findViewById(R.id.people_acctType);
						TextView uid = (TextView) tu.findViewById(R.id.people_id);
						acctType.setText(acctTypes[i]);
						uid.setText(userIds[i]);
						CircleImageView tuserLogo = (CircleImageView)tu.findViewById(R.id.people_logo);
						// A logo is loaded from the server only when it is numeric and not "0";
						// anything else shows the bundled userlogo drawable.
						if (StringUtil.isNumericString(userLogos[i]) && !"0".equalsIgnoreCase(userLogos[i])) {
							String url2 = AppContext.URL_Host + "loadpic?picId=" + userLogos[i];
							ImageLoader.getInstance().displayImage(url2, tuserLogo, QQQApplication.getInstance().optionForUser);
						}
						else {
							ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, tuserLogo, QQQApplication.getInstance().optionForUser);
						}
						holder.goodUsers.addView(tu);
						tu.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								TextView acctType = (TextView) v.findViewById(R.id.people_acctType);
								TextView uid = (TextView) v.findViewById(R.id.people_id);
								// Tapping one's own avatar does nothing; a person account opens
								// ShowUserInfoActivity, and any other account type opens
								// ShowOrgInfoActivity.
								if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(uid.getText().toString())) {
									if(AppContext.AcctType_Person.equalsIgnoreCase(acctType.getText().toString())){
										Intent i = new Intent(getApplicationContext(), ShowUserInfoActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtra("showUserId", uid.getText().toString());
										startActivity(i);
									}
									else{
										Intent i = new Intent(getApplicationContext(), ShowOrgInfoActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtra("showUserId", uid.getText().toString());
										startActivity(i);
									}
								}
							}
						});
					}
				}
			}else if("fn".equalsIgnoreCase(type)) {//number of replys
				holder.replyNumsSection.setVisibility(View.VISIBLE);
				// The "fn" row shows only the total reply count taken from "nums".
				int nums = JSONUtil.getIntValue(detail, "nums");
				holder.replyNums.setText("全部留言(" + nums + ")");
			}else if("fc".equalsIgnoreCase(type)) {//user and content of replys
				holder.replySection.setVisibility(View.VISIBLE);
				final String userId = JSONUtil.getStringValue(detail, "userId");
				final String acctType = JSONUtil.getStringValue(detail, "acctType");
				final String upid = JSONUtil.getStringValue(detail, "userLogoId");
				// Same rule as the good avatars: a numeric, non-"0" logo id loads from loadpic,
				// otherwise the default logo is shown.
				if (StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
					String url = AppContext.URL_Host + "loadpic?picId=" + upid;
					ImageLoader.getInstance().displayImage(url, holder.follow_people_logo, QQQApplication.getInstance().optionForUser);
				}
				else {
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, holder.follow_people_logo, QQQApplication.getInstance().optionForUser);
				}
				holder.followUserName.setText(JSONUtil.getStringValue(detail, "userName"));
				holder.replyContent.setText(JSONUtil.getStringValue(detail, "content"));
				holder.replyDate.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(detail, "followdttm")));

				holder.follow_people_logo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same routing as the good avatars, using the ids captured as finals for
						// this reply row.
						if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(userId)) {
							if(AppContext.AcctType_Person.equalsIgnoreCase(acctType)){
								Intent i = new Intent(getApplicationContext(), ShowUserInfoActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("showUserId", userId);
								startActivity(i);
							}
							else{
								Intent i = new Intent(getApplicationContext(), ShowOrgInfoActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("showUserId", userId);
								startActivity(i);
							}
						}
					}
				});
			}
			return convertView;
		}

	}

	class ViewHolder {
		public RelativeLayout user;
		public RelativeLayout lr_content;
		public TextView s_city;
		public TextView s_date;
		public TextView s_content;
		public ImageView lr_pic;
		public RelativeLayout goodSection;
		public TextView goodNums;
		public LinearLayout goodUsers;
		public RelativeLayout replyNumsSection;
		public TextView replyNums;
		public RelativeLayout replySection;
		public CircleImageView follow_people_logo;
		public TextView followUserName;
		public TextView replyDate;
		public TextView replyContent;
	}

	/**
	 * Holds the activity only weakly, so a response arriving after the activity has been collected
	 * is dropped without touching any views.
	 */
	static class MyHandler extends Handler {
		WeakReference<SceneryReplyActivity> mActivityReference;
		String type = "";

		MyHandler(SceneryReplyActivity activity, String t) {
			mActivityReference = new WeakReference<SceneryReplyActivity>(
					activity);
			this.type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			final SceneryReplyActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					// msg.obj must be the raw response string; a cast or parse failure falls
					// through to the catch and its toast.
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil
							.parseDataStr(response);
					Log.i("sceneryDetail", "handler ");
					// The keyboard is hidden on every response, which also closes it after a reply
					// has been sent.
					activity.hideInputKeyboard();
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						// The list is cleared before rebuilding, so each response replaces the
						// rows rather than appending to them. Any exception below is logged and
						// shown to the user, leaving whatever state was reached at that point.
						activity.ALL_DATA.clear();
						// body1List must have at least one object; otherwise getJSONObject throws,
						// and the catch logs it and shows the load-failure toast.
						activity.setSceneryInfo(list.body1List
								.getJSONObject(0));
						if (list.body2List != null
								&& list.body2List.length() > 0) {
							for (int i = 0; i < list.body2List.length(); i++) {
								activity.ALL_DATA.add(list.body2List
										.getJSONObject(i));
							}
							// A fresh adapter is built and attached on each response that carries
							// rows, so the list redraws from the newly filled ALL_DATA.
							activity.adapter = activity.new SceneryItemAdapter(
									activity);
							activity.sceneryItemList.setAdapter(activity.adapter);
							activity.adapter.notifyDataSetChanged();
							if(activity.reload) {
								// Jumps to the newest row after a good or reply; with 8 rows it
								// selects position 7.
								activity.sceneryItemList.setSelection(activity.ALL_DATA.size() - 1);
							}
						}
					}
				} catch (Exception e) {
					Log.e("sceneryDetail", "handle response failed", e);
					Toast.makeText(activity.getApplicationContext(), "加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

	};



    /**
     * Receives the more-functions popup choice through the "funcSelected" extra; share and expose
     * are handled, and other values are ignored.
     */
    class MoreFuncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("funcSelected");
            if(AppContext.MoreFunc_Share.equalsIgnoreCase(type)) {
                // Sharing needs a picture, so it happens only after a picture row has been drawn
                // and firstPicId is set.
                if(!StringUtil.isNullOrEmpty(firstPicId)) {
                    getAppIDForThirdApp();
                    QQQUtil.deleteAllTempFile();
                    Log.d("shareTopicId", firstPicId);
                    HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                    Map<String, String> params = new HashMap<String, String>();
                    // The current time in the name gives each share its own temp file, after
                    // deleteAllTempFile has cleared the earlier ones.
                    String imgPath = QQQApplication.ImageRootPath + "/qqqtemp" + System.currentTimeMillis() +".jpg";
                    params.put("filePath", imgPath);
                    String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId ;
                    conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {

                        @Override
                        public void execute(String response) {
                        }

                    });
                    // ShareView is created as soon as the download request is issued, not from its
                    // callback, and gets the same imgPath, the scenery id and note as its text.
                    new ShareView(getApplicationContext(), root, SceneryReplyActivity.this, AppContext.Type_Scenery, sceneryId, "氢气球  - 风光", note, imgPath);
                }
            }else if(AppContext.MoreFunc_Expose.equalsIgnoreCase(type)) {
                // Opens ExposeActivity for this scenery record, with an empty subDetailId because
                // the whole post is meant.
                Intent ii = new Intent(SceneryReplyActivity.this, ExposeActivity.class);
                ii.putExtra("type", AppContext.Type_Scenery);
                ii.putExtra("recordId", "" + sceneryId);
                ii.putExtra("subDetailId", "");
                startActivity(ii);
            }
        }

    }


    /**
     * When a good is allowed, posts giveSceneryGood with reload=Yes, and MyHandler rebuilds the
     * list from the answer; when it is not allowed, one's own post gets no response and any other
     * shows a toast.
     */
    View.OnClickListener assessClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Map<String, String> params = new HashMap<String, String>();
			if(assessAble){
				String url = AppContext.URL_Host + "giveSceneryGood";
				params.put("sceneryId", sceneryId);
				params.put("reload", AppContext.Yes);
				// Set before the request so that MyHandler scrolls to the last row when the answer
				// arrives.
				reload = true;
		    	HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(SceneryReplyActivity.this, "refreshNum"));
			}
			else{
				if(AppContext.Yes.equalsIgnoreCase(myScenery)) {//self
				}
				else {
					Toast.makeText(getApplicationContext(), "您已经踩过了...", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * One listener shared by the header views, the reply and city sections, and the author row in
	 * the list, dispatched by view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			
			case R.id.reply:
				// Replies are typed in a dialog; the positive button posts replyScenery with
				// reload=Yes, and the answer rebuilds the list through MyHandler.
				final CustomInputDialog dialog = new CustomInputDialog(SceneryReplyActivity.this, R.layout.popup_reply);
				final EditText editText = (EditText)dialog.getEditText();
				dialog.setOnPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
				    	String url = AppContext.URL_Host + "replyScenery";
				    	Map<String, String> params = new HashMap<String, String>();
				    	params.put("sceneryId", sceneryId);
				    	params.put("content", editText.getText().toString());
						params.put("reload", AppContext.Yes);
						reload = true;
				    	HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
						conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(SceneryReplyActivity.this, "reload"));

					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				// Shows the soft keyboard 100 ms after show(); the task cancels its own Timer, so
				// the timer thread ends after this single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
				   public void run ()
				   {
				         InputMethodManager inputManager =
				         (InputMethodManager)editText.getContext().
				             getSystemService(Context.INPUT_METHOD_SERVICE);
				         inputManager.showSoftInput(editText, 0);
				         timer.cancel();
				   }
				}, 100);
				break;
			case R.id.showRes:
				// Opens CityInfoActivity with the cityName from the header data, which stays null
				// until the first load succeeds.
				Intent i = new Intent(getApplicationContext(), CityInfoActivity.class);
				i.putExtra("cityName", cityName);
				startActivity(i);
				break;
			case R.id.h_func:
                // The popup's choice comes back as a PopupMoreFuncView.actionStr broadcast, which
                // only the registered MoreFuncReceiver handles.
                new PopupMoreFuncView(SceneryReplyActivity.this, root);
				break;
			case R.id.people_imgs:
				// Compares the signed-in user id in appParam with authorId, so tapping one's own
				// author row does not open a profile.
				if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId).equalsIgnoreCase(authorId)) {
					Intent ii = new Intent(getApplicationContext(), ShowUserInfoActivity.class);
					ii.putExtra("showUserId", authorId);
					startActivity(ii);
				}
				break;
			default:
				break;
			}
		}

	};

}
