package com.teltario.aoausbconnect;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Density values are read once in the constructor and are not refreshed after later configuration
 * changes such as a font size change.
 */
public class DisplayUtil {
	private Context 	mContext = null;
	
	/**
	 * The density value which is used to do conversion from px to dp and vice versa
	 */
	private float scale = 0;
	
	/**
	 * The scaled density value which is used to do conversion from px to sp and vice versa
	 */
	private float fontScale = 0;
	
	/**
	 * The smallest screen width in dp
	 */
	private float smallestScreenWidthDp = 0;	
	/**
	 * Constructor with the context.
	 * @param context Android context, which can be Activity Context, Service Context..
	 */
	public DisplayUtil(Context context) {
		mContext = context;	
		DisplayMetrics displayMetrics = new DisplayMetrics();

		// Any other Context takes the metrics of its resources.
		if (mContext instanceof Activity)
		{
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
		else if (mContext instanceof Service)
		{
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		}
		else
		{
			displayMetrics = mContext.getResources().getDisplayMetrics();
		}
		Configuration configuration = mContext.getResources().getConfiguration();
		scale = displayMetrics.density;
		// scaledDensity already holds the font scale: density 2.0 with font scale 1.15 gives 2.3.
		fontScale = displayMetrics.scaledDensity;
		smallestScreenWidthDp = configuration.smallestScreenWidthDp;
	}
	
	/**
	 * This method is used to do conversion from device dependent pixel units to device independent pixel units.
	 * @param px Value which indicates the pixel value you want to convert to dp
	 * @return dp Integer value in device independent units
	 */
	public int px2dp(float px)
	{
		// Adding 0.5 before the int cast rounds half up for non-negative input: 3 px at scale 2.0
		// gives 1.5 + 0.5 = 2 dp.
		return (int)(px/this.scale+0.5f);		
	}
	
	/**
	 * This method is used to do conversion from device independent pixel units to device dependent pixel units.
	 * @param dp Value which indicates the dp value you want to convert to device pixel units
	 * @return px Integer value in device pixel units
	 */
	public int dp2px(float dp)
	{
		return (int)(dp*this.scale+0.5f);		
	}
	
	/**
	 * This method is used to do conversion from device dependent pixel units to scale independent pixel units.
	 * @param px Value which indicates the pixel value you want to convert to sp
	 * @return sp Integer value in scale independent units
	 */
	public int px2sp(float px)
	{
		return (int)(px/this.fontScale+0.5f);		
	}
	
	/**
	 * This method is used to do conversion from scale independent pixel units to device dependent pixel units.
	 * @param sp Value which indicates the sp value you want to convert to device pixel units
	 * @return px Integer value in device pixel units
	 */
	public int sp2px(float sp)
	{
		return (int)(sp*this.fontScale+0.5f);		
	}
}
