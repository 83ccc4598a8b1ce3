/*
 * Draws divider lines over a GridView's cells after the children are drawn, unless they are turned
 * off with setNeedDrawLine. dispatchDraw works out the column count from the grid width and the
 * first child's measured width. It then asks drawBottom for a line under each child in the first
 * row and drawRight for a line at every child's right edge. Both helpers draw two parallel strokes
 * one divider width apart, so each divider is about twice as thick as the 1 dp stroke.
 */
package com.teltario.f2carmode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.teltario.f2carmode.HelperClass;

public class LineGridView extends GridView {

	public LineGridView(Context context) {
		super(context);
	}

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Read on every draw, so a change through setNeedDrawLine shows only once the grid is next
	 * redrawn.
	 */
	private boolean needDrawGrid = true;
	public void setNeedDrawLine(boolean drawLine)
	{
		needDrawGrid = drawLine;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (needDrawGrid)
		{
			int dividerHeight = HelperClass.dip2px(getContext(), 1);
			
			View childView = getChildAt(0);
			// nothing to draw for an empty grid
			if (childView == null) {
				return;
			}
			// Integer division: a 1080 px wide grid with 360 px cells gives 3, so children 0 to 2
			// get bottom lines.
			int numColumns = getWidth()/childView.getMeasuredWidth();
			int childCount = getChildCount();
	
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dividerHeight);
			paint.setColor(Color.argb(255, 41, 41, 51));
			for (int i = 0; i < childCount; i++)
			{
				final View cellView = getChildAt(i);
				
				// Only the first numColumns children get a bottom line; every child gets a right
				// line below.
				if( i < numColumns){
					drawBottom(canvas,
							paint, 
							cellView.getLeft() + dividerHeight,
							cellView.getBottom(),
							cellView.getRight() - dividerHeight,
							cellView.getBottom());				
				}

				//draw right
				drawRight(canvas,
						  paint, 
						  cellView.getRight()+dividerHeight, 
						  cellView.getTop() + dividerHeight,
						  cellView.getRight()+dividerHeight,
						  cellView.getBottom() - dividerHeight);
			}
		}
	}
	
	/**
	 * x1 and x2 arrive already shifted right by one divider width, so the two strokes land on the
	 * cell's right edge and one divider width past it.
	 */
	void drawRight(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2){
		int dividerHeight = HelperClass.dip2px(getContext(), 1);
		paint.setColor(Color.argb(255, 41, 41, 51));
		canvas.drawLine( x1- dividerHeight, y1, x2- dividerHeight, y2, paint);
		canvas.drawLine( x1, y1, x2, y2, paint);
	}
	
	/**
	 * The first stroke sits one divider width above the cell bottom and the second on it.
	 */
	void drawBottom(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2){
		int dividerHeight = HelperClass.dip2px(getContext(), 1);
		paint.setColor(Color.argb(255, 41, 41, 51));
		canvas.drawLine( x1, y1 - dividerHeight, x2, y2 - dividerHeight, paint);
		canvas.drawLine( x1, y1, x2, y2, paint);
	}
}
