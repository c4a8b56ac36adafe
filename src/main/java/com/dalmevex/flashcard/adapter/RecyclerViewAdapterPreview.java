/*
 * Shows flashcards as preview pages in a RecyclerView, filling them by the same content rules as
 * the main adapter but with no tap-to-reveal touch handling and no swipe indicator. The
 * constructor's scrollable flag picks one of two card layouts, and each created item is sized
 * against the activity's screen width. setCards must be called before the list is shown; after
 * that onBindViewHolder fills each card from the stored title, type and reverse settings.
 */
package com.dalmevex.flashcard.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.ImageUtil;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterPreview extends RecyclerView.Adapter<RecyclerViewAdapterPreview.ViewHolder> {

    private final static String TAG = "AdapterPreview";

    /**
     * Held by reference and null until setCards, so getItemCount and getItem throw before then.
     */
    private ArrayList<FlashCardManager.FlashCard> cards;
    private String title = "";
    /**
     * 0 applies the reverse flags, 1 to 3 show the question as an image built from card.que, and
     * any other value shows plain text with no swapping.
     */
    private int type = 0;
    private boolean reverse = false;
    private boolean reverse_sub = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mParentView;
        TextView mTextViewPosition;
        CardView mCardView;
        TextView mTextViewCaption;
        TextView mTextViewQue;
        TextView mTextViewQueSub;
        TextView mTextViewAns;
        TextView mTextViewAnsSub;
        ScrollView mScrollView;
        LinearLayout mAnswerLayout;
        LinearLayout mScrollContentLayout;
        ImageView mImageViewQue;
        ImageView mImageViewSwipe;

        public int id;
        boolean moving = false;

        public ViewHolder(View v) {
            super(v);
            mParentView = v.findViewById(R.id.parent);
            mTextViewPosition = v.findViewById(R.id.card_view_position);
            mCardView = v.findViewById(R.id.card_view);
            mTextViewCaption = v.findViewById(R.id.card_view_caption);
            mTextViewQue = v.findViewById(R.id.card_view_question);
            mTextViewQueSub = v.findViewById(R.id.card_view_question_sub);
            mTextViewAns = v.findViewById(R.id.card_view_answer);
            mTextViewAnsSub = v.findViewById(R.id.card_view_answer_sub);
            mScrollView = v.findViewById(R.id.scrollview);
            mAnswerLayout = v.findViewById(R.id.card_view_answer_layout);
            mScrollContentLayout = v.findViewById(R.id.scroll_content_linear_layout);
            mImageViewQue = v.findViewById(R.id.card_view_image);
            mImageViewSwipe = v.findViewById(R.id.swipe_image);
        }
    }

    /**
     * Used only to read the display width when sizing new items.
     */
    private Activity mActivity;
    /**
     * true inflates card_preview_csv, false inflates card_preview_download.
     */
    private boolean mScrollable;

    public RecyclerViewAdapterPreview(Activity activity, boolean scrollable) {
        mActivity = activity;
        mScrollable = scrollable;
    }

    public void setCards(ArrayList<FlashCardManager.FlashCard> cards) {
        this.cards = cards;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setReverse(boolean reverse, boolean reverse_sub) {
        this.reverse = reverse;
        this.reverse_sub = reverse_sub;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mScrollable ? R.layout.card_preview_csv : R.layout.card_preview_download, parent, false);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Each item is 11/12 of the screen width and fills the parent's height. The multiply runs
        // first in int arithmetic, so 1080 px gives 11880 / 12 = 990 px and any remainder is
        // dropped. The width is measured only when a holder is created, so recycled holders keep
        // the width from that moment.
        v.setLayoutParams(new RecyclerView.LayoutParams(width * 11 / 12, RecyclerView.LayoutParams.MATCH_PARENT));

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FlashCardManager.FlashCard card = cards.get(position);

        holder.mTextViewPosition.setText(card.positionMainActivity);
        holder.mTextViewCaption.setText(this.title);

        // 最初に Html から Spanned に変換しておく
        Spanned que = Html.fromHtml(card.que);
        Spanned que_sub = Html.fromHtml(card.que_sub);
        Spanned ans = Html.fromHtml(card.ans);
        Spanned ans_sub = Html.fromHtml(card.ans_sub);

        //切替を考慮
        if (this.type == 0) {
            // reverse swaps the main question and answer while reverse_sub swaps the sub texts on
            // its own.
            holder.mTextViewQue.setText(this.reverse ? ans : que);
            holder.mTextViewAns.setText(this.reverse ? que: ans);
            holder.mTextViewQueSub.setText(this.reverse_sub ? ans_sub : que_sub);
            holder.mTextViewAnsSub.setText(this.reverse_sub ? que_sub : ans_sub);
        } else if (this.type == 1 | this.type == 2 | this.type == 3) {
            holder.mTextViewQue.setText("");
            holder.mImageViewQue.setVisibility(View.VISIBLE);
            holder.mImageViewQue.setImageBitmap(ImageUtil.convert(card.que, false));
            holder.mTextViewQueSub.setText(que_sub);
            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(ans_sub);
        } else {
            // Any unknown type falls back to the unswapped texts.
            holder.mTextViewQue.setText(que);
            holder.mTextViewQueSub.setText(que_sub);
            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(ans_sub);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Returns the card at i from the shared list, so an index outside 0 to size - 1 throws.
     */
    public FlashCardManager.FlashCard getItem(int i) {
        return cards.get(i);
    }
}
