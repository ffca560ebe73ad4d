package com.ixlevan.qqq.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;

public class SwitchView extends LinearLayout implements View.OnClickListener {
	/** handle layout cursor control */
	private static final int HANDLE_LAYOUT_CURSOR = 100;
	private static final int FLAG_MOVE_TRUE = 1;
	private static final int FLAG_MOVE_FALSE = 2;

	private Context context;

	private RelativeLayout sv_container;
	private ImageButton iv_switch_cursor;
	/** Whether is the checked state */
	private boolean isChecked = false;
	private boolean checkedChange = false;
	/** the position of the container */
	private int bg_left;
	private int bg_right;

	/** the position of the cursor */
	private int cursor_left;
	private int cursor_top;
	private int cursor_right;
	private int cursor_bottom;
	/** margin */
	private int margin = 1;
	/** which state the cursor is move to */
	private int currentFlag = FLAG_MOVE_FALSE;
	/** callback function about check state changes */
	private OnCheckedChangeListener onCheckedChangeListener;
	/** animation */
	private Animation animation;

	/** event handler */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLE_LAYOUT_CURSOR:
				iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right,cursor_bottom);
				break;

			default:
				break;
			}
		}
	};

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

    public SwitchView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		bg_left = sv_container.getLeft();
		bg_right = sv_container.getRight();

		cursor_left = iv_switch_cursor.getLeft();
		cursor_top = iv_switch_cursor.getTop();
		cursor_right = iv_switch_cursor.getRight();
		cursor_bottom = iv_switch_cursor.getBottom();
	}

	@Override
	public void onClick(View av) {
		/* Controls the entire layout's click */
		if (av == this) {
			Log.d("SwitchView", "onClick");
			changeChecked(!isChecked);
		}
	}

	/** ui init */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.switch_view, this);
		/* First tap the point listener to add entire switch layout */
		view.setOnClickListener(SwitchView.this);

		sv_container = (RelativeLayout) view.findViewById(R.id.sv_container);
		iv_switch_cursor = (ImageButton) view.findViewById(R.id.iv_switch_cursor);

		changeContainerColor();

		iv_switch_cursor.setClickable(false);

		/* Set the switch's toggle button event listener */
		sv_container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeChecked(!isChecked);
			}
		});
	}

	/** change check state */
	private void changeChecked(boolean aState) {
		isChecked = aState;

		if (isChecked) {
			currentFlag = FLAG_MOVE_TRUE;
		} else {
			currentFlag = FLAG_MOVE_FALSE;
		}
		/* animation */
		cursorMove();
	}

	/** animation */
	private void cursorMove() {
		Log.d("SwitchView", "cursorMove");
		animation = null;
		final int offset;
		if (currentFlag == FLAG_MOVE_FALSE) {
			offset = cursor_left - bg_left - margin;
			animation = new TranslateAnimation(0, -offset, 0, 0);
		} else {
			offset = bg_right - margin - cursor_right;
			animation = new TranslateAnimation(0, offset, 0, 0);
		}

		animation.setDuration(50);
		animation.setInterpolator(new LinearInterpolator());
		/* Set animation listener */
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				/* Save the end of the position */
				if (currentFlag == FLAG_MOVE_FALSE) {
					cursor_left = cursor_left - offset;
					cursor_right = cursor_left + iv_switch_cursor.getWidth();
				} else {
					cursor_right = bg_right - margin;
					cursor_left = cursor_right - iv_switch_cursor.getWidth();
				}

				/* Sends an empty message that will update the layout cursor position */
				mHandler.sendEmptyMessageDelayed(HANDLE_LAYOUT_CURSOR, 5);

				changeContainerColor();

				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChanged(isChecked);
				}
			}
		});
		iv_switch_cursor.startAnimation(animation);
	}

	/** change button state */
	private void changeContainerColor() {
		if (isChecked) {
			sv_container.setBackgroundResource(R.drawable.on_btn);
			iv_switch_cursor.setBackgroundResource(R.drawable.blue_btn);
		} else {
			sv_container.setBackgroundResource(R.drawable.off_btn);
			iv_switch_cursor.setBackgroundResource(R.drawable.white_btn);
		}
	}

	/** place the cursor according to the checked state */
	private void layoutCursor() {
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) iv_switch_cursor
				.getLayoutParams();
		if (isChecked) {
			cursor_left = bg_right - margin - iv_switch_cursor.getWidth();
			cursor_right = bg_right - margin;
			parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);// right
			iv_switch_cursor.setLayoutParams(parms);

		} else {
			cursor_left = bg_left + margin;
			cursor_right = bg_left + margin + iv_switch_cursor.getWidth();
			parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);// left
			iv_switch_cursor.setLayoutParams(parms);
		}
	}

	/***
	 * Get parameters whether it is checked state
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Set whether it is checked state
	 * @param isChecked
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		layoutCursor();
		changeContainerColor();

		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(isChecked);
		}
	}

	/**
	 * Set on and off callback listener function
	 * @param onCheckedChangeListener
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	/** Check the callback interface state */
	public interface OnCheckedChangeListener{
		void onCheckedChanged(boolean aChecked);
	}
}
