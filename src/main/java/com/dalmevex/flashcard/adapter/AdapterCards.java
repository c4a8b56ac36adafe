/*
 * Backs a ListView of flash cards held in the adapter's own list, showing each card's question and
 * answer with a check box tied to the card's flag. Ticking the box sets the flag to 0 and clearing
 * it sets 1, and getRight counts the cards whose flag is 0. Taps and long presses go to empty
 * hooks meant to be overridden.
 */
package com.dalmevex.flashcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.FlashCardManager.FlashCard;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class AdapterCards extends BaseAdapter {
    private static final String TAG = "AdapterCards";
    private int type = 0;
    private String sImage = "";

    public AdapterCards(Context context) {
        super();
        // The image label text is fetched once here and shown in place of the question for
        // image-type cards.
        sImage = context.getString(R.string.image);
    }

    private ArrayList<FlashCard> cards = new ArrayList<>();

    public void setType(int i) {//主に問題の画像判定のため
        type = i;
    }

    public void addCard(FlashCard item) {
        cards.add(item);
    }

    public void removeCard(int index) {
        cards.remove(index);
    }

    public ArrayList<FlashCard> getCards() {
        return cards;
    }

    public void clearCard() {
        cards.clear();
    }

    public int getRight() {
        int score = 0;
        for (FlashCard card : cards) {
            // Counts cards with flag 0, the same state that shows a ticked box. For flags [0, 1,
            // 0] the result is 2.
            if (card.getFlag() == 0) {
                score++;
            }
        }
        return score;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {//positionで検索
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {//indexで検索
        // Returns the card's own id, not its position.
        return cards.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A fresh row is inflated for each call, so the listeners set below always belong to this
        // position's card.
        View rowView = inflater.inflate(R.layout.row_card, parent, false);

        final FlashCard card = cards.get(position);
        if (card != null) {
            // For type 1 or 2 the question shows the image label, or an empty string when the
            // question is empty. Other types show the question through getStringAsNSeparated.
            String sQue = (type == 1) | (type == 2) ?
                    card.que.isEmpty() ? "" : sImage :
                    FlashCardManager.getStringAsNSeparated(card.que);
            ((TextView) rowView.findViewById(R.id.row_card_que)).setText(sQue);
            ((TextView) rowView.findViewById(R.id.row_card_ans)).setText(FlashCardManager.getStringAsNSeparated(card.ans));
            boolean isChecked = card.getFlag() == 0;
            final CheckBox checkBox = rowView.findViewById(R.id.row_card_checkbox);
            checkBox.setChecked(isChecked);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes straight into the card object, so getRight sees the change without a
                    // refresh.
                    int flag = ((CheckBox) v).isChecked() ? 0 : 1;
                    card.setFlag(flag);
                }
            });
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickFlashCard(card);
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {//一応trueが本当なんだろうけど
                    onLongClickFlashCard(card);
                    return true;
                }
            });
        }
        return rowView;
    }

    public void onClickFlashCard(final FlashCard card) {

    }

    public void onLongClickFlashCard(final FlashCard card) {

    }

}
