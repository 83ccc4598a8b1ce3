/*
 * Lets a ListView be pulled down past its top. When the first item sits flush with the top and the
 * finger moves downward, onTouchEvent records that raw Y in beginDragY. It then translates the
 * whole list by the distance dragged and reports that distance through OnPullListener. Lifting or
 * cancelling snaps the list back and ends the pull, and while beginDragY is -1 events go to normal
 * ListView scrolling.
 */
package com.teltario.f2carmode.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Gesture extension for {@link ListView}.
 */
public class MListView extends ListView {
	private static final String TAG = "MListView";

	/**
	 * -1 means no pull is in progress; lastY holds the raw Y of the previous event.
	 */
	float beginDragY = -1f;
	float lastY = 0f;
	public interface OnPullListener{
		void onOverPull(float offset);
		void onNormalPull();
		void onOverPullFinished();
	}

	private OnPullListener onPullListener = null;

	public MListView(Context context) {
		super(context);
	}

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MListView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = true;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (beginDragY != -1f) {
				setTranslationY(0f);
				beginDragY = -1f;
				if (onPullListener != null)
					onPullListener.onOverPullFinished();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			updateBeginDragY(ev);
			if (beginDragY != -1f) {
				// A pull that began at raw Y 400 and is now at 460 moves the list down 60 px;
				// moving back above 400 gives a negative offset.
				float offset = (ev.getRawY() - beginDragY);
				this.setTranslationY(offset);
				if (onPullListener != null)
					onPullListener.onOverPull(offset);
			} else {
				if (onPullListener != null)
					onPullListener.onNormalPull();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		}
		// Updated after the switch so that updateBeginDragY compares the current event with the
		// previous one.
		lastY = ev.getRawY();
		// During a pull the short-circuit skips super.onTouchEvent, so the list does not also
		// scroll, and the event counts as handled.
		if (beginDragY == -1f && !super.onTouchEvent(ev)) {
			ret = false;
		}
		return ret;
	}

	boolean isOnTop() {
		boolean ret = false;
		if (getFirstVisiblePosition() == 0) {
			View v = getChildAt(0);
			if (v != null && v.getTop() == 0)
				ret = true;
		}
		return ret;
	}

	boolean isNormalScroll() {
		boolean ret = false;
		View v = getChildAt(0);
		if (v == null || v.getTop() <= -50)
			ret = true;
		return ret;
	}

	void updateBeginDragY(MotionEvent ev) {
		// A pull starts only on a downward move while at the top; once started, its start point is
		// kept until ACTION_UP or ACTION_CANCEL.
		if (isOnTop() && ev.getRawY() > lastY && beginDragY == -1f) {
			beginDragY = ev.getRawY();
		}
	}

	public void setOnPullListener(OnPullListener listener) {
		onPullListener = listener;
	}
}
