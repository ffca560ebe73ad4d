/*
 * Holds an image view and a text view for reuse as a row's cached children.
 */
package com.ixlevan.qqq.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class DialogViewHolder {
	public ImageView img;
	public TextView txt;
}
