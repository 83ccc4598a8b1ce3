/*
 * Switches ViewPager pages by its own swipe rule. Each ACTION_MOVE stores the raw X, and the first
 * one is also kept as the start point. On ACTION_UP the total drag is compared with a fifth of the
 * display width. A long enough drag to the right selects the previous page and one to the left the
 * next page, and either consumes the up event; otherwise the event goes on to ViewPager.
 */
package com.teltario.f2carmode.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

public class MViewPager extends ViewPager {

	private float slipX = 0;
	/**
	 * -1 means no drag has been recorded since the last up or cancel.
	 */
	private float startX = -1;
	private WindowManager windowManager = (WindowManager) this.getContext()
			.getSystemService(Context.WINDOW_SERVICE);
	int moveState;

	public MViewPager(Context context) {
		super(context);
	}

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_MOVE:
			slipX = event.getRawX();
			if (startX == -1) {
				startX = slipX;
			}
			break;
		case MotionEvent.ACTION_UP:
			moveState = 0;
			int position = getCurrentItem();
			int prePosition = position - 1;
			int nextPosition = position + 1;
			int width = windowManager.getDefaultDisplay().getWidth();
			// On a 1080 px wide display the threshold is 216, so a 300 px drag changes the page
			// and a 200 px drag does not.
			int threshold = width / 5;
			// a page change needs a drag of more than a fifth of the screen width
			if (startX != -1 && (slipX - startX) > threshold && moveState == 0) {
                Log.e("MotionEvent.ACTION_MOVE", "SlipX left, " + prePosition);
				moveState = 1;
				startX = -1;
				setCurrentItem(prePosition, true);
				return true;
			} else if ((startX - slipX) > threshold && moveState == 0) {
                Log.e("MotionEvent.ACTION_MOVE", "SlipX right, " + nextPosition);
				moveState = 1;
				startX = -1;
				setCurrentItem(nextPosition, true);
				return true;
			}
			startX = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			startX = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

}
