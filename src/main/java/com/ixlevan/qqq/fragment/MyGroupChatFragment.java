package com.ixlevan.qqq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.GroupChatActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the group chats the user has joined and polls them every 5 seconds. A row's red point is
 * shown when the server's maxId for that group is higher than the locally stored one.
 */
public class MyGroupChatFragment extends QQQBaseFragment {

    ListView dlist;
    GroupChatAdapter adapter;
    LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
    List<JSONObject> groupMaxIds;

    Handler chatHandler = new Handler();
    /**
     * Each run posts one request and reschedules itself 5000 ms later, until onPause removes it.
     */
    Runnable chatRunnable = new Runnable() {
        @Override
        public void run() {
            String url = AppContext.URL_Host + "getMyGroupChat";
            Map<String, String> params = new HashMap<String, String>();
            // ctx comes from the base fragment.
            HttpConnectionUtil conn = new HttpConnectionUtil(ctx);
            conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(MyGroupChatFragment.this));
            chatHandler.postDelayed(this, 5000);
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(this.getActivity(), R.layout.fragment_message, null);
        initView(view);
        Log.d("MyGroupChatFragment", "onCreateView done");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts on every resume, after 5 ms, and onPause cancels it.
        chatHandler.postDelayed(chatRunnable, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyGroupChatFragment_onPause", "Stop polling service...");
        chatHandler.removeCallbacks(chatRunnable);
    }

    private void initView(View v) {
        dlist = v.findViewById(R.id.trvl_list);
        // The adapter is created once and attached while empty. Responses refill ALL_DATA and
        // notify it.
        adapter = new GroupChatAdapter(ctx);
        dlist.setAdapter(adapter);
    }

    //////////////////////////////////// Handler Section /////////////////////////////////////////////////////
    static class MyFrgHandler extends Handler {
        WeakReference<MyGroupChatFragment> mActivityReference;

        MyFrgHandler(MyGroupChatFragment activity) {
            mActivityReference = new WeakReference<MyGroupChatFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyGroupChatFragment frag = mActivityReference.get();
            if (frag != null) {
                try {
                    String response = (String) msg.obj;

                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("groupMsgHandler", "handler ");
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        if (list.body1List != null && list.body1List.length() > 0) {
                            // The list is cleared and refilled so it mirrors the latest response.
                            // An empty or failed response leaves the previous rows.
                            frag.ALL_DATA.clear();
                            for (int i = 0; i < list.body1List.length(); i++) {
                                frag.ALL_DATA.add(list.body1List.getJSONObject(i));
                            }

                            // This must run before notifyDataSetChanged, because getView loops
                            // over groupMaxIds to decide the red point.
                            frag.updateJoinedGroup(list.body1List);
                            frag.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reconciles the stored group list with the server's list. A group is identified by groupId
     * plus type joined as one string, e.g. "12" + "T" gives "12T", compared case-insensitively.
     */
    private void updateJoinedGroup(JSONArray latestGroup) {
        try {
            Log.d("updateJoinedGroup", "" + latestGroup.length());
            // Requires the hosting activity to be a LocationNetWorkActivity. Otherwise the cast
            // throws, and the catch skips the whole reconciliation.
            groupMaxIds = ((LocationNetWorkActivity) getActivity()).getGroupChatInfo("", "");
            if (groupMaxIds != null && groupMaxIds.size() > 0) {
                Iterator<JSONObject> groupIterator = groupMaxIds.iterator();
                while (groupIterator.hasNext()) {
                    JSONObject jo = groupIterator.next();
                    String oldGroup = JSONUtil.getStringValue(jo, "group");
                    String oldType = JSONUtil.getStringValue(jo, "type");

                    boolean notIn = true;
                    int i = 0;
                    while (i < latestGroup.length()) {
                        JSONObject lg = latestGroup.getJSONObject(i);
                        String newGT = JSONUtil.getStringValue(lg, "groupId") + JSONUtil.getStringValue(lg, "type");
                        if ((oldGroup + oldType).equalsIgnoreCase(newGT)) {
                            notIn = false;
                            break;
                        }
                        i++;
                    }
                    // Groups the user no longer belongs to are deleted through the activity and
                    // dropped from the list.
                    if (notIn) {
                        ((LocationNetWorkActivity) getActivity()).deleteGroupChat(oldGroup, oldType);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while looping.
                        groupIterator.remove();
                    }
                }
            }

            for (int i = 0; i < latestGroup.length(); i++) {
                JSONObject nj = latestGroup.getJSONObject(i);
                String newGroup = JSONUtil.getStringValue(nj, "groupId");
                String newType = JSONUtil.getStringValue(nj, "type");

                boolean notIn = true;
                if (groupMaxIds == null) {
                    // A null result becomes an empty list, so newly joined groups can still be
                    // recorded.
                    groupMaxIds = new ArrayList<>();
                }
                if (groupMaxIds.size() > 0) {
                    for (JSONObject jo : groupMaxIds) {
                        String dbGT = JSONUtil.getStringValue(jo, "group") + JSONUtil.getStringValue(jo, "type");
                        if ((newGroup + newType).equalsIgnoreCase(dbGT)) {
                            notIn = false;
                            break;
                        }
                    }
                }

                if (notIn) {
                    JSONObject newJO = new JSONObject();
                    newJO.put("group", newGroup);
                    newJO.put("type", newType);
                    // New groups start at maxId "0", so any server maxId above 0 lights the red
                    // point.
                    newJO.put("maxId", "0");
                    groupMaxIds.add(newJO);
                }
            }

        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

    }

    //////////////////////////////////// Data Adapter, ViewHolder Section //////////////////////////////////////////

    class ViewHolder {
        private ImageView red;
        private RelativeLayout item;
        private ImageView logo;
        private TextView leader;
        private TextView name;
        private TextView nums;
    }

    class GroupChatAdapter extends BaseAdapter {
        Context context;
        private LayoutInflater mInflater;

        public GroupChatAdapter(Context c) {
            this.mInflater = LayoutInflater.from(c);
            context = c;
        }

        @Override
        public int getCount() {
            return ALL_DATA == null ? 0 : ALL_DATA.size();
        }

        @Override
        public Object getItem(int position) {
            JSONObject object = null;
            if (position >= 0) {
                try {
                    object = ALL_DATA == null ? null : ALL_DATA.get(position);
                } catch (Exception ex1) {
                }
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
                final JSONObject item = ALL_DATA.get(position);

                ViewHolder holder;
                // general ListView optimization code
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.groupchat_item, null);
                    holder = new ViewHolder();
                    holder.item = convertView.findViewById(R.id.grp_item);
                    holder.logo = convertView.findViewById(R.id.grp_img);
                    holder.leader = convertView.findViewById(R.id.leaderflag);
                    holder.name = convertView.findViewById(R.id.grp_name);
                    holder.red = convertView.findViewById(R.id.grp_redpoint);
                    holder.nums = convertView.findViewById(R.id.num);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final String groupId = JSONUtil.getStringValue(item, "groupId");
                final String type = JSONUtil.getStringValue(item, "type");
                final String gname = JSONUtil.getStringValue(item, "groupName");

                String logoId = JSONUtil.getStringValue(item, "userLogoId");
                int latestMaxId = JSONUtil.getIntValue(item, "maxId");

                if (StringUtil.isNotEmpty(logoId) && !"0".equalsIgnoreCase(logoId)) {
                    String url1 = AppContext.URL_Host + "loadpic?picId=" + logoId;
                    ImageLoader.getInstance().displayImage(url1, holder.logo, QQQApplication.getInstance().optionForUser);
                } else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.group_travel, holder.logo, QQQApplication.getInstance().optionForUser);
                }

                if (AppContext.Type_Travel.equalsIgnoreCase(type)) {
                    holder.leader.setText("队长");
                } else if (AppContext.AcctType_Organize.equalsIgnoreCase(type)) {
                    holder.leader.setText("组织");
                }

                holder.name.setText(gname);
                // The red point is reset on every bind because row views are recycled.
                holder.red.setVisibility(View.INVISIBLE);
                holder.nums.setText(JSONUtil.getStringValue(item, "teamSize") + "人");
                for (JSONObject gt : groupMaxIds) {
                    if ((groupId + type).equalsIgnoreCase(JSONUtil.getStringValue(gt, "group") + JSONUtil.getStringValue(gt, "type"))) {
                        // It is shown only when stored < latest. For example, stored 40 and server
                        // 42 show it, while 42 and 42 do not.
                        if (JSONUtil.getIntValue(gt, "maxId") < latestMaxId) {
                            holder.red.setVisibility(View.VISIBLE);
                        }
                    }
                }

                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i1 = new Intent(MyGroupChatFragment.this.getActivity().getApplicationContext(), GroupChatActivity.class);
                        i1.putExtra("type", type);
                        i1.putExtra("groupId", groupId);
                        // The name passed to the chat screen is capped at 15 characters. A
                        // 20-character name passes only its first 15.
                        i1.putExtra("groupName", gname.length() > 15 ? gname.substring(0, 15) : gname);
                        MyGroupChatFragment.this.startActivity(i1);

                    }
                });


                return convertView;
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            return null;
        }

    }
}
