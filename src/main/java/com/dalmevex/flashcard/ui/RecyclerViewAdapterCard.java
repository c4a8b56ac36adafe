/*
 * Lists the cards of a set with question, answer, a checkbox and a drag handle, and supports text
 * search. It keeps two lists: cards is the caller's full list, and cardsFiltered holds the rows
 * actually shown. Every position-based method works on cardsFiltered. The filter and setNarrow
 * rebuild cardsFiltered from cards, dropping narrowed-down cards while narrowing is on. Checkbox
 * clicks, row clicks, long clicks and drag-handle touches call empty hooks that a subclass
 * overrides.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterCard extends RecyclerView.Adapter<RecyclerViewAdapterCard.ViewHolder> implements Filterable {

    private static final String TAG = "AdapterCard";

    private String sImage;
    /**
     * Card type for the whole adapter. Types 1 and 2 show an image placeholder instead of the
     * question, and the filter skips the question for types 1 to 3.
     */
    private int type;
    /**
     * When true, narrowed-down cards are left out and drag handles are hidden.
     */
    private boolean isNarrow;
    private ArrayList<FlashCardManager.FlashCard> cardsFiltered;

    private ArrayList<FlashCardManager.FlashCard> cards;

    private int colorNonSelectedRow;
    private int colorSelectedRow;

    // data is passed into the constructor
    public RecyclerViewAdapterCard(Context context, ArrayList<FlashCardManager.FlashCard> cards) {
        isNarrow = false;
        type = 0;
        this.cardsFiltered = new ArrayList<>();
        this.cards = cards;
        // The shown list starts as a copy of every card, so all rows appear before any filtering.
        this.cardsFiltered.addAll(cards);
        sImage = context.getString(R.string.image);

        TypedValue typedValue = new TypedValue();
        // Unselected rows get the transparent color; the selected-row color comes from the theme.
        colorNonSelectedRow = ContextCompat.getColor(context, R.color.transparent);
        context.getTheme().resolveAttribute(R.attr.selectedRowColor, typedValue, true);
        colorSelectedRow = typedValue.data;
    }

    /**
     * When turned on, rebuilds cardsFiltered from cards without the narrowed-down ones. The flag
     * is also read by the filter and by onBindViewHolder, which hides the drag handle. No change
     * notification is sent here.
     */
    public void setNarrow(boolean isNarrow) {
        this.isNarrow = isNarrow;
        if (isNarrow) {
            cardsFiltered.clear();
            for (FlashCardManager.FlashCard card : cards) {
                if (!card.isNarrowedDown()) {
                    cardsFiltered.add(card);
                }
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_card_with_drag_handle, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final FlashCardManager.FlashCard card = cardsFiltered.get(position);
        // The row shows the image placeholder, or nothing if the question is empty.
        String que = (type == 2 | type == 1)
                ? card.que.isEmpty() ? "" : sImage
                : FlashCardManager.getStringAsNSeparated(card.que);
        holder.mTextViewQue.setText(que);
        holder.mTextViewAns.setText(FlashCardManager.getStringAsNSeparated(card.ans));
        holder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press is reported, so the hook fires once per touch. Returning
                // true keeps the whole gesture at the handle.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "onTouch: mDragHandle/ACTION_DOWN");
                    onTouchDragHandle(holder);
                }
                return true;
            }
        });
        holder.mDragHandle.setVisibility(isNarrow ? View.GONE : View.VISIBLE);
        Log.d(TAG, "onBindViewHolder: card que=" + card.que + " flag=" + card.getFlag() + " count");
        // The box is ticked only if the flag is 0 and the card has been counted at least once. A
        // card with count 0 shows unticked whatever its flag.
        boolean isChecked = 0 == card.getFlag() & card.getCount() > 0;
        holder.mCheckBox.setChecked(isChecked);
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // isRight ^ 1 turns ticked into 0 and unticked into 1, matching the bind, which
                // shows flag 0 as ticked. For a card with count 0 and right count 0, ticking calls
                // setData(1, 0, 0) and unticking calls setData(1, 1, 1).
                int isRight = checkBox.isChecked() ? 1 : 0;
                int newTotal = Math.max(card.getCount(), 1);  // a clicked card counts at least once
                int newRight = Math.max(card.getRightCount(), (isRight ^ 1));
                card.setData(newTotal, newRight, (isRight ^ 1));
                // Runs after setData, so an override sees the card's updated values.
                onClickCheckBox();
            }
        });

        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index in cardsFiltered captured at bind time, not an index into
                // cards.
                onClickFlashCard(card, position);
            }
        });
        holder.mRootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickFlashCard(card, position);
                return true;
            }
        });
        // Set on every bind, so a recycled row never keeps another card's selection color.
        holder.mRootLayout.setBackgroundColor(card.isSelectedAtFlashCardSetDetailActivity ? colorSelectedRow : colorNonSelectedRow);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return cardsFiltered.size();
    }

    /**
     * Counts selected cards among the shown rows only; hidden cards are not counted.
     */
    public int getSelectedItemCount() {
        int n = 0;
        for (FlashCardManager.FlashCard c : cardsFiltered) {
            if (c.isSelectedAtFlashCardSetDetailActivity) {
                n++;
            }
        }
        return n;
    }

    // convenience method for getting data at click position
    public FlashCardManager.FlashCard getItem(int position) {
        return cardsFiltered.get(position);
    }

    /**
     * Removes only the first shown row with that id and animates its removal. cards is left
     * unchanged, so the next filter pass or setNarrow(true) can list that card again.
     */
    public void removeItemByFlashCardID(int targetId) {
        for (int i = 0; i < cardsFiltered.size(); i++) {
            if (cardsFiltered.get(i).id == targetId) {
                cardsFiltered.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Returns the shown-row index of the card with that id, or -1 if no shown row has it.
     */
    public int getPositionFiltered(int targetId) {
        for (int i = 0; i < cardsFiltered.size(); i++) {
            if (cardsFiltered.get(i).id == targetId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread, reading cards and the adapter's type and
                // isNarrow fields.
                String query = charSequence.toString();
                boolean isEmptyQuery = query.isEmpty();
                // Built apart from cardsFiltered, which the UI thread reads; publishResults swaps it in.
                ArrayList<FlashCardManager.FlashCard> filtered = new ArrayList<>();

                Log.d(TAG, "performFiltering: isEmptyQuery=" + isEmptyQuery);

                // An empty query keeps every card, minus narrowed-down cards while narrowing is
                // on.
                if (isEmptyQuery) {
                    for (FlashCardManager.FlashCard card : cards) {
                        if (!(isNarrow & card.isNarrowedDown())) {
                            filtered.add(card);
                        }
                    }
                } else {
                    for (FlashCardManager.FlashCard card : cards) {
                        // hasImage depends on the adapter's type, not the card's. For types 1 to 3
                        // the question is left out and only the other three texts can match.
                        boolean hasImage = (type == 1) | (type == 2) | (type == 3);
                        boolean queMatches = hasImage ? false : card.que.toLowerCase().contains(query.toLowerCase());
                        // Matching is a case-insensitive substring test; for example, the query
                        // "Cat" matches an answer of "concatenate".
                        boolean matches = queMatches | card.que_sub.toLowerCase().contains(query.toLowerCase())
                                | card.ans.toLowerCase().contains(query.toLowerCase())
                                | card.ans_sub.toLowerCase().contains(query.toLowerCase());
                        if (matches & !(isNarrow & card.isNarrowedDown())) {
                            filtered.add(card);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the UI thread, so cardsFiltered is changed on the same
                // thread that binds rows from it.
                cardsFiltered.clear();
                cardsFiltered.addAll((ArrayList<FlashCardManager.FlashCard>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }

    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTextViewQue;
        TextView mTextViewAns;
        CheckBox mCheckBox;

        LinearLayout mRootLayout;
        View mDragHandle;

        public int id; // unused in this adapter

        public ViewHolder(View itemView) {
            super(itemView);

            mRootLayout = itemView.findViewById(R.id.root_layout);
            mTextViewQue = itemView.findViewById(R.id.row_card_que);
            mTextViewAns = itemView.findViewById(R.id.row_card_ans);
            mCheckBox = itemView.findViewById(R.id.row_card_checkbox);
            mDragHandle = itemView.findViewById(R.id.drag_handle);
        }
    }

    public void onClickCheckBox() {
        // override method at caller
    }

    public void onClickFlashCard(FlashCardManager.FlashCard card, int position) {
        // override method at caller
    }

    public void onLongClickFlashCard(FlashCardManager.FlashCard card, int position) {
        // override method at caller
    }

    public void onTouchDragHandle(ViewHolder holder) {
        // override method at caller
    }

}
