/*
 * Shows one local resource, found by the "id" extra of the starting intent, and lets the viewer
 * act on it according to how they relate to it. onResume posts that id to getWholeLocalRes.
 * MyHandler takes the reply and passes the first body1 object to setLocalresInfo, which fills the
 * state fields and sets the action button. It also hands every body2 object to
 * LocalResItemAdapter, which draws each row by its "type" key. A tap on the button walks the same
 * status checks to publish again, terminate, assess, apply or cancel, and each such request
 * replies to a MyHandler tagged with its own type, which patches the state fields and the button
 * text. A receiver registered between onResume and onStop handles the share and report choices
 * from the more-functions popup.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.brocastreceiver.LoadingReceiver;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Resource state lives in plain string fields that setLocalresInfo, the adapter and the network
 * replies all read and overwrite. Every comparison puts the AppContext constant on the left of
 * equalsIgnoreCase, so a null field just fails the test instead of throwing.
 */
public class LocalResDetailActivity extends QQQActivity {
    RelativeLayout root;
    RelativeLayout prev;
    TextView title;
    RelativeLayout moreFunc;
    ImageView funcimg;
    MoreFuncReceiver receiver;
    /**
     * Receives the HTTP error broadcast and dismisses the loading dialog. It is registered in
     * onCreate and unregistered only in onDestroy, unlike the more-functions receiver, which comes
     * and goes with onResume and onStop.
     */
    LoadingReceiver lc;

    /**
     * Rows backing the list, one JSONObject per body2 item in server order. It is cleared and
     * refilled on each reload whose data changed, and each row's "type" key chooses how the
     * adapter draws it.
     */
    List<JSONObject> ALL_DATA = new ArrayList<>();
    static int shamNum = 0, goodNum = 0;

    ImageLoadingListener animateFirstListener;

    LocalResItemAdapter adapter;

    TextView favoriteTxt;
    ImageView favoriteImg;

    ListView localResList;
    TextView content;
    TextView desc;
    TextView actionTxt;

    /**
     * Read once from the intent extra "id" and sent as localResId, contentId or targetId,
     * depending on the endpoint.
     */
    String localResId;
    /**
     * Owner's user id, set from the body1 object and again whenever the "c" row is drawn. It is
     * compared with the signed-in user id to decide who may open the applicant list or the owner's
     * profile.
     */
    String localResuserId;
    String resType;
    /**
     * "j" for job or volunteer resources and "h" for every other type; it is sent with favorite
     * updates.
     */
    String subType;
    String expired;
    String resStatus;
    String myRes;
    /**
     * The viewer's application as the server reports it: empty when there is none, Yes when the
     * resource was used, or a processing or failed status. The apply and cancel replies overwrite
     * it locally, so the next tap takes the branch that matches the new label.
     */
    String myUsed;
    String assessAble;
    /**
     * Set by the adapter from the myfocus value of the "a" row it last drew. addRemoveFavorite
     * reads it to choose between the "qf" and "af" actions.
     */
    String myFocus;
    /**
     * Description from the "c" row, kept so the share view can use it as the body text.
     */
    String note;

    // first picture, used when sharing
    String firstPicId;

    /**
     * Routes each asynchronous reply by the type tag given at construction: "loadDetail", "apply",
     * "terminate", "deleteApply" or "updateFocus". It holds the activity only through a weak
     * reference, so a reply that arrives after the activity has been collected is dropped. Any
     * parse or JSON error is caught and logged, and the screen is left as it was.
     */
    static class MyHandler extends Handler {
        String type = "";
        WeakReference<LocalResDetailActivity> mActivityReference;

        MyHandler(LocalResDetailActivity activity, String t) {
            mActivityReference = new WeakReference<>(activity);
            type = t;
        }

        @Override
        public void handleMessage(Message msg) {
            LocalResDetailActivity activity = mActivityReference.get();
            if (activity != null) {
                // msg.obj carries the raw response text; the "loadDetail" branch parses it into
                // body lists, while every action branch reads a plain JSON object with a "status"
                // field.
                String response = (String) msg.obj;
                try {
                    if ("loadDetail".equalsIgnoreCase(type)) {
                        // Closed before the status check, so the loading dialog goes away even
                        // when the status is not success or a later step throws.
                        activity.closeProcessingDialog();
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        Log.i("localResDetail", "handler ");
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            // only refresh when the data changed
                            if (!JSONUtil.isArraySame(list.body1List, activity.existedBody1)
                                    || !JSONUtil.isArraySame(list.body2List, activity.existedBody2)) {
                                // These stored copies are what the next reload compares against,
                                // and a reload runs on every onResume. While both arrays stay the
                                // same, the local changes made by the action replies below are not
                                // replaced by server data.
                                activity.existedBody1 = JSONUtil.cloneJSONArray(list.body1List);
                                activity.existedBody2 = JSONUtil.cloneJSONArray(list.body2List);

                                activity.ALL_DATA.clear();
                                // body1 must hold the resource object at index 0, and its fields
                                // decide the description line and the action button.
                                activity.setLocalresInfo(list.body1List.getJSONObject(0));
                                if (list.body2List != null) {
                                    for (int i1 = 0; i1 < list.body2List.length(); i1++) {
                                        activity.ALL_DATA.add(list.body2List.getJSONObject(i1));
                                    }

                                    // The adapter is an inner class, so it is bound to this
                                    // activity and reads and writes its fields (owner id, note,
                                    // firstPicId, myFocus) while drawing rows. It is given
                                    // ALL_DATA itself, not a copy.
                                    activity.adapter = Objects.requireNonNull(activity).new LocalResItemAdapter(
                                            activity.getApplicationContext(), activity.ALL_DATA);
                                    activity.localResList.setAdapter(activity.adapter);
                                    activity.adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if ("apply".equalsIgnoreCase(type)) {
                        JSONObject h = new JSONObject(response);
                        if (AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(h, "status"))) {
                            Toast.makeText(activity, "请求成功，请等待回复", Toast.LENGTH_SHORT).show();
                            // Marking the application as processing sends the next button tap to
                            // cancelApply, which matches the label set here.
                            activity.myUsed = AppContext.Processed_Processing;
                            activity.actionTxt.setText("等待回复");
                        }
                    } else if ("terminate".equalsIgnoreCase(type)) {
                        JSONObject h = new JSONObject(response);
                        if (AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(h, "status"))) {
                            Toast.makeText(activity, "本资源已经终止", Toast.LENGTH_SHORT).show();
                            // Terminate is offered only to the owner, so once expired is Yes the
                            // next tap takes the publish-again branch and opens
                            // PublishLocalresActivity.
                            activity.expired = AppContext.Yes;
                            activity.actionTxt.setText("再次发布");
                        }
                    } else if ("deleteApply".equalsIgnoreCase(type)) {
                        JSONObject h = new JSONObject(response);
                        if (AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(h, "status"))) {
                            Toast.makeText(activity, "已取消申请", Toast.LENGTH_SHORT).show();
                            // An empty value sends the next tap to the apply dialog through the
                            // isNullOrEmpty branch.
                            activity.myUsed = "";
                            activity.actionTxt.setText("申请使用");
                        }
                    } else if ("updateFocus".equalsIgnoreCase(type)) {
                        JSONObject h = new JSONObject(response);
                        if (AppContext.Success.equalsIgnoreCase(JSONUtil.getStringValue(h, "status"))) {
                            // The local copy is flipped to mirror the toggle the request asked
                            // for: a row marked Yes is cleared, and any other value becomes Yes.
                            // Only "a" rows are touched, and redrawing them also refreshes myFocus
                            // for the next request.
                            for (JSONObject d : activity.ALL_DATA) {
                                if ("a".equalsIgnoreCase(JSONUtil.getStringValue(d, "type"))) {
                                    if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(d, "myfocus"))) {
                                        d.put("myfocus", "");
                                        Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "已收藏", Toast.LENGTH_SHORT).show();
                                        d.put("myfocus", AppContext.Yes);
                                    }
                                    activity.adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("", "" + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localres);

        title = (TextView) findViewById(R.id.h_txt);
        // The resource id must arrive as the "id" extra; every request on this screen reuses it.
        localResId = getIntent().getStringExtra("id");

        initView();
        currentActivity = LocalResDetailActivity.class;
        // The loading dialog shows until the first reply; on a network error lc dismisses it.
        processingDialog = createLoadingDialog(this, "加载中...");
        processingDialog.show();
        lc = new LoadingReceiver(processingDialog);
        registerReceiver(lc, new IntentFilter(HttpConnectionUtil.errorAction));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This null check pairs with onStop clearing the field. The receiver is therefore
        // registered once per visible period, and popup broadcasts are handled only while the
        // screen is in front.
        if (receiver == null) {
            IntentFilter f = new IntentFilter();
            f.addAction(PopupMoreFuncView.actionStr);
            receiver = new MoreFuncReceiver();
            registerReceiver(receiver, f);
        }

        // Reloads on every resume, for example when returning from the publish or assessment page.
        // The loading dialog is shown only in onCreate, so later reloads run without it, and the
        // handler ignores a reply whose arrays are unchanged.
        loadinfo(localResId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // lc stays registered from onCreate until destroy, so network errors during later reloads
        // still reach it.
        if (lc != null) {
            unregisterReceiver(lc);
        }
    }

    /**
     * Wires the back button, the more button and the action button to the shared click listener;
     * row views are wired later in getView.
     */
    private void initView() {
        root = (RelativeLayout) findViewById(R.id.lr_root);
        prev = (RelativeLayout) findViewById(R.id.h_previous);
        title = (TextView) findViewById(R.id.h_txt);
        moreFunc = (RelativeLayout) findViewById(R.id.h_func);
        funcimg = (ImageView) findViewById(R.id.funcimg);

        localResList = (ListView) findViewById(R.id.lr_content_list);
        desc = (TextView) findViewById(R.id.desc);
        actionTxt = (TextView) findViewById(R.id.actionTxt);

        title.setText("资源详情");
        funcimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_more));
        prev.setOnClickListener(click);
        moreFunc.setOnClickListener(click);
        actionTxt.setOnClickListener(click);
    }

    private void loadinfo(String localResId) {
        String url = AppContext.URL_Host + "getWholeLocalRes";
        Map<String, String> params = new HashMap<String, String>();
        params.put("localResId", localResId);
        // The reply goes to a new handler tagged "loadDetail", which fills the button state and
        // the list.
        new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params,
                new MyHandler(this, "loadDetail"));
    }

    /**
     * Copies the resource's status fields and sets the description line and the action button. The
     * branches must match the actionTxt case of the click listener, which walks the same
     * conditions to decide what a tap does. For example, an approved resource that is not expired
     * and not the viewer's, with myUsage equal to Processed_Processing, shows "等待回复" with a "取消申请"
     * button, and the listener sends that tap to cancelApply.
     */
    private void setLocalresInfo(JSONObject data) {
        localResuserId = JSONUtil.getStringValue(data, "userId");
        resType = JSONUtil.getStringValue(data, "resType");
        resStatus = JSONUtil.getStringValue(data, "status");
        myRes = JSONUtil.getStringValue(data, "myLocalRes");
        myUsed = JSONUtil.getStringValue(data, "myUsage");
        expired = JSONUtil.getStringValue(data, "expired");
        assessAble = JSONUtil.getStringValue(data, "assessAble");

        if (AppContext.Type_LocRes_job.equalsIgnoreCase(resType)
                || AppContext.Type_LocRes_volunteer.equalsIgnoreCase(resType)) {
            subType = "j";
        } else {
            subType = "h";
        }

        // Only approved or legal resources offer an action; any other status hides the button and
        // shows the review state instead.
        if (AppContext.Processed_Yes.equalsIgnoreCase(resStatus) || AppContext.Processed_Legal.equalsIgnoreCase(resStatus)) {
            if (AppContext.Yes.equalsIgnoreCase(expired)) {
                // to be published again or show nothing
                desc.setText("过期资源");

                // For an expired resource that is not the viewer's, neither the button text nor
                // its background is set here, and the click listener does nothing in that case
                // either.
                if (AppContext.Yes.equalsIgnoreCase(myRes)) {
                    // to be published again
                    actionTxt.setText("再次发布");
                    actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                }
            } else {
                // possible actions: terminate, evaluate, apply for use or cancel the request
                if (AppContext.Yes.equalsIgnoreCase(myRes)) {
                    // to be Terminate
                    actionTxt.setText("取消发布");
                    actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                } else if (AppContext.Yes.equalsIgnoreCase(myUsed)) {
                    if (AppContext.Yes.equalsIgnoreCase(assessAble)) {
                        // to be Evaluate
                        actionTxt.setText("用后评论");
                        actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                    } else {
                        // to be Apply for use
                        actionTxt.setText("再次申请");
                        actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                    }
                } else {
                    if (StringUtil.isNullOrEmpty(myUsed)) {
                        // to be Apply for use
                        actionTxt.setText("申请使用");
                        actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                    } else {
                        // A myUsage value other than empty, Yes, processing or failed leaves the
                        // button as it was, and a tap then does nothing.
                        if (AppContext.Processed_Processing.equalsIgnoreCase(myUsed)) {
                            // to be Cancel Request
                            desc.setText("等待回复");
                            actionTxt.setText("取消申请");
                            actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                        } else if (AppContext.Processed_Fail.equalsIgnoreCase(myUsed)) {
                            // to be Apply for use
                            desc.setText("对方拒绝");
                            actionTxt.setText("再次申请");
                            actionTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_orange_btn));
                        }
                    }
                }
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout.
            actionTxt.setVisibility(View.INVISIBLE);

            // Reads the same "status" value that is already held in resStatus.
            if (AppContext.Processed_Fail.equalsIgnoreCase(JSONUtil.getStringValue(data, "status"))) {
                desc.setText("未通过");
            } else {
                desc.setText("等待审核");
            }
        }
    }

    /**
     * One listener serves the two header buttons, the action button and the owner avatar in the
     * "c" row, dispatching on the view id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_func:
                    new PopupMoreFuncView(LocalResDetailActivity.this, root);
                    break;
                case R.id.h_previous:
                    finish();
                    break;
                case R.id.actionTxt:
                    // Mirrors setLocalresInfo branch for branch; changing one without the other
                    // makes the label and the action disagree.
                    if(AppContext.Processed_Yes.equalsIgnoreCase(resStatus) || AppContext.Processed_Legal.equalsIgnoreCase(resStatus)) {
                        if (AppContext.Yes.equalsIgnoreCase(expired)) {
                            // to be published again or show nothing
                            if (AppContext.Yes.equalsIgnoreCase(myRes)) {
                                // to be published again
                                Intent i = new Intent(getApplicationContext(), PublishLocalresActivity.class);
                                i.putExtra("localResType", resType);
                                i.putExtra("localResId", localResId);
                                startActivity(i);
                            }
                        } else {
                            // possible actions: terminate, evaluate, apply for use or cancel the request
                            if (AppContext.Yes.equalsIgnoreCase(myRes)) {
                                // to be Terminate
                                terminateRes();
                            } else if (AppContext.Yes.equalsIgnoreCase(myUsed)) {
                                if (AppContext.Yes.equalsIgnoreCase(assessAble)) {
                                    // to be Evaluate
                                    Intent i = new Intent(getApplicationContext(), LocalResAssessActivity.class);
                                    i.putExtra("localResId", localResId);
                                    startActivity(i);
                                } else {
                                    // to be Apply for use
                                    openApplyDialog();
                                }
                            } else {
                                if (StringUtil.isNullOrEmpty(myUsed)) {
                                    // to be Apply for use
                                    openApplyDialog();
                                } else {
                                    if (AppContext.Processed_Processing.equalsIgnoreCase(myUsed)) {
                                        // to be Cancel Request
                                        cancelApply();
                                    } else if (AppContext.Processed_Fail.equalsIgnoreCase(myUsed)) {
                                        // to be Apply for use
                                        openApplyDialog();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case R.id.people_imgs:
                    // A viewer who taps the owner's avatar opens the owner's profile, while the
                    // owner tapping their own avatar gets nothing. The user id entry must be
                    // present in appParam, because equalsIgnoreCase is called on the value it
                    // returns.
                    if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId)
                            .equalsIgnoreCase(localResuserId)) {
                        Intent i2 = new Intent(getApplicationContext(), ShowUserInfoActivity.class);
                        i2.putExtra("showUserId", localResuserId);
                        startActivity(i2);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks for confirmation first. Only the positive button posts terminateLocres, and the
     * "terminate" handler turns its reply into the publish-again state.
     */
    private void terminateRes() {
        AlertDialog.Builder conf = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("确定停止发布吗？")
                .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = AppContext.URL_Host + "terminateLocres";
                        Map<String, String> params = new HashMap<>();
                        params.put("localResId", localResId);

                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(LocalResDetailActivity.this, "terminate"));
                    }
                })
                .setNegativeButton("不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        conf.show();
    }

    /**
     * Asks for confirmation, then posts deleteUserApplyList with the local-resource type and this
     * resource as contentId. On success the "deleteApply" handler clears myUsed.
     */
    private void cancelApply() {
        AlertDialog.Builder conf = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("确定取消申请吗？")
                .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = AppContext.URL_Host + "deleteUserApplyList";
                        Map<String, String> params = new HashMap<>();
                        params.put("type", AppContext.Type_LocRes);
                        params.put("contentId", localResId);

                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(LocalResDetailActivity.this, "deleteApply"));
                    }
                })
                .setNegativeButton("不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        conf.show();
    }

    /**
     * Collects a note in an input dialog and posts it with the resource id to applyLocalResUsage.
     * The dialog is dismissed before the request is sent, and the "apply" handler updates the
     * button once the server accepts. It is also reached from the chat button when the owner is
     * not a friend.
     */
    private void openApplyDialog() {
        CustomInputDialog dialog = new CustomInputDialog(this, R.layout.popup_input,
                "想用这个资源", "发送", "取消");
        // dialog and editText are captured by the listeners and the timer task below, so both must
        // stay effectively final locals.
        EditText editText = (EditText) dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = AppContext.URL_Host + "applyLocalResUsage";
                Map<String, String> params = new HashMap<>();
                params.put("localResId", localResId);
                params.put("note", editText.getText().toString());
                HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(LocalResDetailActivity.this, "apply"));
            }
        });
        dialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // open keyboard
        Timer timer = new Timer();
        // Runs once, 100 ms after show(), on the Timer's own thread; cancel() then ends that
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
                timer.cancel();
            }

        }, 100);
    }

    /**
     * Sends the favorite toggle for this resource, "qf" when myFocus is Yes and "af" otherwise,
     * together with the type, subType and target id. Because myFocus comes from the last drawn "a"
     * row, the request matches what that row shows, and the "updateFocus" reply then flips the
     * rows locally.
     */
    private void addRemoveFavorite() {
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", AppContext.Type_LocRes);
        params.put("subType", subType);
        params.put("targetId", localResId);
        String url = AppContext.URL_Host + "updateFocus";
        if (AppContext.Yes.equalsIgnoreCase(myFocus)) {
            params.put("action", "qf");
        } else {
            params.put("action", "af");
        }
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "updateFocus"));
    }

    /**
     * Opens a chat with the given user; it is reached only from the chat button of a "c" row whose
     * isFriend value is Yes.
     */
    private void openFriendChatPage(String showUserId, String showUserName) {
        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        i.putExtra("toUserId", showUserId);
        i.putExtra("toUserName", showUserName);
        startActivity(i);
        overridePendingTransition(R.anim.alphain, R.anim.alphout);
    }

    /**
     * Draws each body2 object as one list row, and the row's "type" key selects the section to
     * show. "c" is the resource details, "p" a picture, "a" the applicant and favorite bar, "fn"
     * the review count, and "fc" one review. Every row uses the same layout, so only the section
     * for the row's type is visible.
     */
    class LocalResItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<JSONObject> jsonList;

        public LocalResItemAdapter(Context c, List<JSONObject> l) {
            this.jsonList = l;
            this.mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return jsonList == null ? 0 : jsonList.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position is swallowed and returns null instead of throwing.
            JSONObject object = null;
            try {
                object = jsonList == null ? null : jsonList.get(position);
            } catch (Exception e) {
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject detail = jsonList.get(position);

                final ViewHolder holder;
                Log.d("data", detail.toString());
                // Rows are inflated once and then reused; the holder caches the view lookups so a
                // recycled view skips findViewById.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.localres_detail_item, null);
                    holder = new ViewHolder();

                    holder.res_info = convertView.findViewById(R.id.res_info);
                    holder.lr_pic = convertView.findViewById(R.id.lr_item_pic);
                    holder.applySection = convertView.findViewById(R.id.applySection);
                    holder.replyNumsSection = convertView.findViewById(R.id.replyNumsSection);
                    holder.reply_section = convertView.findViewById(R.id.reply_section);

                    holder.title = convertView.findViewById(R.id.title);
                    holder.toDate = convertView.findViewById(R.id.endDate);
                    holder.address = convertView.findViewById(R.id.address);
                    holder.require = convertView.findViewById(R.id.require);
                    holder.reward = convertView.findViewById(R.id.reward);
                    holder.people_imgs = convertView.findViewById(R.id.people_imgs);
                    holder.chat = convertView.findViewById(R.id.chat);
                    holder.lr_desc = convertView.findViewById(R.id.desc);

                    holder.applyNums = convertView.findViewById(R.id.applyNums);
                    holder.hscrollView = convertView.findViewById(R.id.logosbar);
                    holder.userLogos = convertView.findViewById(R.id.logos);
                    holder.favorite = convertView.findViewById(R.id.favorite);
                    holder.favoriteimg = convertView.findViewById(R.id.favoriteimg);
                    holder.favoritetxt = convertView.findViewById(R.id.favoritetxt);

                    holder.replyNums = convertView.findViewById(R.id.replyNums);
                    holder.goodrateVal = convertView.findViewById(R.id.goodRate);
                    holder.showAll = convertView.findViewById(R.id.showAll);

                    holder.follow_people_logo = convertView.findViewById(R.id.follow_people_logo);
                    holder.followUserName = convertView.findViewById(R.id.follow_name);
                    holder.replyDate = convertView.findViewById(R.id.res_i_reply_dttm);
                    holder.replyContent = convertView.findViewById(R.id.res_i_reply_content);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Every section is hidden first because a recycled view may still show the
                // sections of the row type it last displayed. Only the section for this row's type
                // is made visible again, and a row of any other type stays blank.
                holder.res_info.setVisibility(View.GONE);
                holder.lr_pic.setVisibility(View.GONE);
                holder.applySection.setVisibility(View.GONE);
                holder.replyNumsSection.setVisibility(View.GONE);
                holder.reply_section.setVisibility(View.GONE);

                String type = JSONUtil.getStringValue(detail, "type");

                if ("c".equalsIgnoreCase(type)) {
                    holder.res_info.setVisibility(View.VISIBLE);
                    // Drawing this row also updates the activity's owner id and note fields, so
                    // they follow whatever the server sent in the "c" row.
                    localResuserId = JSONUtil.getStringValue(detail, "userId");
                    holder.title.setText("【" + JSONUtil.getStringValue(detail, "resType") + "】 "
                            + JSONUtil.getStringValue(detail, "title"));
                    holder.toDate.setText("有效期至  " + DateUtil.showMonthDay(JSONUtil.getStringValue(detail, "endDate")));
                    holder.address.setText(JSONUtil.getStringValue(detail, "adminAreaLevel2") + "  "
                            + JSONUtil.getStringValue(detail, "detailAddress"));
                    if (StringUtil.isNullOrEmpty(JSONUtil.getStringValue(detail, "requirement"))) {
                        holder.require.setText("【要求】 无");
                    } else {
                        holder.require.setText("【要求】" + JSONUtil.getStringValue(detail, "requirement"));
                    }
                    String resType = JSONUtil.getStringValue(detail, "resType");
                    // The reward line appears only for job and volunteer resources, the same types
                    // that give subType "j".
                    if (AppContext.Type_LocRes_job.equalsIgnoreCase(resType)
                            || AppContext.Type_LocRes_volunteer.equalsIgnoreCase(resType)) {
                        holder.reward.setVisibility(View.VISIBLE);
                        if (StringUtil.isNotEmpty(JSONUtil.getStringValue(detail, "reward"))) {
                            holder.reward.setText("【酬劳】 " + JSONUtil.getStringValue(detail, "reward"));
                        } else {
                            holder.reward.setText("【酬劳】 无");
                        }
                    } else {
                        holder.reward.setVisibility(View.GONE);
                    }
                    holder.lr_desc.setText(JSONUtil.getStringValue(detail, "note"));
                    note = JSONUtil.getStringValue(detail, "note");
                    // Non-owners get a chat button: a friend opens the chat page, and anyone else
                    // is sent to the apply dialog instead.
                    if (!AppContext.Yes.equalsIgnoreCase(myRes)) {
                        holder.chat.setVisibility(View.VISIBLE);
                        holder.chat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(detail, "isFriend"))) {

                                    openFriendChatPage(JSONUtil.getStringValue(detail, "userId"),
                                            JSONUtil.getStringValue(detail, "userName"));
                                } else {
                                    openApplyDialog();
                                }
                            }
                        });
                    }

                    QQQUtil.setUserInfo(getApplicationContext(), holder.people_imgs, detail);
                    // The avatar uses the activity's shared listener, whose people_imgs case opens
                    // the owner's profile.
                    holder.people_imgs.setOnClickListener(click);
                } else if ("p".equalsIgnoreCase(type)) {
                    holder.lr_pic.setVisibility(View.VISIBLE);
                    final String picId = JSONUtil.getStringValue(detail, "picId");
                    // Only the first picture drawn while the field is still empty is kept, and
                    // that one becomes the shared image.
                    if(StringUtil.isNullOrEmpty(firstPicId)) {
                        firstPicId = picId;
                    }
                    // For example, picId 42 loads URL_Host + "loadpic?picId=42", and tapping the
                    // picture opens the same id full screen.
                    String url = AppContext.URL_Host + "loadpic?picId=" + picId;
                    ImageLoader.getInstance().displayImage(url, holder.lr_pic, QQQApplication.getInstance().options,
                            animateFirstListener);

                    holder.lr_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), FullPicActivity.class);
                            i.putExtra("imgId", picId);
                            startActivity(i);
                        }
                    });
                } else if ("a".equalsIgnoreCase(type)) {
                    // The activity keeps the views and myfocus value of the "a" row drawn last,
                    // and addRemoveFavorite relies on that value.
                    favoriteTxt = holder.favoritetxt;
                    favoriteImg = holder.favoriteimg;

                    holder.applySection.setVisibility(View.VISIBLE);
                    holder.applyNums.setText(JSONUtil.getIntValue(detail, "nums") + "人申请");
                    myFocus = JSONUtil.getStringValue(detail, "myfocus");
                    if (AppContext.Yes.equalsIgnoreCase(myFocus)) {
                        holder.favoriteimg.setImageDrawable(getResources().getDrawable(R.drawable.favorite4));
                        holder.favoritetxt.setText("已收藏");
                    } else {
                        holder.favoriteimg.setImageDrawable(getResources().getDrawable(R.drawable.favorite3));
                        holder.favoritetxt.setText("收藏");
                    }
                    holder.favorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addRemoveFavorite();
                        }
                    });

                    // Cleared first because this row may be a recycled view that already holds
                    // avatars.
                    holder.userLogos.removeAllViews();
                    String logos = JSONUtil.getStringValue(detail, "userLogos");
                    String ids = JSONUtil.getStringValue(detail, "userIds");
                    String accts = JSONUtil.getStringValue(detail, "acctTypes");

                    // userLogos, userIds and acctTypes are parallel comma-separated lists: avatar
                    // i uses the i-th entry of each, so all three must have the same count. With
                    // no ids, no avatars are added and no click handler is set.
                    if (ids.length() > 0) {
                        String[] userLogos = logos.split(",");
                        String[] userIds = ids.split(",");
                        String[] acctTypes = accts.split(",");

                        if (userLogos != null && userLogos.length > 0) {
                            View tu;
                            for (int i = 0; i < userLogos.length; i++) {
                                tu = mInflater.inflate(R.layout.userinfo_item_logo_only, parent, false);
                                TextView acctType = tu.findViewById(R.id.people_acctType);
                                TextView uid = tu.findViewById(R.id.people_id);
                                acctType.setText(acctTypes[i]);
                                uid.setText(userIds[i]);
                                CircleImageView tuserLogo = tu.findViewById(R.id.people_logo);
                                // A logo id is fetched from the server only when it is numeric and
                                // not "0". For example "15" loads loadpic?picId=15, while "0" or a
                                // non-numeric value falls back to the bundled default avatar.
                                if (StringUtil.isNumericString(userLogos[i]) && !"0".equalsIgnoreCase(userLogos[i])) {
                                    String url = AppContext.URL_Host + "loadpic?picId=" + userLogos[i];
                                    ImageLoader.getInstance().displayImage(url, tuserLogo,
                                            QQQApplication.getInstance().optionForUser);
                                } else {
                                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo,
                                            tuserLogo, QQQApplication.getInstance().optionForUser);
                                }
                                holder.userLogos.addView(tu);
                            }
                        }
                        // Only the owner can open this resource's applicant list; taps from other
                        // viewers do nothing.
                        holder.userLogos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (QQQApplication.getInstance().appParam.get(AppContext.Config_UserId)
                                        .equalsIgnoreCase(localResuserId)) {
                                    Intent i = new Intent(getApplicationContext(), UserApplyListActivity.class);
                                    i.putExtra("type", AppContext.Type_LocRes);
                                    i.putExtra("targetId", localResId);
                                    startActivity(i);
                                }
                            }
                        });
                    }
                } else if ("fn".equalsIgnoreCase(type)) {
                    holder.replyNumsSection.setVisibility(View.VISIBLE);
                    holder.replyNums.setText("用户评论(" + JSONUtil.getIntValue(detail, "nums") + ")");
                    if (StringUtil.isNotEmpty(JSONUtil.getStringValue(detail, "goodRate"))) {
                        holder.goodrateVal.setText("好评率" + JSONUtil.getStringValue(detail, "goodRate"));
                    }
                    // The show-all link appears only above ten reviews: nums 11 shows it, and nums
                    // 10 hides it.
                    if (JSONUtil.getIntValue(detail, "nums") > 10) {
                        holder.showAll.setVisibility(View.VISIBLE);
                    } else {
                        holder.showAll.setVisibility(View.GONE);
                    }
                } else if ("fc".equalsIgnoreCase(type)) {
                    holder.reply_section.setVisibility(View.VISIBLE);

                    final String userId = JSONUtil.getStringValue(detail, "userId");
                    final String acctType = JSONUtil.getStringValue(detail, "acctType");
                    String upid = JSONUtil.getStringValue(detail, "userLogoId");
                    // Same logo rule as the applicant avatars: a numeric id other than "0" loads
                    // from the server, and anything else uses the default drawable.
                    if (StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
                        String url = AppContext.URL_Host + "loadpic?picId=" + upid;
                        ImageLoader.getInstance().displayImage(url, holder.follow_people_logo,
                                QQQApplication.getInstance().optionForUser);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo,
                                holder.follow_people_logo, QQQApplication.getInstance().optionForUser);
                    }
                    holder.followUserName.setText(JSONUtil.getStringValue(detail, "userName"));
                    holder.replyContent.setText(JSONUtil.getStringValue(detail, "content"));
                    holder.replyDate.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(detail, "date")));
                    holder.follow_people_logo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a reviewer's avatar opens a person page or an organisation
                            // page, chosen by acctType. Tapping the viewer's own avatar does
                            // nothing.
                            if (!QQQApplication.getInstance().appParam.get(AppContext.Config_UserId)
                                    .equalsIgnoreCase(userId)) {
                                if (AppContext.AcctType_Person.equalsIgnoreCase(acctType)) {
                                    Intent i = new Intent(getApplicationContext(), ShowUserInfoActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("showUserId", userId);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(getApplicationContext(), ShowOrgInfoActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("showUserId", userId);
                                    startActivity(i);
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Caches one row's views. A single holder covers all five section types, because every row
     * shares the same layout.
     */
    class ViewHolder {
        public RelativeLayout res_info;
        public ImageView lr_pic;
        public RelativeLayout reply_section;
        public CircleImageView follow_people_logo;
        public TextView followUserName;
        public TextView replyDate;
        public TextView replyContent;

        public RelativeLayout applySection;
        public RelativeLayout replyNumsSection;
        public TextView title;
        public TextView address;
        public TextView toDate;
        public TextView require;
        public TextView reward;
        public TextView applyNums;
        public HorizontalScrollView hscrollView;
        public LinearLayout userLogos;
        public LinearLayout favorite;

        public TextView resType;
        public RelativeLayout people_imgs;
        public RelativeLayout chat;
        public TextView lr_desc;
        public ImageView favoriteimg;
        public TextView favoritetxt;
        public TextView goodrateVal;
        public TextView replyNums;
        public TextView showAll;

    }

    /**
     * Handles the choice the more-functions popup broadcasts in its "funcSelected" extra; it is
     * registered only between onResume and onStop.
     */
    class MoreFuncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("funcSelected");

            if (AppContext.MoreFunc_Share.equalsIgnoreCase(type)) {
                // Sharing needs a picture: until a "p" row has been drawn, the share choice does
                // nothing.
                if(!StringUtil.isNullOrEmpty(firstPicId)) {
                    getAppIDForThirdApp();
                    // Earlier temp files are cleared, and the first picture is downloaded to a new
                    // file whose name carries the current time in milliseconds, so each share gets
                    // a fresh name.
                    QQQUtil.deleteAllTempFile();
                    HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                    Map<String, String> params = new HashMap<>();

                    String imgPath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    params.put("filePath", imgPath);
                    String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId;
                    conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
                        @Override
                        public void execute(String response) {
                        }
                    });

                    // The share view gets the resource type and id, a fixed title, the note from
                    // the "c" row as the body, and the temp image path.
                    new ShareView(getApplicationContext(), root, LocalResDetailActivity.this,
                            AppContext.Type_LocRes, localResId, "氢气球  - 资源", note, imgPath);
                }
            } else if (AppContext.MoreFunc_Expose.equalsIgnoreCase(type)) {
                // The report goes to ExposeActivity with this resource as recordId and an empty
                // subDetailId.
                Intent ii = new Intent(LocalResDetailActivity.this, ExposeActivity.class);
                ii.putExtra("type", AppContext.Type_LocRes);
                ii.putExtra("recordId", localResId);
                ii.putExtra("subDetailId", "");
                startActivity(ii);
            }
        }
    }
}
