/*
 * Search box that queries the server as the user types and shows matches in a drop-down list. Each
 * change that leaves non-empty text posts the keyword to the searchSceneryOrPlace endpoint, with
 * dataHandler passed in. dataHandler parses the response string, refills the shared dataList and
 * refreshes DataAdapter. Tapping a result sends that item's JSON string to the SearchViewListener.
 * The keyboard search action clears the list and calls the listener's onSearch. The visibility of
 * the result section is switched by taps on the input, the clear button, searches, row taps and
 * successful responses.
 */
package com.ixlevan.qqq.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.listener.SearchViewListener;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 地点搜索框
 *
 */
public class PlaceSearchView extends RelativeLayout implements
        View.OnClickListener {

    private EditText etInput;
    private RelativeLayout ivClear;
    private Context mContext;
    private SearchViewListener mListener;
    private ListView rData;
    private DataAdapter adapter;
    private RelativeLayout resultSection;
    /**
     * Shared by DataAdapter, the response handler and the row and editor callbacks; each writer
     * follows its change with notifyDataSetChanged.
     */
    private List<JSONObject> dataList = new ArrayList<JSONObject>();

    /**
     * 设置监听器
     */
    public void setSearchViewListener(SearchViewListener listener) {
        // May stay null, because every callback that uses it checks for null first.
        mListener = listener;
    }

    public PlaceSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflates into this layout itself, so initViews can find the children with findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_search_place, this);
        initViews();
    }

    private void initViews() {
        etInput = (EditText) findViewById(R.id.sp_searchtxt);
        ivClear = (RelativeLayout) findViewById(R.id.sp_clear);
        resultSection = (RelativeLayout) findViewById(R.id.sp_search_results);
        rData = (ListView) findViewById(R.id.sp_search_data);
        adapter = new DataAdapter(mContext);
        rData.setAdapter(adapter);
        ivClear.setOnClickListener(this);
        etInput.setOnClickListener(this);
        etInput.addTextChangedListener(new TextChangedListener());
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Any editor action clears the results; only IME_ACTION_SEARCH goes on to hide the
                // section and search, and returning true consumes every action.
                dataList.clear();
                adapter.notifyDataSetChanged();
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resultSection.setVisibility(View.GONE);
                    notifyStartSearching(etInput.getText().toString());
                }
                return true;
            }
        });
        // Runs once on the timer thread about 100 ms after construction to show the keyboard, then
        // cancels the timer so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etInput, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * 通知监听者 进行搜索操作
     */
    private void notifyStartSearching(String text) {
        if (mListener != null) {
            mListener.onSearch(etInput.getText().toString());
        }
        // Toggles the soft keyboard with the HIDE_NOT_ALWAYS flag once the search has been handed
        // to the listener.
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text also fires onTextChanged with empty text, which hides the section a
        // second time and sends no request.
        switch (v.getId()) {
            case R.id.sp_searchtxt:
                resultSection.setVisibility(View.VISIBLE);
                break;
            case R.id.sp_clear:
                etInput.setText("");
                resultSection.setVisibility(View.GONE);
                break;
        }
    }

    // 搜索列表
    class ViewHolder {
        public RelativeLayout item;
        public TextView placename, country;
    }

    /**
     * Reads dataList directly, so each change to that list must be followed by
     * notifyDataSetChanged.
     */
    class DataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DataAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        public Object getItem(int position) {
            return dataList == null ? null : dataList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            final JSONObject obj = dataList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_search_place,
                        parent, false);
                holder.item = (RelativeLayout) convertView.findViewById(R.id.row);
                holder.placename = (TextView) convertView
                        .findViewById(R.id.placename);
                holder.country = (TextView) convertView
                        .findViewById(R.id.country);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The title falls back from showName to sceneryName to englishName. If all three are
            // empty, it uses the third element of parseAddress's result, when that result has more
            // than two.
            String cityName = JSONUtil.getStringValue(obj, "cityName");
            String[] addrs = StringUtil.parseAddress(cityName);
            if (StringUtil.isNotEmpty(JSONUtil.getStringValue(obj, "showName"))) {
                holder.placename.setText(JSONUtil.getStringValue(obj,
                        "showName"));
            } else if (StringUtil.isNotEmpty(JSONUtil.getStringValue(obj, "sceneryName"))) {
                holder.placename.setText(JSONUtil.getStringValue(obj,
                        "sceneryName"));
            } else if (StringUtil.isNotEmpty(JSONUtil.getStringValue(obj, "englishName"))) {
                holder.placename.setText(JSONUtil.getStringValue(obj,
                        "englishName"));
            } else if (addrs != null && addrs.length > 2) {
                holder.placename.setText(addrs[2]);
            }
            // Cuts the shown title off cityName. For example, with cityName "XYZ" and title "Z",
            // pos is 2 and the country line is built from "XY". A pos of 0 or -1 leaves cityName
            // whole.
            int pos = cityName.indexOf(holder.placename.getText().toString());
            if (pos > 0) {
                cityName = cityName.substring(0, pos);
            }
            holder.country.setText(showCountry(cityName));
            // Captures this row's JSON as a string now, so the click sends this row's data even
            // after dataList is cleared.
            final String dataStr = obj.toString();
            holder.item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Emptying the text first fires onTextChanged with empty text; the list is
                    // then cleared and the listener gets the chosen item.
                    etInput.setText("");
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onClickItem(dataStr);
                    }
                    resultSection.setVisibility(View.GONE);
                }
            });
            return convertView;
        }

        /**
         * Splits the address on AppContext.Addr_Separator, which split treats as a regular
         * expression. When the first part is 中国 and there are three parts, it returns the second
         * and third joined by the separator, or just the second if the two match. With two parts
         * it returns the second. In every other case it returns the first part. Examples: [中国, P,
         * C] gives P+separator+C, [中国, P, P] gives P, and [X, Y] gives X. Null or empty input
         * gives "".
         */
        private String showCountry(String fullAddress) {
            String result = "";
            if (StringUtil.isNullOrEmpty(fullAddress)) {
                result = "";
            } else {
                String[] adds = fullAddress.trim().split(
                        AppContext.Addr_Separator);
                if (adds != null && adds.length >= 1) {
                    if ("中国".equalsIgnoreCase(adds[0])) {
                        if (adds.length == 3) {
                            return adds[1].equalsIgnoreCase(adds[2]) ? adds[1]
                                    : adds[1] + AppContext.Addr_Separator
                                    + adds[2];
                        } else if (adds.length == 2) {
                            return adds[1];
                        }
                    }
                    result = adds[0];
                } else {
                    result = "";
                }
            }
            return result;
        }
    }

    private class TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each keystroke that leaves non-empty text sends its own request; each response that
            // arrives replaces the whole list.
            if (!"".equals(s.toString())) {
                String url = AppContext.URL_Host + "searchSceneryOrPlace";
                Map<String, String> params = new HashMap<String, String>();
                params.put("keyword", s.toString());
                HttpConnectionUtil conn = new HttpConnectionUtil(mContext);
                conn.asyncConnect(url, HttpConnectionUtil.POST, params,
                        dataHandler);
            } else {
                resultSection.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds this
     * view, and msg.obj is read as the response string.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String response = (String) msg.obj;
                // 数据处理
                RespData list = HttpConnectionUtil.parseDataStr(response);
                // Cleared before the status check, so a non-success status empties the results but
                // leaves the section's visibility as it was.
                dataList.clear();
                if (AppContext.Success.equalsIgnoreCase(list.status)) {
                    resultSection.setVisibility(View.VISIBLE);
                    if (list.body1List != null && list.body1List.length() > 0) {
                        for (int i = 0; i < list.body1List.length(); i++) {
                            dataList.add(list.body1List.getJSONObject(i));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing can fail after the list was cleared or partly filled, so the adapter is
                // still notified to match the list.
                adapter.notifyDataSetChanged();
            }
        }
    };
}
