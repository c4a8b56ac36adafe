/*
 * Draws a divider line under each visible RecyclerView row, and one more above the first visible
 * row. getItemOffsets reserves the line's height below every item so the lines sit in their own
 * space.
 */
package com.dalmevex.flashcard.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.R;

public class RecyclerDivider extends RecyclerView.ItemDecoration {
    private String TAG = "RecyclerDivider";
    private Drawable mDivider;
    private int offset;

    public RecyclerDivider(Context context) {
        mDivider = context.getDrawable(R.drawable.line);
        // Left inset for the lines under rows, taken in pixels from the horizontal margin
        // dimension.
        offset = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        drawVertical(canvas, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            // Lines under rows start offset pixels in from the left padding. With no padding, a
            // 1080 pixel wide list and an offset of 48, the bounds run from 48 to 1080.
            mDivider.setBounds(left + offset, top, right, bottom);
            mDivider.draw(c);

            // i counts attached child views, so this full-width top line goes on the first row on
            // screen, not necessarily adapter position 0.
            if (i == 0) {
                final int forTopOfFirstLineTop = child.getTop() + params.topMargin;
                final int forTopOfFirstLineBottom = forTopOfFirstLineTop + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, forTopOfFirstLineTop, right, forTopOfFirstLineBottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
