/*
 * Binds a list of flash cards into fixed-width card views for a RecyclerView, using one of two
 * layouts chosen at construction. Callers set the list, caption and swap flags through the
 * setters, and onBindViewHolder reads them on every bind, so a change shows only after rows are
 * rebound. Each row shows the card's positionMainActivity value, the shared caption, and the
 * question and answer with their sub-lines. Text cards may have the main pair or the sub pair
 * swapped, while image cards show a decoded bitmap in place of the question text.
 */
package com.dalmevex.flashcard.ui;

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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.ImageUtil;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterPreview
        extends RecyclerView.Adapter<RecyclerViewAdapterPreview.ViewHolder> {
    private static final String TAG = "AdapterPreview";

    // selects the scrollable CSV preview layout instead of the download preview layout
    private boolean mScrollable;

    /**
     * Kept only to read the display width when each row view is created.
     */
    private Activity mActivity;
    /**
     * The caller's list is stored as given, not copied, and it must be set before the RecyclerView
     * calls getItemCount, which dereferences it.
     */
    private ArrayList<FlashCardManager.FlashCard> cards;
    private String title = "";
    /**
     * reverse swaps the main question and answer and reverse_sub swaps the sub-lines; both apply
     * only to cards of type 0.
     */
    private boolean reverse = false;
    private boolean reverse_sub = false;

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

    public void setReverse(boolean reverse, boolean reverse_sub) {
        this.reverse = reverse;
        this.reverse_sub = reverse_sub;
    }

    @Override
    public RecyclerViewAdapterPreview.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // The scrollable flag passed to the constructor decides, for every row, which of the two
        // layouts is inflated.
        View view = LayoutInflater.from(parent.getContext())
                .inflate((mScrollable) ? R.layout.card_preview_csv : R.layout.card_preview_download,
                        parent,
                        false);

        RecyclerViewAdapterPreview.ViewHolder vh = new RecyclerViewAdapterPreview.ViewHolder(view);

        // set the width to the screen width minus 32dp of padding
        final DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080 px wide screen at density 3 gives 1080 - 96 = 984 px per card.
        int w = metrics.widthPixels - (int) (32 * metrics.density);
        // The height matches the parent, so each card fills the list's height while its width
        // stays fixed.
        final RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(w, RecyclerView.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FlashCardManager.FlashCard card = cards.get(position);
        holder.mTextViewPosition.setText(card.positionMainActivity);
        holder.mTextViewCaption.setText(title);

        // All four fields are parsed as HTML, so markup in card text renders as styled spans; for
        // image cards the parsed question is unused.
        Spanned que = Html.fromHtml(card.que);
        Spanned qsub = Html.fromHtml(card.que_sub);
        Spanned ans = Html.fromHtml(card.ans);
        Spanned asub = Html.fromHtml(card.ans_sub);
        int type = card.type;

        // Only image cards show the image; a recycled row may still show one from another card.
        holder.mImageViewQue.setVisibility(View.GONE);
        // Only type 0 honours the swap flags; with reverse true and reverse_sub false, the answer
        // is shown on top and the sub-lines stay in their usual places.
        if (type == 0) {
            holder.mTextViewQue.setText(reverse ? ans : que);
            holder.mTextViewAns.setText(reverse ? que : ans);

            holder.mTextViewQueSub.setText(reverse_sub ? asub : qsub);
            holder.mTextViewAnsSub.setText(reverse_sub ? qsub : asub);
        } else if ((type == 1) | (type == 2) | (type == 3)) {
            holder.mTextViewQue.setText("");
            holder.mImageViewQue.setVisibility(View.VISIBLE);
            holder.mImageViewQue.setImageBitmap(ImageUtil.convert(card.que, false));
            holder.mTextViewQueSub.setText(qsub);

            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(asub);
        } else {
            holder.mTextViewQue.setText(que);
            holder.mTextViewQueSub.setText(qsub);

            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(asub);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * The index is into the card list directly.
     */
    public FlashCardManager.FlashCard getItem(int i) {
        return cards.get(i);
    }

    /**
     * Views are looked up once per inflated row; an id absent from the inflated layout leaves its
     * field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        boolean moving = false;
        LinearLayout mParentView;
        public int id;
        TextView mTextViewPosition;
        CardView mCardView;
        TextView mTextViewCaption;
        TextView mTextViewQue;
        TextView mTextViewQueSub;
        TextView mTextViewAns;
        TextView mTextViewAnsSub;
        ImageView mImageViewQue;
        ImageView mImageViewSwipe;
        ScrollView mScrollView;
        LinearLayout mScrollContentLayout;
        LinearLayout mAnswerLayout;

        public ViewHolder(View view) {
            super(view);

            mParentView = view.findViewById(R.id.parent);
            mTextViewPosition = view.findViewById(R.id.card_view_position);
            mCardView = view.findViewById(R.id.card_view);
            mTextViewCaption = view.findViewById(R.id.card_view_caption);
            mTextViewQue = view.findViewById(R.id.card_view_question);
            mTextViewQueSub = view.findViewById(R.id.card_view_question_sub);
            mTextViewAns = view.findViewById(R.id.card_view_answer);
            mTextViewAnsSub = view.findViewById(R.id.card_view_answer_sub);
            mScrollView = view.findViewById(R.id.scrollview);
            mAnswerLayout = view.findViewById(R.id.card_view_answer_layout);
            mScrollContentLayout =
                    view.findViewById(R.id.scroll_content_linear_layout);
            mImageViewQue = view.findViewById(R.id.card_view_image);
            mImageViewSwipe = view.findViewById(R.id.swipe_image);
        }
    }
}
