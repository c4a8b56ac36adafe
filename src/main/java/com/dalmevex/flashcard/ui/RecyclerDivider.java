/*
 * Draws a line under each visible RecyclerView item, inset on the left by the horizontal margin.
 * It also draws a full-width line at the top of the first visible item. getItemOffsets reserves
 * the line's height below every item, so each line sits in that gap rather than over the next row.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.R;

/**
 * A RecyclerView-Divider. Insert a line between items in RecyclerView.
 */
public class RecyclerDivider extends RecyclerView.ItemDecoration {
	private String TAG = "RecyclerDivider";

	private Drawable mDivider;
	private int offset;

	public RecyclerDivider(Context context) {
		mDivider = ContextCompat.getDrawable(context, R.drawable.line);
		// Left inset for the lines drawn under items; the top line ignores it.
		offset = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		drawVertical(c, parent);
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The line starts just below the child and its bottom margin, inside the space that
			// getItemOffsets reserves.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(offset + left, top, right, bottom);
			mDivider.draw(c);
			// Index 0 is the first attached child, which after scrolling need not be adapter
			// position 0.
			if(i == 0){
				// full-width line above the first item
				final int top2 = child.getTop() + params.topMargin;
				final int bottom2= top2 + mDivider.getIntrinsicHeight();
				mDivider.setBounds(left, top2, right, bottom2);
				mDivider.draw(c);
			}
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The divider's intrinsic height sets how much room is reserved under each item.
		outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
	}
}
