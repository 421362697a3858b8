package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's AdView (not the real library): a plain banner that shows a
 * placeholder once a request is loaded. No ad is fetched.
 */
public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs){
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
	}

	/**
	 * The real loadAd fetches an ad; this only shows Ad.
	 */
	public void loadAd(AdRequest request){
		setBackgroundColor(Color.LTGRAY);
		setText("Ad");
	}
}
