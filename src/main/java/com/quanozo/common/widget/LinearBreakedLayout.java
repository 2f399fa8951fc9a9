/*
 * A flow layout in two passes. onMeasure measures each visible child, stores its position in the
 * child's LayoutParams, and records how many children fit within the row limit. onLayout then
 * places those children at the stored positions, so it relies on the onMeasure that ran before it.
 * Spacing comes from the layout's attributes, and a child's LayoutParams can override its trailing
 * gap or force a break after it.
 */
package com.quanozo.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quanozo.masses.R;

/**
 * Lays its children left to right and starts a new row when the next child does not fit or the
 * previous child asks for a line break. Children past breaked_maxLines rows are not shown.
 */
public class LinearBreakedLayout extends ViewGroup {
	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	private int mMaxLines;
	/**
	 * Number of leading children that onMeasure fitted; children from this index on are collapsed
	 * in onLayout.
	 */
	private int mShownCount;

	public LinearBreakedLayout(Context context) {
		this(context, null);
	}

	public LinearBreakedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearBreakedLayout);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.LinearBreakedLayout_breaked_horizontalSpacing, 0);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.LinearBreakedLayout_breaked_verticalSpacing, 0);
		// Without breaked_maxLines the row count is effectively unlimited.
		mMaxLines = a.getInt(R.styleable.LinearBreakedLayout_breaked_maxLines, Integer.MAX_VALUE);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Right edge available for content; with an UNSPECIFIED width, rows never wrap.
		int right = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		// maxRight tracks the farthest row end, margins included, to size the layout's own width.
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0, lines = 1, maxRight = 0;
		boolean breakLine = false;
		// Starts as all children and is lowered only when a child would open a row past mMaxLines.
		mShownCount = getChildCount();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no space and leave breakLine unchanged, so a break requested
			// before them applies to the next visible child.
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Used width 0 lets each child take the full width minus padding and margins, not just
			// what remains on the row.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			// x > paddingLeft means the row already holds a child, so a child wider than the row
			// sits alone on its own row instead of forcing endless wrapping.
			if (breakLine || (x > getPaddingLeft() && x + w > right)) {
				// For example, with maxLines 2 the child that would open row 3 stops the loop, and
				// it and every later child are not shown.
				if (++lines > mMaxLines) {
					mShownCount = i;
					break;
				}
				x = getPaddingLeft();
				// The next row starts below the tallest child of the finished row plus the
				// vertical spacing.
				y += lineHeight + mVerticalSpacing;
				lineHeight = 0;
			}
			// The stored position is inside the margin, and onLayout uses it as is.
			lp.x = x + lp.leftMargin;
			lp.y = y + lp.topMargin;
			// Taken before the gap is added, so a trailing gap never widens the layout.
			maxRight = Math.max(maxRight, x + w);
			// The gap follows every child. For example, with paddingLeft 0, right 300, a 120-wide
			// child and spacing 10, the next x is 130, and a 180-wide child then needs 310 > 300,
			// so it wraps.
			x += w + (lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : mHorizontalSpacing);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
			// Applied at the next visible child, so this child's flag pushes the one after it to a
			// new row.
			breakLine = lp.breakLine;
		}
		// Height is the last row's top plus its tallest child; an empty layout measures as its
		// padding, and resolveSize fits both sizes to the parent's spec.
		setMeasuredDimension(resolveSize(maxRight + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (i < mShownCount) {
				child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
			} else {
				// A zero-size layout hides children past the row limit while they stay attached.
				child.layout(0, 0, 0, 0);
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass, which keeps the casts in onMeasure and onLayout
		// valid; any other params are converted by generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Converted params keep only width and height; breakLine is false and horizontalSpacing is
		// -1.
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		/**
		 * The child's top-left inside this layout, written by onMeasure and read by onLayout.
		 */
		int x, y;
		/** true: the next child starts a new row. */
		boolean breakLine;
		/** The space after this child; -1 takes the layout's breaked_horizontalSpacing. */
		int horizontalSpacing = -1;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearBreakedLayout_LayoutParams);
			breakLine = a.getBoolean(R.styleable.LinearBreakedLayout_LayoutParams_breaked_layout_breakLine, false);
			// An explicit 0 leaves no gap, while an unset attribute keeps -1.
			horizontalSpacing = a.getDimensionPixelSize(
					R.styleable.LinearBreakedLayout_LayoutParams_breaked_layout_horizontalSpacing, -1);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
