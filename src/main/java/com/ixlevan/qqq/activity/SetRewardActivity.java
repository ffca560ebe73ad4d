/*
 * Edits a free-text reward description and returns it to the calling activity. initAllFields
 * prefills the text from the caller's extra and wires the cancel and confirm buttons; confirm
 * trims the text, limits it to 200 chars and sends it back with RESULT_OK. onWindowFocusChanged
 * opens the keyboard on the text field when the window gains focus.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SetRewardActivity extends QQQActivity  {
	RelativeLayout func;
	ImageView funcImg1;
	TextView title;
	RelativeLayout root;
	//main
	EditText rewardTxt;
	TextView okTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setreward);
		currentActivity=SetRewardActivity.class;
		initAllFields();
	}
	
	private void initAllFields(){
		func=(RelativeLayout) findViewById(R.id.h_func1);
		funcImg1=(ImageView) findViewById(R.id.h_func1_img);
		funcImg1.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel));

		title=(TextView) findViewById(R.id.h_txt);
		okTxt=(TextView) findViewById(R.id.confirm_btn);
		rewardTxt=(EditText) findViewById(R.id.reward_val);
		
		title.setText("酬劳方式");
		// Read under the key rewardTxt, while confirm returns the text under the key reward, so
		// callers use a different key in each direction.
		String reward=getIntent().getStringExtra("rewardTxt");
		if (StringUtil.isNotEmpty(reward)){
			rewardTxt.setText(reward);
		}
		
		func.setOnClickListener(onClick);
		okTxt.setOnClickListener(onClick);
	}
	View.OnClickListener onClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//-----------------------------------------------
			//title bar 
			//-----------------------------------------------
			case R.id.h_func1:
				// Closes without setResult, so the caller receives RESULT_CANCELED and keeps its
				// old value.
				finish();
				break;
			case R.id.confirm_btn:
			{
				String reward=StringUtil.trim(rewardTxt.getText().toString());
				String reward64="";
				// Empty text is still returned as an empty string with RESULT_OK; text of 250
				// chars is cut to its first 200.
				if (StringUtil.isNotEmpty(reward) && reward.length()>200)
					reward64=reward.substring(0, 200);
				else
					reward64=reward;
				Intent intent=new Intent();   
				intent.putExtra("reward", reward64);
				setResult(RESULT_OK, intent); 
				finish();
				break;
			}
			default:
				break;
			}
		}
	};
	
	
	// Show the soft keyboard after a short delay, and move the cursor to the end of the text
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
           super.onWindowFocusChanged( hasFocus);
           if (hasFocus) {


                // Each focus gain schedules a single 100 ms task on a new Timer, which cancels
                // itself after showing the keyboard.
                final Timer timer = new Timer();
                timer.schedule( new TimerTask() {
                     public void run() {
                           InputMethodManager inputManager =
                                 (InputMethodManager) rewardTxt
                                         .getContext().getSystemService(Context. INPUT_METHOD_SERVICE);
                          inputManager.showSoftInput(rewardTxt, 0);
                          timer.cancel();
                    }
              }, 100);
                Editable etext = rewardTxt.getText();
                Selection. setSelection(etext, etext.length());
        }
  }

}
