package com.teltario.f2carmode.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right and scrolled by dragging. Every adapter view is created once, when
 * the adapter is set. A tap reports the item under it together with the tap's MotionEvent, and
 * each layout or scroll reports the visible width, the content width and how far it is scrolled.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnHorizontalListItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent e);
	}

	public interface OnLayoutListener {
		/**
		 * scrollFraction runs from 0 (left end) to 1 (right end); it is negative when the content
		 * fits in the visible width.
		 */
		void onLayout(int visibleWidth, int contentWidth, float scrollFraction);
	}

	private ListAdapter mAdapter;
	private OnHorizontalListItemClickListener mOnItemClickListener;
	private OnLayoutListener mOnLayoutListener;
	private int mContentWidth;
	/** Pixels scrolled from the left end. */
	private int mScrollOffset;
	private int mDownScrollOffset;
	private final GestureDetector mGestureDetector;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mDownScrollOffset = mScrollOffset;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrollOffset = mDownScrollOffset + Math.round(e1.getX() - e2.getX());
				positionChildren();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
							&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(HorizontalListView.this, child, i,
									mAdapter.getItemId(i), e);
						}
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mScrollOffset = 0;
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	public void setOnItemClickListener(OnHorizontalListItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		mOnLayoutListener = listener;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(widthSpec, 0, params.width),
					getChildMeasureSpec(heightSpec, 0, params.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mContentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			mContentWidth += getChildAt(i).getMeasuredWidth();
		}
		positionChildren();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Keeps the scroll offset within the content, lays the children out from it and reports the
	 * new position.
	 */
	private void positionChildren() {
		int scrollRange = mContentWidth - getWidth();
		mScrollOffset = Math.max(0, Math.min(mScrollOffset, scrollRange));
		int x = -mScrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
		if (mOnLayoutListener != null) {
			mOnLayoutListener.onLayout(getWidth(), mContentWidth,
					scrollRange > 0 ? (float) mScrollOffset / scrollRange : -1f);
		}
	}
}
