/*
 * Shows quiz results as a list with a score header at position 0, one row per card, and a footer
 * at the last position, so adapter positions are the card index plus one. Cards are managed
 * through the add, remove and clear methods. The header derives its score from how many cards have
 * flag 0, and each row's checkbox writes that flag back to its card when tapped. Theme colours for
 * the card background and divider are resolved once in the constructor and applied as tints on
 * each bind.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterResult
        extends RecyclerView.Adapter<RecyclerViewAdapterResult.ViewHolder> {
    private static final String TAG = "AdapterResult";

    private Context mContext;
    private int colorCardBackground;
    private int colorGrayLine;

    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_CARD = 1;
    private final int VIEW_TYPE_BOTTOM = 2;

    private int type = 0;

    /**
     * Assigned here and again in the constructor, so the list is never null.
     */
    private ArrayList<FlashCardManager.FlashCard> cards = new ArrayList<>();
    /**
     * Localized label shown in a row in place of an image card's question.
     */
    private String sImage = "";

    public RecyclerViewAdapterResult(Context context) {
        mContext = context;
        cards = new ArrayList<>();
        sImage = mContext.getString(R.string.image);

        TypedValue typedValue = new TypedValue();
        // The same TypedValue is reused, so each colour is copied out before the next lookup
        // overwrites it.
        context.getTheme().resolveAttribute(R.attr.backgroundCardColor, typedValue, true);
        colorCardBackground = typedValue.data;
        context.getTheme().resolveAttribute(R.attr.dividerColor, typedValue, true);
        colorGrayLine = typedValue.data;
    }

    public void addCard(FlashCardManager.FlashCard card) {
        cards.add(card);
    }

    /**
     * Takes a card-list index, not an adapter position; for a row position, subtract one to skip
     * the header.
     */
    public void removeCard(int position) {
        cards.remove(position);
    }

    public ArrayList<FlashCardManager.FlashCard> getCards() {
        return cards;
    }

    public void clearCard() {
        cards.clear();
    }

    /**
     * Counts cards whose flag is 0, which is the state a checked row checkbox stores.
     */
    public int getRight() {
        int right = 0;
        for (FlashCardManager.FlashCard card : cards) {
            if (card.getFlag() == 0) right++;
        }
        return right;
    }

    /**
     * Card count only; getItemCount adds two for the header and footer rows.
     */
    public int getCount() {
        return cards.size();
    }

    public FlashCardManager.FlashCard getItem(int i) {
        return cards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return cards.get(i).id;
    }

    @Override
    public void onBindViewHolder(
            final RecyclerViewAdapterResult.ViewHolder vh,
            int position) {
        int viewType = getItemViewType(position);

        // This runs before the view type is checked, so header and footer rows are tinted too and
        // each layout needs an img_card view.
        vh.mImgCard.setColorFilter(colorCardBackground);

        if (viewType == VIEW_TYPE_HEADER) {
            int[] face = {
                    R.drawable.result_1,
                    R.drawable.result_2,
                    R.drawable.result_3,
                    R.drawable.result_4,
                    R.drawable.result_5
            };
            String[] scoreText = mContext.getResources().getStringArray(R.array.score_text);
            int total = getCount();
            int right = getRight();
            // Integer percentage, rounded down. With no cards yet it is 0.
            int percentage = total == 0 ? 0 : right * 100 / total;
            // Each threshold the percentage falls below adds one. So 100 gives 0, 80–99 gives 1,
            // 60–79 gives 2, 35–59 gives 3 and under 35 gives 4; for example, 7 of 10 right is 70%
            // and gives level 2.
            int level = (percentage < 35 ? 1 : 0)
                    + (percentage < 60 ? 1 : 0)
                    + (percentage < 80 ? 1 : 0)
                    + (percentage < 100 ? 1 : 0);
            // The level is already at most 4 here, so the first clamp leaves it unchanged; the
            // second caps it by the length of score_text.
            level = Math.min(level, 5);
            level = Math.min(level, scoreText.length);
            // For example, 7 right of 10 cards reads as the localized score label followed by
            // "7/10".
            String sScore = mContext.getString(R.string.score) +
                    " " + String.valueOf(right) + "/" + String.valueOf(total);
            vh.mFinishTextViewHead.setText(sScore);
            vh.mFinishTextViewText.setText(scoreText[level]);
            vh.mFinishImageViewFace.setImageResource(face[level]);
            return;
        } else if (viewType == VIEW_TYPE_BOTTOM) {
            // nothing to set, done already inflating
            return;
        }

        final FlashCardManager.FlashCard card = cards.get(position - 1); // there is header

        // For types 1 and 2 the row shows the image label instead of the question content, or
        // nothing when the question is empty.
        if ((card.type == 1) | (card.type == 2)) // if image
        {
            String s = card.que.isEmpty() ? "" : sImage; // if no content, no description
            vh.mTextViewQue.setText(s);
        } else {
            vh.mTextViewQue.setText(FlashCardManager.getStringAsNSeparated(card.que));
        }

        vh.mTextViewAns.setText(FlashCardManager.getStringAsNSeparated(card.ans));

        vh.mImgGrayLine.setColorFilter(colorGrayLine);
        // Cards fill adapter positions 1 to cards.size(), so this hides the divider only on the
        // last card row, just above the footer.
        vh.mImgGrayLine.setVisibility(position == cards.size() ? View.INVISIBLE : View.VISIBLE);

        Log.d(
                TAG,
                "onBindViewHolder: card que="
                        + card.que
                        + " flag="
                        + card.getFlag()
                        + " count");

        // If flag is zero, it was checked
        boolean isChecked = card.getFlag() == 0;
        // The listener is replaced on every bind, so a recycled checkbox writes to the card it now
        // shows and not to a card bound earlier.
        vh.mCheckBox.setChecked(isChecked);
        vh.mCheckBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkbox = (CheckBox) v;
                        // Checked maps to flag 0 and unchecked to 1, matching the bind mapping;
                        // the header score shows the change only when the header is rebound.
                        int value = checkbox.isChecked() ? 0 : 1;
                        card.setFlag(value);
                    }
                });
    }

    @Override
    public RecyclerViewAdapterResult.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card row layout is the default; the footer and header types override it.
        int layout = R.layout.row_card_result;
        if (viewType == VIEW_TYPE_BOTTOM) layout = R.layout.row_result_bottom;
        else if (viewType == VIEW_TYPE_HEADER) layout = R.layout.row_result_header;

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new RecyclerViewAdapterResult.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // With no cards the count is 2, so position 0 is the header and position 1 the footer, and
        // no card row exists.
        if (position == 0) return VIEW_TYPE_HEADER;
        else if (position == getItemCount() - 1) return VIEW_TYPE_BOTTOM;

        return VIEW_TYPE_CARD;
    }

    @Override
    public int getItemCount() {
        // The header and footer add two rows beyond the cards.
        return cards.size() + 2;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int id;

        View mRootLayout;
        TextView mTextViewQue;
        TextView mTextViewAns;
        CheckBox mCheckBox;
        View mDragHandle;

        ImageView mImgCard;
        ImageView mImgGrayLine;

        TextView mFinishTextViewHead;
        TextView mFinishTextViewText;
        ImageView mFinishImageViewFace;

        public ViewHolder(View view) {
            super(view);
            mRootLayout = view.findViewById(R.id.root_layout);
            mTextViewQue = view.findViewById(R.id.row_card_que);
            mTextViewAns = view.findViewById(R.id.row_card_ans);
            mCheckBox = view.findViewById(R.id.row_card_checkbox);
            mDragHandle = view.findViewById(R.id.drag_handle);

            mImgCard = view.findViewById(R.id.img_card);
            mImgGrayLine = view.findViewById(R.id.img_gray_line);

            mFinishImageViewFace = view.findViewById(R.id.finish_view_image_score_face);
            mFinishTextViewText = view.findViewById(R.id.finish_view_text_score_text);
            mFinishTextViewHead = view.findViewById(R.id.finish_view_text_score_head);
        }
    }
}
