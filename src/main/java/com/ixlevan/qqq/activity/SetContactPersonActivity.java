/*
 * Edits a contact name and phone number and returns them to the calling activity. initAllFields
 * prefills both fields from the caller's extras and wires the cancel and confirm buttons; on
 * confirm the trimmed, length-limited values go back with RESULT_OK. onWindowFocusChanged opens
 * the keyboard on the name field whenever the window gains focus.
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
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SetContactPersonActivity extends QQQActivity {
	RelativeLayout fun1;
	ImageView fun1Img;
	TextView title;
	RelativeLayout root;
	//main
	EditText name;
	EditText tel;
	TextView okBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setcontact);
		currentActivity=SetContactPersonActivity.class;
		initAllFields();
	}
	
	private void initAllFields(){
		fun1=(RelativeLayout) findViewById(R.id.h_func1);
		title=(TextView) findViewById(R.id.h_txt);
		fun1Img=(ImageView) findViewById(R.id.h_func1_img);
		okBtn=(TextView) findViewById(R.id.confirm_btn);
		name=(EditText) findViewById(R.id.name_val);
		tel=(EditText) findViewById(R.id.tel_val);
		
		title.setText("联系人");
		fun1Img.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel));
		String contactName=getIntent().getStringExtra("contactName");
		String contactTel=getIntent().getStringExtra("contactTel");
		// The phone number is prefilled only when a name was passed; a number without a name is
		// not shown.
		if (StringUtil.isNotEmpty(contactName)){
			name.setText(contactName);
			if (StringUtil.isNotEmpty(contactTel)){
				tel.setText(contactTel);
			}
		}
		
		fun1.setOnClickListener(onClick);
		okBtn.setOnClickListener(onClick);
	}
	View.OnClickListener onClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//-----------------------------------------------
			//title bar 
			//-----------------------------------------------
			case R.id.h_func1:
				// Closes without calling setResult, so the caller receives RESULT_CANCELED and no
				// extras.
				finish();
				break;
			case R.id.confirm_btn:
			{
				String contactName=StringUtil.trim(name.getText().toString());
				String contactTel=StringUtil.trim(tel.getText().toString());
				// An empty name clears the phone too, so confirming with no name returns two empty
				// strings, which lets the caller remove the contact.
				if (StringUtil.isNullOrEmpty(contactName)){
					contactName="";
					contactTel="";
				}else if (StringUtil.isNullOrEmpty(contactTel)) {
					Toast.makeText(getApplicationContext(), "请输入联系人电话", Toast.LENGTH_SHORT).show();
					return;
				}
				String name64="";
				String tel64="";
				// Each value is cut to its first 12 chars; for example, a 15-digit number keeps
				// only its first 12 digits.
				if (contactName.length()>12)
					name64=contactName.substring(0, 12);
				else
					name64=contactName;
				
				if (contactTel.length()>12)
					tel64=contactTel.substring(0, 12);
				else
					tel64=contactTel;
				Intent intent=new Intent();   
				intent.putExtra("contactName", name64);
				intent.putExtra("contactTel", tel64);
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


                // A new one-shot Timer is created each time focus is gained; cancelling it inside
                // run ends the timer's thread after the single 100 ms task.
                final Timer timer = new Timer();
                timer.schedule( new TimerTask() {
                     public void run() {
                           InputMethodManager inputManager =
                                 (InputMethodManager) name
                                         .getContext().getSystemService(Context. INPUT_METHOD_SERVICE);
                          inputManager.showSoftInput(name, 0);
                          timer.cancel();
                    }
              }, 100);
                // Placing the cursor happens at once, not after the delay, so it is at the end
                // before the keyboard appears.
                Editable etext = name.getText();
                Selection. setSelection(etext, etext.length());
        }
  }      

	
}
