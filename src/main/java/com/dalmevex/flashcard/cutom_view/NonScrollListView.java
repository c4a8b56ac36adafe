/*
 * A ListView that lays out all of its rows at once and writes the resulting height into its own
 * layout params, so the whole list takes its full height in the layout instead of scrolling inside
 * a fixed box.
 */
package com.dalmevex.flashcard.cutom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {


    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measure with an effectively unbounded height so every item is laid out and the list never scrolls
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits of the int, so the size is shifted right
        // by two to stay within the bits left for the size value.
        int thisHeightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec((Integer.MAX_VALUE >> 2), View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, thisHeightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // getLayoutParams must be non-null here; storing the measured height there pins later
        // layouts to the full content height.
        params.height = getMeasuredHeight();
    }
}
