/*
 * Hosts a two-tab screen whose tabs swap one of two fragments into the heredata container.
 * onCreate shows the plan fragment first. The shared menuClick listener handles the back button
 * and both tab headers: it restyles the two header labels and replaces the fragment. The inherited
 * fields fgManager, fgTransaction and currentFg hold the shared state. initView must run before
 * the first transaction because it is what assigns fgManager.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.fragment.PlaceInteresterFragment;
import com.ixlevan.qqq.fragment.TravelerPlanPassHereFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TravlerPlaceActivity extends QQQActivity {
    String cityName;
    RelativeLayout page, h_OK, h_previous, chooseLeft, chooseRight;
    TextView leftTxt, rightTxt;
    TravelerPlanPassHereFragment fgPassHere;
    PlaceInteresterFragment fgInterestHere;
    Map<String, JSONObject> pos_val = new HashMap<String, JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TravlerPlaceActivity", "onCreate");
        setContentView(R.layout.activity_travler_place);
        // City name read from the launching Intent; it is null if the extra is absent.
        cityName = getIntent().getStringExtra("cityName");
        initView();
        // currentActivity is an inherited field and records this screen's class.
        currentActivity = TravlerPlaceActivity.class;
        // Relies on fgManager being set inside initView just above; swapping these two steps would
        // begin the transaction on an unset manager.
        fgTransaction = fgManager.beginTransaction();
        fgPassHere = new TravelerPlanPassHereFragment();
        fgTransaction.replace(R.id.heredata, fgPassHere);
        // currentFg is what the tab listener checks to ignore taps on the tab already shown.
        currentFg = fgPassHere;
        // commitAllowingStateLoss does not throw if the activity state has already been saved, at
        // the cost of this transaction possibly not being restored.
        fgTransaction.commitAllowingStateLoss();
    }

    private void initView() {
        fgManager = getSupportFragmentManager();
        h_previous = (RelativeLayout) findViewById(R.id.h_previous);
        chooseLeft = (RelativeLayout) findViewById(R.id.choose_left);
        chooseRight = (RelativeLayout) findViewById(R.id.choose_right);
        leftTxt = (TextView) findViewById(R.id.choose_left_txt);
        rightTxt = (TextView) findViewById(R.id.choose_right_txt);
        chooseLeft.setOnClickListener(menuClick);
        chooseRight.setOnClickListener(menuClick);
        leftTxt.setText("计划中");
        rightTxt.setText("感兴趣");
        h_previous.setOnClickListener(menuClick);
    }

    /**
     * One listener serves the back button, the left tab and the right tab, and every tap first
     * hides the soft keyboard.
     */
    View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideInputKeyboard();
            switch (v.getId()) {
                case R.id.h_previous:
                    TravlerPlaceActivity.this.finish();
                    break;
                case R.id.choose_left:
                    // A tap on the tab already active returns early, so the fragment is not
                    // rebuilt and keeps its state.
                    if (currentFg != null && currentFg instanceof TravelerPlanPassHereFragment) {
                        return;
                    }
                    // The left tab gets the filled style with white text and the right tab the
                    // outlined style with blue text; the right-tab case mirrors this.
                    leftTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_left_choose));
                    leftTxt.setTextColor(getResources().getColor(R.color.white));
                    rightTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_right_unchoose));
                    rightTxt.setTextColor(getResources().getColor(R.color.head_blue));
                    fgTransaction = fgManager.beginTransaction();
                    // A fresh fragment instance is created on every switch, and replace removes
                    // whichever fragment was in heredata before.
                    fgPassHere = new TravelerPlanPassHereFragment();
                    fgTransaction.replace(R.id.heredata, fgPassHere);
                    currentFg = fgPassHere;
                    fgTransaction.commitAllowingStateLoss();
                    break;
                case R.id.choose_right:
                    if (currentFg != null && currentFg instanceof PlaceInteresterFragment) {
                        return;
                    }
                    leftTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_left_unchoose));
                    leftTxt.setTextColor(getResources().getColor(R.color.head_blue));
                    rightTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_right_choose));
                    rightTxt.setTextColor(getResources().getColor(R.color.white));
                    fgTransaction = fgManager.beginTransaction();
                    // Same transaction pattern as the left tab, using the interest fragment.
                    fgInterestHere = new PlaceInteresterFragment();
                    fgTransaction.replace(R.id.heredata, fgInterestHere);
                    currentFg = fgInterestHere;
                    fgTransaction.commitAllowingStateLoss();
                    break;
            }
        }
    };

}
