/*
 * Binds flashcards into card views for a RecyclerView and lets the user reveal each answer by
 * tapping the card. Callers supply a list with setCards and display settings (title, type, reverse
 * flags) before the list is shown. onBindViewHolder reads those settings on every bind to decide
 * which text or image goes into each slot. A touch listener on each card's ScrollView tells a tap
 * from a drag and toggles the answer on a tap, while setDirection on the holder shows a check or
 * cancel icon for a swipe. removeItem and insertItem change the shared list in place and notify
 * the RecyclerView.
 */
package com.dalmevex.flashcard.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.ImageUtil;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterMain extends RecyclerView.Adapter<RecyclerViewAdapterMain.ViewHolder> {

    private final static String TAG = "AdapterMain";

    /**
     * Held by reference, not copied, so removeItem and insertItem also change the caller's list;
     * it stays null until setCards, and getItemCount would then throw.
     */
    private ArrayList<FlashCardManager.FlashCard> cards;
    private String title = "";
    /**
     * 0 shows text with the reverse flags applied, 1 to 3 show the question as an image built from
     * card.que, and any other value shows plain text with no swapping.
     */
    private int type = 0;
    /**
     * reverse swaps the main question and answer texts and reverse_sub swaps the sub texts; the
     * two act independently and only when type is 0.
     */
    private boolean reverse = false;
    private boolean reverse_sub = false;

    /**
     * Resolved once from the context in the constructor and copied into each holder in
     * onCreateViewHolder, because the static holder has no context of its own.
     */
    private int colorOK, colorNG;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Last indicator shown, kept so setDirection can skip redundant image updates.
         */
        public CardSwipeDirection mDirection = CardSwipeDirection.SWIPE_DIRECTION_NONE;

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

        int colorOK, colorNG;

        public int id;
        /**
         * Set once the finger drifts too far from the ACTION_DOWN point, which turns the gesture
         * into a scroll rather than a tap.
         */
        boolean moving = false;
        float touchX = 0, touchY = 0;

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

        /**
         * Returns early when the direction is unchanged, so repeated calls during one swipe do not
         * reload the drawable. RIGHT shows the check icon tinted colorOK, LEFT shows the cancel
         * icon tinted colorNG, and NONE clears the image and hides it while keeping its space.
         */
        public void setDirection(CardSwipeDirection direction) {
            if (this.mDirection == direction) {
                return;
            }

            this.mDirection = direction;

            if (direction == CardSwipeDirection.SWIPE_DIRECTION_RIGHT) {
                mImageViewSwipe.setImageResource(R.drawable.ic_outline_check_circle);
                mImageViewSwipe.setColorFilter(colorOK);
                mImageViewSwipe.setVisibility(View.VISIBLE);
            } else if (direction == CardSwipeDirection.SWIPE_DIRECTION_LEFT) {
                mImageViewSwipe.setImageResource(R.drawable.ic_outline_cancel);
                mImageViewSwipe.setColorFilter(colorNG);
                mImageViewSwipe.setVisibility(View.VISIBLE);
            } else {
                mImageViewSwipe.setImageBitmap(null);
                mImageViewSwipe.setVisibility(View.INVISIBLE);
            }
        }
    }

    public enum CardSwipeDirection {
        SWIPE_DIRECTION_NONE,
        SWIPE_DIRECTION_RIGHT,
        SWIPE_DIRECTION_LEFT
    }

    public RecyclerViewAdapterMain(Context context) {
        this.colorOK = ContextCompat.getColor(context, R.color.colorMain);
        this.colorNG = ContextCompat.getColor(context, R.color.colorAccent);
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        ViewHolder holder = new ViewHolder(v);
        holder.colorOK = colorOK;
        holder.colorNG = colorNG;

        // Tap detection sits on the ScrollView because it covers the card's content and receives
        // the touches.
        holder.mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d(TAG, "onTouch: ACTION_DOWN");
                        // Each new gesture starts as a possible tap, measured from this point.
                        holder.moving = false;
                        holder.touchX = event.getX();
                        holder.touchY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Log.d(TAG, "onTouch: ACTION_MOVE");
                        float x = event.getX();
                        float y = event.getY();
                        // Compares the squared distance with 900, so more than 30 px of travel
                        // counts as a drag; moving 20 px across and 25 px down gives 400 + 625 =
                        // 1025, a drag. The |= keeps moving true for the rest of the gesture even
                        // if the finger returns near the start.
                        holder.moving |= (Math.pow(x - holder.touchX, 2) + Math.pow(y - holder.touchY, 2)) > 900;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.d(TAG, "onTouch: ACTION_UP");
                        if (!holder.moving) {
                            // The first tap after a bind finds the layout GONE and makes it
                            // VISIBLE; later taps switch between VISIBLE and INVISIBLE, so the
                            // card keeps its height once the answer has been shown.
                            if (holder.mAnswerLayout.getVisibility() == View.VISIBLE) {
                                holder.mAnswerLayout.setVisibility(View.INVISIBLE);
                            } else {
                                holder.mAnswerLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }

                // Leaves parents free to intercept, and returning false leaves the event
                // unconsumed so the ScrollView still scrolls and the parents can still take the
                // gesture.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        return holder;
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
            holder.mTextViewQue.setText(this.reverse ? ans : que);
            holder.mTextViewAns.setText(this.reverse ? que: ans);
            holder.mTextViewQueSub.setText(this.reverse_sub ? ans_sub : que_sub);
            holder.mTextViewAnsSub.setText(this.reverse_sub ? que_sub : ans_sub);
        } else if (this.type == 1 | this.type == 2 | this.type == 3) {
            holder.mTextViewQue.setText("");
            holder.mImageViewQue.setVisibility(View.VISIBLE);
            // ImageUtil.convert receives the raw card.que string, not the Spanned made from it
            // above.
            holder.mImageViewQue.setImageBitmap(ImageUtil.convert(card.que, false));
            holder.mTextViewQueSub.setText(que_sub);
            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(ans_sub);
        } else {
            holder.mTextViewQue.setText(que);
            holder.mTextViewQueSub.setText(que_sub);
            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(ans_sub);
        }

        // Every bind hides the answer and clears the swipe icon, so a recycled holder never shows
        // the previous card's revealed answer or verdict.
        holder.mAnswerLayout.setVisibility(View.GONE);
        holder.setDirection(CardSwipeDirection.SWIPE_DIRECTION_NONE);
    }

    @Override
    public int getItemCount() {
        // Requires setCards to have been called first.
        return cards.size();
    }

    public FlashCardManager.FlashCard getItem(int i) {
        return cards.get(i);
    }

    /**
     * Removes from the shared list before notifying, so the RecyclerView sees the new size when it
     * lays out again; an out-of-range position makes remove throw IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        Log.d(TAG, "removeItem: " + String.valueOf(position));
        this.cards.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Position may be 0 up to the current size, for example the index that removeItem took a card
     * from, which puts the card back in its old place.
     */
    public void insertItem(int position, FlashCardManager.FlashCard model) {
        this.cards.add(position, model);
        notifyItemInserted(position);
    }
}
