/*
 * Measures each child against the content width, then packs the children into rows with place.
 * Both onMeasure and onLayout call place, so the size reported matches the positions later used.
 * Each child's own LayoutParams supply the gap after it and the gap below its row.
 */
package com.zalvarex.ultrahd.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right, wrapping to a new line when the width is used up. */
public class FlowLayout extends ViewGroup {

	/**
	 * Spacing belongs to each child: horizontalSpacing follows it on its row, and verticalSpacing
	 * is added under it when the row height is taken.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		final int horizontalSpacing;
		final int verticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() : Integer.MAX_VALUE;
		// A bounded width lets a child be at most the content width. Unbounded, children take
		// their natural width, and with width at MAX_VALUE no row ever wraps.
		int childSpec = MeasureSpec.makeMeasureSpec(bounded ? width : 0, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		int[] size = place(width, false);
		setMeasuredDimension(resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/** Walks the children line by line; returns the width and height used. */
	private int[] place(int width, boolean layout) {
		int x = 0, y = 0, lineHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The x > 0 test keeps at least one child on every row, so a child wider than the row
			// is still placed. Example: width 100, three children 40 wide with spacing 10 sit at x
			// 0 and 50, and the third wraps because 100 + 40 > 100.
			if (x > 0 && x + w > width) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout) child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			widest = Math.max(widest, x + w);
			x += w + lp.horizontalSpacing;
			lineHeight = Math.max(lineHeight, h + lp.verticalSpacing);
		}
		// The width leaves out the trailing horizontal gap, but the height includes the last row's
		// vertical gap.
		return new int[] { widest, y + lineHeight };
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}
}
