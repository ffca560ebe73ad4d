/*
 * Holder of the public text and image views for one place-information row.
 */
package com.ixlevan.qqq.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 显示目的地介绍的视图
 *
 */
public class PlaceInfoViewHolder {
    public TextView name, title, date, address;
    public ImageView typeImg, contentImg;
}
