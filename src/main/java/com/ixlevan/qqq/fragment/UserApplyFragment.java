/*
 * Lists the applications addressed to the logged-in user, fetched from getUserApplyList, and lets
 * a row be swiped away to delete it on the server. Each onResume reloads the whole list: loadData
 * clears ALL_DATA, and MyFrgHandler appends the reply and attaches a new UserApplyAdapter. A
 * broadcast receiver for UserApplyAdapter.ActionStr sets the "status" of the matching row in
 * place; it is registered in onCreateView or onResume and unregistered in onStop. ALL_DATA is
 * shared by the fragment, its handler, the receiver and the adapter.
 */
package com.ixlevan.qqq.fragment;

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

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.UserApplyAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.SlideCutListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserApplyFragment extends QQQBaseFragment implements SlideCutListView.RemoveListener{

    SlideCutListView dlist;
    UserApplyAdapter adapter;
    /**
     * Null while unregistered; onResume and onStop test it so the receiver is not registered twice
     * or unregistered when absent.
     */
    UserApplyReceiver receiver;

    /**
     * Rows in display order; removeItem indexes it with the swiped row's position.
     */
    List<JSONObject> ALL_DATA = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_rm_list, null);
        initView(view);
        IntentFilter f = new IntentFilter();
        f.addAction(UserApplyAdapter.ActionStr);
        receiver = new UserApplyReceiver();
        // The receiver is registered here and unregistered in onStop. After a stop, it is
        // registered again in onResume.
        getActivity().registerReceiver(receiver, f);

        Log.i("UserApplyFragment", "onCreateView done");
        return view;
    }

    @Override
    public void onResume() {
        // On the first resume after onCreateView the receiver already exists, so only a resume
        // after onStop registers a new one.
        if (receiver == null) {
            IntentFilter f = new IntentFilter();
            f.addAction(UserApplyAdapter.ActionStr);
            receiver = new UserApplyReceiver();
            getActivity().registerReceiver(receiver, f);
        }
        // Runs on every resume, so returning to the fragment always fetches the list again.
        loadData();
        super.onResume();
    }

    @Override
    public void onStop() {
        if (receiver != null) {
            // Set to null after unregistering so the next onResume registers a fresh receiver.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    private void initView(View v) {

        dlist = (SlideCutListView) v.findViewById(R.id.list);
        dlist.setRemoveListener(this);
    }

    private void loadData() {

        // Old rows are dropped and the adapter told at once, so the list is empty until the reply
        // arrives.
        ALL_DATA.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        String url = AppContext.URL_Host + "getUserApplyList";
        Map<String, String> params = new HashMap<String, String>();
        params.put("type","");
        // targetUserId is the current user's id read from appParam under AppContext.Config_UserId.
        params.put("targetUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(this));

    }

    @Override
    public void removeItem(SlideCutListView.RemoveDirection direction, int position) {

        Log.d("remove", position + "");

        // The row's "id" is read before the row is removed, since the delete request needs it.
        String applyId = JSONUtil.getStringValue(ALL_DATA.get(position), "id");
        ALL_DATA.remove(position);
        // The row disappears locally, with a new adapter attached, before the server is told.
        adapter = new UserApplyAdapter(getActivity().getApplicationContext(), ALL_DATA);
        dlist.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        String url = AppContext.URL_Host + "deleteUserApply";
        Map<String, String> params = new HashMap<String, String>();
        params.put("applyId",applyId);

        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
        // A plain Handler receives the delete reply, so its outcome is not acted on and the row
        // stays removed locally either way.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new Handler());

    }

    /**
     * Holds the fragment weakly so a late reply is dropped once the fragment is gone.
     */
    static class MyFrgHandler extends Handler {
        WeakReference<UserApplyFragment> mActivityReference;
        MyFrgHandler(UserApplyFragment activity) {
            mActivityReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            UserApplyFragment activity = mActivityReference.get();
            if (activity != null) {
                try {
                    String response = (String)msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);

                    Log.d("hereHandler", "handler ");
                    // Rows are appended with no duplicate check; ALL_DATA was emptied by loadData
                    // just before the request. A failed or empty reply leaves the list empty.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        if (list.body1List != null && list.body1List.length() > 0) {
                            for (int i = 0; i < list.body1List.length(); i++) {
                                activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                            }
                            // A new adapter is attached for each non-empty reply.
                            activity.adapter = new UserApplyAdapter(activity.getActivity(), activity.ALL_DATA);
                            activity.dlist.setAdapter(activity.adapter);
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's ALL_DATA and adapter directly.
     */
    class UserApplyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String applyId = intent.getStringExtra("applyId");
                String type = intent.getStringExtra("type");
                // A missing applyId or type, or an empty list, ends it with no change. Example:
                // applyId "12" with type "1" sets "status" to "1" on the first row whose "id"
                // equals "12" ignoring case, then redraws.
                if (!StringUtil.isNotEmpty(applyId) || !StringUtil.isNotEmpty(type) || ALL_DATA == null || ALL_DATA.size() <= 0) {
                    return;
                }
                for (int i = 0; i < ALL_DATA.size(); i++) {
                    JSONObject d = ALL_DATA.get(i);
                    if(applyId.equalsIgnoreCase(JSONUtil.getStringValue(d, "id"))) {
                        // Changes the JSONObject held in ALL_DATA, which the adapter also reads,
                        // so notifying is enough to show it.
                        d.put("status", type);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

            } catch (Exception ee) {
                // A JSONException from put or any other failure is printed and ignored, leaving
                // the rows as they were.
                ee.printStackTrace();
            }
        }
    }
}
