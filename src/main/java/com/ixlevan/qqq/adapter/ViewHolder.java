/*
 * Caches one application row's views, stored as the row's tag so UserApplyAdapter skips repeated
 * lookups.
 */
package com.ixlevan.qqq.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
	public LinearLayout userRow;
	public TextView content;
	public TextView agreeBtn;
	public View btnLine;
	public TextView disAgreeBtn;
	public TextView agreeTxt;
	public TextView disAgreeTxt;
}
