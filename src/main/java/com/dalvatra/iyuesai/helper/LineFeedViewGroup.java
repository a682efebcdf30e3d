/*
 * onMeasure and onLayout run the same wrapping walk over the visible children: the first sizes the
 * group, and the second places each child at the width and height measured in the first, so layout
 * depends on a measure pass having run. mGap separates neighbours on a line and also consecutive
 * lines.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout: children go left to right and wrap to a new line when the next one does not fit.
 * Children added without layout params (inflated with a null parent) get WRAP_CONTENT, and the
 * group puts its own gap between them.
 */
public class LineFeedViewGroup extends ViewGroup {
	private int mGap;

	public LineFeedViewGroup(Context context) {
		this(context, null);
	}

	public LineFeedViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Six dp in pixels, truncated toward zero; at density 2.0 this is 12 px.
		mGap = (int) (6 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width gives no wrap limit, so every child stays on one line.
		int limit = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0, maxWidth = 0;
		int count = getChildCount();
		for(int i=0; i<count; i++) {
			View child = getChildAt(i);
			if(child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child wider than the limit alone on its own line instead of
			// leaving an empty line before it. With limit 100, gap 12 and widths 60 and 50: x
			// becomes 72, and 72 + 50 = 122 > 100, so the second child wraps.
			if(x > 0 && x + w > limit) {
				y += lineHeight + mGap;
				x = 0;
				lineHeight = 0;
			}
			x += w;
			// The width is taken before the gap is added, so a trailing gap never widens the
			// group.
			maxWidth = Math.max(maxWidth, x);
			x += mGap;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		int width = maxWidth + getPaddingLeft() + getPaddingRight();
		// y is the top of the last line; adding its lineHeight closes it. An empty group measures
		// as its padding only.
		int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// x starts at the left padding here, so the limit is the right content edge, not a width;
		// this gives the same wraps as onMeasure.
		int limit = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		int count = getChildCount();
		for(int i=0; i<count; i++) {
			View child = getChildAt(i);
			if(child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if(x > getPaddingLeft() && x + w > limit) {
				y += lineHeight + mGap;
				x = getPaddingLeft();
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mGap;
			lineHeight = Math.max(lineHeight, h);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
