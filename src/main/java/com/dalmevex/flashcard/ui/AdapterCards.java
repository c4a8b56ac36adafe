/*
 * Backs a ListView of flash cards that are added, removed or cleared one call at a time. getView
 * renders each card as a question, an answer and a checkbox that mirrors the card's flag. Ticking
 * the box writes the flag back into the card, and getRight counts the ticked cards. Row clicks and
 * long clicks go to two empty hooks that a subclass overrides to react.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

/**
 * Adapter for ListView of cards
 */
public class AdapterCards extends BaseAdapter {
	private final static String TAG = "AdapterCards";

	private String sImage;
	private int type;
	private ArrayList<FlashCardManager.FlashCard> cards;

	public AdapterCards(Context context) {
		type = 0;
		sImage = "";
		cards = new ArrayList<FlashCardManager.FlashCard>();
		// The placeholder shown in place of an image question comes from the string resource and
		// replaces the empty default.
		sImage = context.getString(R.string.image);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void addCard(FlashCardManager.FlashCard card) {
		cards.add(card);
	}

	public void removeCard(int position){
		cards.remove(position);
	}

	/**
	 * Returns the live list, so changes made through it change what the adapter shows.
	 */
	public ArrayList<FlashCardManager.FlashCard> getCards() {
		return cards;
	}

	public void clearCard() {
		cards.clear();
	}

	/**
	 * Counts cards whose flag is 0, the value the checkbox stores when ticked.
	 */
	public int getRight() {
		int n = 0;
		for (FlashCardManager.FlashCard card : cards) {
			if (card.getFlag() == 0)
				n++;
		}
		return n;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int i) {
		return cards.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the card's own id rather than its position, so an id stays tied to its card after
		// removals.
		return cards.get(i).id;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		Context context = viewgroup.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView = inflater.inflate(R.layout.row_card, viewgroup, false);

		final FlashCardManager.FlashCard card = cards.get(position);

		if (card != null) {
			// card types 1 and 2 have an image as question
			String que = (card.type == 1
					| card.type == 2) ? (card.que
					.isEmpty() ? "" : sImage) : FlashCardManager
					.getStringAsNSeparated(card.que);

			TextView textView = rowView
					.findViewById(R.id.row_card_que);
			textView.setText(que);

			textView = rowView.findViewById(R.id.row_card_ans);
			textView.setText(FlashCardManager.getStringAsNSeparated(card.ans));

			CheckBox checkBox = rowView
					.findViewById(R.id.row_card_checkbox);
			// For example, a card with flag 1 shows unticked, and clicking its box stores 0.
			boolean isChecked = card.getFlag() == 0;
			checkBox.setChecked(isChecked);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					int flag = checkBox.isChecked() ? 0 : 1; // 1=wrong, 0=right
					card.setFlag(flag);
				}
			});

			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickFlashCard(card);
				}
			});

			// Returning true consumes the long press, so the row's plain click handler does not
			// also fire.
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onLongClickFlashCard(card);
					return true;
				}
			});
		}
		return rowView;
	}

	public void onClickFlashCard(FlashCardManager.FlashCard card) {
		// override method at caller
	}

	public void onLongClickFlashCard(FlashCardManager.FlashCard card) {
		// override method at caller
	}
}
