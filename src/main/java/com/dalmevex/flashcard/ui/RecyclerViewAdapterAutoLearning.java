/*
 * Shows cards for automatic study. Each row has a position caption, a question shown as text or
 * image, a sub-question, an answer and a sub-answer. One row is highlighted at a time:
 * setHighlight records a card index and a part from 0 to 3. onBindViewHolder then colors only that
 * part of that card with the highlight color and fades the images of all other rows. Row taps go
 * to onItemClick, an empty hook that a subclass overrides. The card list is the caller's own list,
 * held by reference.
 */
package com.dalmevex.flashcard.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.ImageUtil;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterAutoLearning extends RecyclerView.Adapter<RecyclerViewAdapterAutoLearning.ViewHolder> {

    private static final String TAG = "AdapterAutoLearning";

    private Activity mActivity;
    private ArrayList<FlashCardManager.FlashCard> mCards;

    /**
     * Text colors are resolved from theme attributes once, in the constructor.
     */
    private int colorHighlightedText;
    private int colorHighlightedTextCaption;
    private int colorDefaultText;

    /**
     * Row and part currently highlighted. Both start at 0, so row 0's question is highlighted
     * before any setHighlight call.
     */
    private int mHighlightCardIndex = 0;
    private int mHighlightCardPart = 0;

    // data is passed into the constructor
    public RecyclerViewAdapterAutoLearning(Activity activity, ArrayList<FlashCardManager.FlashCard> cards) {
        Log.d(TAG, "RecyclerViewAdapterAutoLearning");

        mActivity = activity;
        mCards = cards;

        // One TypedValue is reused, and each resolveAttribute call overwrites it, so each color is
        // read right after its own resolve.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mActivity.getTheme();
        theme.resolveAttribute(R.attr.primary_text, typedValue, true);
        colorHighlightedText = typedValue.data;
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        colorHighlightedTextCaption = typedValue.data;
        theme.resolveAttribute(R.attr.fourth_text, typedValue, true);
        colorDefaultText = typedValue.data;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_auto_learning, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        FlashCardManager.FlashCard card = mCards.get(position);
        int type = card.type;
        // Captions are one-based; for example, position 2 among 10 cards gives "3/10".
        String caption = (position + 1) + "/" + getItemCount();
        String que = FlashCardManager.getStringAsNSeparated(card.que);
        String queSub = FlashCardManager.getStringAsNSeparated(card.que_sub);
        String ans = FlashCardManager.getStringAsNSeparated(card.ans);
        String ansSub = FlashCardManager.getStringAsNSeparated(card.ans_sub);

        holder.mTextViewCaption.setText(caption);
        holder.mTextViewQueSub.setText(queSub);
        holder.mTextViewAns.setText(ans);
        holder.mTextViewAnsSub.setText(ansSub);

        // For the three image types the question field holds the image. ImageUtil.convert turns it
        // into a bitmap, and the question text is blanked.
        boolean bTypeQueHasImage = type == FlashCardManager.TYPE_IMG_FREE | type == FlashCardManager.TYPE_IMG_WIDE | type == FlashCardManager.TYPE_IMG_SQUARE;
        if (bTypeQueHasImage) {
            holder.mTextViewQue.setText("");
            holder.mImageView.setImageBitmap(ImageUtil.convert(card.que, false));
            holder.mImageView.setVisibility(View.VISIBLE);
        }
        else {
            holder.mTextViewQue.setText(que);
            // Holders are recycled, so a text row must clear the bitmap and hide the image view
            // left over from an image card.
            holder.mImageView.setImageBitmap(null);
            holder.mImageView.setVisibility(View.GONE);
        }

        // Parts 0 to 3 map to question, sub-question, answer and sub-answer. Any other part value
        // leaves all four texts in the default color.
        if (position == mHighlightCardIndex) {
            holder.mImageView.setAlpha(1.0f);
            holder.mTextViewQue.setTextColor(mHighlightCardPart == 0 ? colorHighlightedText : colorDefaultText);
            holder.mTextViewQueSub.setTextColor(mHighlightCardPart == 1 ? colorHighlightedText : colorDefaultText);
            holder.mTextViewAns.setTextColor(mHighlightCardPart == 2 ? colorHighlightedText : colorDefaultText);
            holder.mTextViewAnsSub.setTextColor(mHighlightCardPart == 3 ? colorHighlightedText : colorDefaultText);
        } else {
            // Non-highlighted rows keep their image at one tenth opacity, so the current card
            // stands out.
            holder.mImageView.setAlpha(0.1f);
            holder.mTextViewQue.setTextColor(colorDefaultText);
            holder.mTextViewQueSub.setTextColor(colorDefaultText);
            holder.mTextViewAns.setTextColor(colorDefaultText);
            holder.mTextViewAnsSub.setTextColor(colorDefaultText);
        }

        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so it is the one this row was last bound
                // with.
                onItemClick(position);
            }
        });
    }

    /**
     * Rebinding both the old and the new row is what moves the highlight. For example, with card 2
     * highlighted, setHighlight(3, 0) rebinds row 2 in default colors and row 3 with its question
     * highlighted. If the position is unchanged, that row is simply rebound twice with the new
     * part.
     */
    public void setHighlight(int position, int part) {
        Log.d(TAG, "setHighlight: position=" + position);
        int lastPosition = mHighlightCardIndex;
        mHighlightCardIndex = position;
        mHighlightCardPart = part;

        notifyItemChanged(lastPosition);
        notifyItemChanged(position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mCards.size();
    }

    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewCaption;
        public TextView mTextViewQue;
        public TextView mTextViewQueSub;
        public TextView mTextViewAns;
        public TextView mTextViewAnsSub;
        public ImageView mImageView;
        public LinearLayout mRootLayout;
        public int id; // actually unused in AdapterAutoLearning

        public ViewHolder(View itemView) {
            super(itemView);
            mRootLayout = itemView.findViewById(R.id.root_layout);
            mTextViewCaption = itemView.findViewById(R.id.text_caption);
            mTextViewQue = itemView.findViewById(R.id.text_que);
            mTextViewQueSub = itemView.findViewById(R.id.text_que_sub);
            mTextViewAns = itemView.findViewById(R.id.text_ans);
            mTextViewAnsSub = itemView.findViewById(R.id.text_ans_sub);
            mImageView = itemView.findViewById(R.id.image_que);
        }
    }

    public void onItemClick(int position) {
        // override method at caller
    }

}
