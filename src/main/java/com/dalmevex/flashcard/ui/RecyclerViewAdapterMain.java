/*
 * Shows flash cards as swipeable card views in a RecyclerView and draws feedback while a card is
 * swiped. The adapter resolves the swipe colours from the theme once and copies them into each new
 * ViewHolder. It binds each card's question, answer and optional image, applying the reverse and
 * centering flags the caller sets. A touch listener on each card's scroll view tells a tap from a
 * drag and toggles the answer on a tap. setSwipeDx and setDirection let swipe-handling code show a
 * right or left label, and removeItem and insertItem edit the card list and notify the view.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class RecyclerViewAdapterMain extends RecyclerView.Adapter<RecyclerViewAdapterMain.ViewHolder> {
    private static final String TAG = "AdapterMain";

    /**
     * Set through setCards and kept by reference. It must be set before the adapter is asked for
     * its count, because getItemCount reads it directly.
     */
    private ArrayList<FlashCardManager.FlashCard> cards;
    private String title = "";
    /**
     * reverse swaps the main question and answer, and reverse_sub swaps the sub lines. They are
     * independent, so a card can show its main question with the answer's sub line beneath it.
     */
    private boolean reverse = false;
    private boolean reverse_sub = false;
    /**
     * When true the question text is centred, otherwise aligned to the view start; both flags are
     * applied on every bind.
     */
    private boolean isCenteringQue = true;
    private boolean isCenteringQueSub = true;

    /**
     * Resolved once in the constructor so that binding does no theme lookups.
     */
    private int colorOK, colorNG, colorTextOK, colorTextNG;
    private int colorCardBackground;

    /**
     * Looks up a theme attribute, following references, and returns the resolved data field, which
     * holds the colour value for a colour attribute.
     */
    private int getStyledColor(int attr, Context context){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public RecyclerViewAdapterMain(Context context) {
        colorOK = getStyledColor(R.attr.colorCardSwipeRight, context);
        colorNG = getStyledColor(R.attr.colorCardSwipeLeft, context);
        colorTextOK = getStyledColor(R.attr.colorCardSwipeRightText, context);
        colorTextNG = getStyledColor(R.attr.colorCardSwipeLeftText, context);
        colorCardBackground = getStyledColor(R.attr.backgroundCardColor, context);
    }

    /**
     * Keeps the caller's list itself, so removeItem and insertItem change that same list. The
     * adapter is not notified here.
     */
    public void setCards(ArrayList<FlashCardManager.FlashCard> cards){
        this.cards = cards;
    }

    /**
     * Shown as the caption on every card at its next bind.
     */
    public void setTitle(String title){
        this.title = title;
    }

    /**
     * Affects only later binds; rows already on screen keep their text until they are rebound.
     */
    public void setReverse(boolean reverse, boolean reverse_sub){
        this.reverse = reverse;
        this.reverse_sub = reverse_sub;
    }

    public void setCentering(boolean que, boolean que_sub){
        isCenteringQue = que;
        isCenteringQueSub = que_sub;
    }

    /**
     * Swipe state kept by each ViewHolder; NONE means no label is shown.
     */
    public enum CardSwipeDirection{
        SWIPE_DIRECTION_NONE,
        SWIPE_DIRECTION_RIGHT,
        SWIPE_DIRECTION_LEFT,

    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout mParentView;
        CardView mCardView;
        TextView mTextViewPosition;
        TextView mTextViewCaption;
        TextView mTextViewQue;
        TextView mTextViewQueSub;
        TextView mTextViewAns;
        TextView mTextViewAnsSub;
        ImageView mImageViewQue;
        ImageView mImageViewAns;
        ScrollView mScrollView;
        LinearLayout mScrollContentLayout;
        LinearLayout mAnswerLayout;
        FrameLayout mFrameSwipeResult;
        ImageView mImageViewSwipeResult;
        TextView mTextViewSwipeResult;

        public int id;
        /**
         * True once the current touch has moved past the tap threshold; reset on each ACTION_DOWN.
         */
        boolean moving = false;
        public CardSwipeDirection mDirection = CardSwipeDirection.SWIPE_DIRECTION_NONE;
        /**
         * Where the last ACTION_DOWN landed, used to measure how far the touch has travelled.
         */
        float touchX = 0, touchY = 0;
        /**
         * Copies of the adapter's colours, filled in onCreateViewHolder because this static class
         * cannot read the adapter's fields.
         */
        int colorOK, colorNG, colorTextOK, colorTextNG;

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
            mImageViewQue = v.findViewById(R.id.card_view_image_que);
            mImageViewAns = v.findViewById(R.id.card_view_image_ans);

            mFrameSwipeResult = v.findViewById(R.id.frame_card_swipe_result);
            mTextViewSwipeResult = v.findViewById(R.id.text_card_swipe_result);
            mImageViewSwipeResult = v.findViewById(R.id.image_card_swipe_result);
        }


            /**
             * Takes the current horizontal offset of a swipe. A positive dx selects RIGHT and a
             * negative one LEFT. Zero keeps the previous direction, so a card dragged back to
             * exactly 0 keeps its last label, fully transparent. Each call redraws the label,
             * colour and visibility, then sets the fade.
             */
            public void setSwipeDx(float dx) {

                mDirection = (dx > 0) ? CardSwipeDirection.SWIPE_DIRECTION_RIGHT : mDirection;
                mDirection = (dx < 0) ? CardSwipeDirection.SWIPE_DIRECTION_LEFT : mDirection;

                if(mDirection == CardSwipeDirection.SWIPE_DIRECTION_RIGHT){
                    mTextViewSwipeResult.setText(R.string.card_swipe_right);
                    mTextViewSwipeResult.setTextColor(colorTextOK);
                    mTextViewSwipeResult.setVisibility(View.VISIBLE);
                    mImageViewSwipeResult.setBackgroundColor(colorOK);
                    mImageViewSwipeResult.setVisibility(View.VISIBLE);
                    mFrameSwipeResult.setVisibility(View.VISIBLE);
                }
                else if(mDirection == CardSwipeDirection.SWIPE_DIRECTION_LEFT){
                    mTextViewSwipeResult.setText(R.string.card_swipe_left);
                    mTextViewSwipeResult.setTextColor(colorTextNG);
                    mTextViewSwipeResult.setVisibility(View.VISIBLE);
                    mImageViewSwipeResult.setBackgroundColor(colorNG);
                    mImageViewSwipeResult.setVisibility(View.VISIBLE);
                    mFrameSwipeResult.setVisibility(View.VISIBLE);
                }
                else{
                    mTextViewSwipeResult.setText(null);
                    mFrameSwipeResult.setVisibility(View.INVISIBLE);
                    mTextViewSwipeResult.setVisibility(View.INVISIBLE);
                    mImageViewSwipeResult.setVisibility(View.INVISIBLE);
                }

                // fade in the swipe result over the first 256 pixels of travel
                final float fadeWidth = 256;
                // Example: a dx of 64 gives alpha 64 / 256 = 0.25, and a dx of -512 gives 2, which
                // is clamped to 1.
                float alpha = Math.abs(dx);
                alpha = Math.min(1, Math.max(0, alpha / fadeWidth));

                mTextViewSwipeResult.setAlpha(alpha);
                mFrameSwipeResult.setAlpha(alpha);
                mImageViewSwipeResult.setAlpha(alpha);

            }

            /**
             * Sets the label and colours for a direction without touching alpha. Unlike
             * setSwipeDx, it colours the frame rather than the image.
             */
            public void setDirection(CardSwipeDirection direction) {
                // Returns at once when the direction is unchanged, so nothing is redrawn.
                if(mDirection == direction) return;
                mDirection = direction;

                if(mDirection == CardSwipeDirection.SWIPE_DIRECTION_RIGHT){
                    mTextViewSwipeResult.setText(R.string.card_swipe_right);
                    mTextViewSwipeResult.setTextColor(colorTextOK);
                    mTextViewSwipeResult.setVisibility(View.VISIBLE);
                    mFrameSwipeResult.setBackgroundColor(colorOK);
                    mFrameSwipeResult.setVisibility(View.VISIBLE);
                }
                else if(mDirection == CardSwipeDirection.SWIPE_DIRECTION_LEFT){
                    mTextViewSwipeResult.setText(R.string.card_swipe_left);
                    mTextViewSwipeResult.setTextColor(colorTextNG);
                    mTextViewSwipeResult.setVisibility(View.VISIBLE);
                    mFrameSwipeResult.setBackgroundColor(colorNG);
                    mFrameSwipeResult.setVisibility(View.VISIBLE);
                }
                else{
                    mTextViewSwipeResult.setText(null);
                    mFrameSwipeResult.setVisibility(View.INVISIBLE);
                    mTextViewSwipeResult.setVisibility(View.INVISIBLE);
                }

            }


    }

    @Override
    public RecyclerViewAdapterMain.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent; the RecyclerView adds the card itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // Copied here, once per holder, because binding never sets these colours.
        holder.colorOK = colorOK;
        holder.colorNG = colorNG;
        holder.colorTextOK = colorTextOK;
        holder.colorTextNG = colorTextNG;

        // Set once per holder and reading the holder's current fields, so it keeps working after
        // the holder is rebound to another card.
        holder.mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {


                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:{
                        Log.d(TAG, "onTouch: ACTION_MOVE");

                        // a move farther than 30 pixels turns the touch into a scroll instead of a tap
                        float touchXnow = event.getX();
                        float touchYnow = event.getY();
                        // Squared distance is compared with 30 squared, avoiding a square root. A
                        // move of 20 and 25 pixels gives 400 + 625 = 1025 > 900, so it counts as
                        // moving. The or-assignment keeps moving true for the rest of the touch,
                        // even if the finger comes back near its start.
                        holder.moving |= (Math.pow(touchXnow - holder.touchX, 2) + Math.pow(touchYnow - holder.touchY, 2) > 30*30);

                        break;
                    }
                    // Starts a new touch by clearing moving and recording where the touch began.
                    case MotionEvent.ACTION_DOWN:{
                        Log.d(TAG, "onTouch: ACTION_DOWN");
                        holder.moving = false;
                        holder.touchX = event.getX();
                        holder.touchY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        Log.d(TAG, "onTouch: ACTION_UP");
                        // Only a touch that stayed within 30 pixels counts as a tap and toggles
                        // the answer. An answer bound as GONE is not VISIBLE, so the first tap
                        // shows it. Later taps switch between VISIBLE and INVISIBLE, which keeps
                        // the answer's space in the layout.
                        if(!holder.moving) {
                            if( holder.mAnswerLayout.getVisibility() == View.VISIBLE) holder.mAnswerLayout.setVisibility(View.INVISIBLE);
                            else holder.mAnswerLayout.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                }

                // Lets the parent views keep intercepting, so a swipe can still be taken away from
                // the scroll view.
                view.getParent().requestDisallowInterceptTouchEvent(false);

                // Returning false leaves the event to the ScrollView's own handling, so it still
                // scrolls.
                return false;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterMain.ViewHolder holder, int position) {

        // Position text and answer visibility come from fields stored on the card itself, so each
        // bind follows the card's own state.
        FlashCardManager.FlashCard flashCard = cards.get(position);
        holder.mTextViewPosition.setText(flashCard.positionMainActivity);

        holder.mTextViewCaption.setText(title);

        // Each field is parsed as HTML, so markup in the card text shows as formatting.
        Spanned que = Html.fromHtml(flashCard.que);
        Spanned que_sub = Html.fromHtml(flashCard.que_sub);
        Spanned ans = Html.fromHtml(flashCard.ans);
        Spanned ans_sub = Html.fromHtml(flashCard.ans_sub);

        int cardType = flashCard.type;

        holder.mTextViewQue.setTextAlignment((isCenteringQue) ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_VIEW_START);
        holder.mTextViewQueSub.setTextAlignment((isCenteringQueSub) ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_VIEW_START);

        // Type 0 is text only. Images are hidden and the question bitmap is dropped so a recycled
        // holder keeps no old picture. reverse and reverse_sub swap each pair separately.
        if( cardType == 0){
            holder.mImageViewQue.setVisibility(View.GONE);
            holder.mImageViewQue.setImageBitmap(null);
            holder.mImageViewAns.setVisibility(View.GONE);

            holder.mTextViewQue.setText(!reverse ? que : ans);
            holder.mTextViewQueSub.setText(!reverse_sub ? que_sub : ans_sub);
            holder.mTextViewAns.setText(!reverse ? ans : que);
            holder.mTextViewAnsSub.setText(!reverse_sub ? ans_sub : que_sub);
        }
        else
        if(    (cardType == 1)
            | (cardType == 2)
            | (cardType == 3) ){

            // the question of an image card holds the encoded image
            holder.mTextViewQue.setText(!reverse ? "" : ans);
            // With reverse off, the image shows on the question side and the answer text below it.
            // With reverse on, the question shows the answer text, and the image moves to the
            // answer side, whose text is emptied.
            holder.mImageViewQue.setVisibility(!reverse ? View.VISIBLE : View.GONE);
            holder.mImageViewAns.setVisibility(!reverse ? View.GONE : View.VISIBLE);
            ImageView image = !reverse ? holder.mImageViewQue : holder.mImageViewAns;
            // The raw que string is decoded, not its parsed HTML, whichever side shows the image.
            Bitmap bitmap = ImageUtil.convert(flashCard.que, false);
            image.setImageBitmap(bitmap);
            holder.mTextViewAns.setText(reverse ? "" : ans);
            holder.mTextViewQueSub.setText(!reverse_sub ? que_sub : ans_sub);
            holder.mTextViewAnsSub.setText(!reverse_sub ? ans_sub : que_sub);
        }
        else{
            // Any other type shows all four texts as stored and ignores both reverse flags.
            holder.mImageViewQue.setVisibility(View.GONE);
            holder.mImageViewQue.setImageBitmap(null);
            holder.mImageViewAns.setVisibility(View.GONE);

            holder.mTextViewQue.setText(que);
            holder.mTextViewQueSub.setText(que_sub);
            holder.mTextViewAns.setText(ans);
            holder.mTextViewAnsSub.setText(ans_sub);
        }


        // Set from the card on every bind, so a tap toggle made on a previous card does not carry
        // over to a recycled holder.
        holder.mAnswerLayout.setVisibility((flashCard.isAnsShownMainActivity) ? View.VISIBLE : View.GONE);
        // Clears any swipe label left from a previous card. If the holder's direction is already
        // NONE, this call returns without changes.
        holder.setDirection(CardSwipeDirection.SWIPE_DIRECTION_NONE);
        // Then paints the frame in the card background colour, over any colour setDirection may
        // have left.
        holder.mFrameSwipeResult.setBackgroundColor(colorCardBackground);

    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Positions follow the list as changed by removeItem and insertItem.
     */
    public FlashCardManager.FlashCard getItem(int position){
        return  cards.get(position);
    }
    /**
     * Removes the card from the shared list first and notifies after, so the view sees the new
     * count when it animates. A position outside the list makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        Log.d(TAG, "removeItem: "+String.valueOf(position));
        cards.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A position equal to the size appends. notifyItemInserted lets the view animate the one new
     * row instead of rebinding them all.
     */
    public void insertItem(int position, FlashCardManager.FlashCard flashCard){
        cards.add(position, flashCard);
        notifyItemInserted(position);
    }

}
