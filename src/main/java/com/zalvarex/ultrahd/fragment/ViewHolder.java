/*
 * Plain holder for the views of one grid cell; every field is public and null until assigned.
 */
package com.zalvarex.ultrahd.fragment;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The views of one grid cell. */
public class ViewHolder {
	public TextView down_text;
	public TextView fav_text;
	public ImageView imageview;
	public ProgressBar spinner;
	public ImageView delete;
}
