/*
 * Implements an on/off switch whose state lives in isChecked. setChecked uses RelativeLayout rules
 * to move the cursor button to the container's right edge when on or its left edge when off, and
 * swaps the container and cursor backgrounds to match. onLayout caches the container and cursor
 * bounds that layoutCursor uses for its edge arithmetic.
 */
package com.ixlevan.qqq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;

public class ShowSwitchView extends LinearLayout {
	private boolean isChecked = false;
	private boolean checkedChange = false;
	private int margin = 1;
	private int bg_left;
	private int bg_right;
	private int cursor_left;
	private int cursor_top;
	private int cursor_right;
	private int cursor_bottom;
	private Animation animation;
	private static final int FLAG_MOVE_TRUE = 1;
	private static final int FLAG_MOVE_FALSE = 2;
	private int currentFlag = FLAG_MOVE_FALSE;
	private static final int HANDLE_LAYOUT_CURSOR = 0x64;
	private RelativeLayout sv_container;
	private ImageButton iv_switch_cursor;
	private Context context;

	public ShowSwitchView(Context context) {
		super(context);
		// context is assigned before initView because initView reads it to get the inflater.
		this.context = context;
		initView();
	}

	public ShowSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children to this LinearLayout and
		// returns this, so the lookups below search its own tree.
		View view = layoutInflater.inflate(R.layout.switch_view, this);
		sv_container = (RelativeLayout) view.findViewById(R.id.sv_container);
		iv_switch_cursor = (ImageButton) view
				.findViewById(R.id.iv_switch_cursor);
		changeContainerColor();
		// Not clickable, so the cursor does not consume touches and leaves them to the enclosing
		// views.
		iv_switch_cursor.setClickable(false);
	}

	private void changeContainerColor() {
		if (isChecked) {
			sv_container.setBackgroundResource(R.drawable.on_btn);
			iv_switch_cursor.setBackgroundResource(R.drawable.blue_btn);
		} else {
			sv_container.setBackgroundResource(R.drawable.off_btn);
			iv_switch_cursor.setBackgroundResource(R.drawable.white_btn);
		}

	}

	/**
	 * Example: with bg_right 200, margin 1 and a 60 px cursor, the checked case gives cursor_left
	 * 139 and cursor_right 199. Before the first layout pass the cached bounds and getWidth are
	 * all 0.
	 */
	private void layoutCursor() {

		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) iv_switch_cursor
				.getLayoutParams();
		if (isChecked) {
			cursor_left = bg_right - margin - iv_switch_cursor.getWidth();
			cursor_right = bg_right - margin;
			// clear the opposite rule so the cursor is not stretched between both edges
			parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// setLayoutParams requests a new layout, so onLayout runs again and refreshes the
			// cached bounds.
			iv_switch_cursor.setLayoutParams(parms);
		} else {
			cursor_left = bg_left + margin;
			cursor_right = bg_left + margin + iv_switch_cursor.getWidth();
			parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iv_switch_cursor.setLayoutParams(parms);
		}
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		layoutCursor();
		changeContainerColor();
	}
}
