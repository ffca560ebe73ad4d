/*
 * Holder with one public ImageView field for an image in a list.
 */
package com.ixlevan.qqq.view;

import android.widget.ImageView;

/**
 * 图片列表中的图片
 */
public class ImageHolder {
    public ImageView nView;
}
