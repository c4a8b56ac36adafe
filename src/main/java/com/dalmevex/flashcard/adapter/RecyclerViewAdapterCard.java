/*
 * Shows a deck's flash cards in a RecyclerView, each row with a drag handle and a check box, and
 * supports a text filter and a narrowed mode. cards is the caller's list, while cardsFiltered is
 * the adapter's own list of what is on screen, and every position passed to the adapter indexes
 * cardsFiltered. setNarrow and the Filter both rebuild cardsFiltered, skipping cards whose
 * isNarrowedDown is true while narrowing is on. getFilterAdjustIndex maps a shown position back to
 * cards, and user actions reach empty hook methods meant for overriding.
 */
package com.dalmevex.flashcard.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.FlashCardManager.FlashCard;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterCard extends RecyclerView.Adapter<RecyclerViewAdapterCard.ViewHolder> implements Filterable {
    private static final String TAG = "AdapterCard";
    private boolean isNarrow = false;
    private int type = 0;
    private String sImage = "";

    private ArrayList<FlashCard> cardsFiltered = new ArrayList<>();
    private ArrayList<FlashCard> cards = new ArrayList<>();

    /**
     * cards keeps the caller's list, and cardsFiltered starts as a separate list holding every
     * card.
     */
    public RecyclerViewAdapterCard(Context context, ArrayList<FlashCard> cards) {
        super();
        this.cards = cards;
        for (FlashCard card : this.cards) {
            cardsFiltered.add(card);
        }
        sImage = context.getString(R.string.image);
    }

    /**
     * Turning narrowing on rebuilds cardsFiltered at once, but turning it off only changes the
     * flag, and cardsFiltered stays as it is until the filter runs again. Nothing is notified
     * here, so the caller must refresh the view.
     */
    public void setNarrow(boolean isNarrow) {
        this.isNarrow = isNarrow;
        if (isNarrow) {
            cardsFiltered.clear();
            for (FlashCard card : cards) {
                if (!card.isNarrowedDown()) {
                    cardsFiltered.add(card);
                }
            }
        }
    }

    public void setType(int i) {//主に問題の画像判定のため
        type = i;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_card_with_drag_handle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FlashCard card = cardsFiltered.get(position);
        String sQue = (type == 1) | (type == 2) ?
                card.que.isEmpty() ? "" : sImage :
                FlashCardManager.getStringAsNSeparated(card.que);
        holder.mTextViewQue.setText(sQue);
        holder.mTextViewAns.setText(FlashCardManager.getStringAsNSeparated(card.ans));

        // Only ACTION_DOWN calls the hook, which receives the holder. Returning true consumes
        // every touch on the handle.
        holder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "onTouch: mDragHandle/ACTION_DOWN");
                    onTouchDragHandle(holder);
                }
                return true;
            }
        });

        //絞り込み状態ならドラッグハンドルを消す
        holder.mDragHandle.setVisibility(isNarrow ? View.GONE : View.VISIBLE);

        // The box shows ticked only for flag 0 on a card whose count is above zero, so a card with
        // count 0 stays unticked even with flag 0.
        boolean isChecked = (card.getFlag() == 0) & (card.getCount() > 0);
        holder.mCheckBox.setChecked(isChecked);
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int flag = ((CheckBox) v).isChecked() ? 0 : 1;
                // Example: a card with count 0 and right count 0 becomes (1, 0, 0) when ticked and
                // (1, 1, 1) when unticked. The right count never goes down here.
                int count = Math.max(card.getCount(), 1);//正解・間違い共に0ならだいたい1回正解した状態にしておく
                int right = Math.max(card.getRightCount(), flag);
                card.setData(count, right, flag);
                onClickCheckBox();//一度記録
            }
        });

        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFlashCard(card);
            }
        });
        holder.mRootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {//一応trueが本当なんだろうけど
                onLongClickFlashCard(card);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardsFiltered.size();
    }

    public FlashCard getItem(int position) {
        return cardsFiltered.get(position);
    }

    /**
     * Looks up the shown card's id in the full list and returns the first matching index. Example:
     * cards with ids [5, 7, 9] shown as [7, 9]; index 1 gives id 9 and returns 2. With no match it
     * returns 0, the same as a real first position.
     */
    public int getFilterAdjustIndex(int index) {
        int id = getItem(index).id;
        for (int i = 0; i < cards.size(); i++) {
            Log.d(TAG, "getFilterAdjustIndex: input=" + index + ", test=" + cards.get(i).id);
            if (cards.get(i).id == id) {
                return i;
            }
        }
        return 0;
    }

    public Filter getFilter() {
        return new Filter() {
            // Runs off the UI thread, as Filter arranges, and reads cards, type and isNarrow as
            // they stand at that moment.
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint.toString();
                boolean isEmptyQuery = query.isEmpty();
                // Built apart from cardsFiltered, which the UI thread reads; publishResults swaps it in.
                ArrayList<FlashCard> filtered = new ArrayList<>();
                Log.d(TAG, "performFiltering: isEmptyQuery=" + isEmptyQuery);
                if (isEmptyQuery) {
                    for (FlashCard card : cards) {
                        if ((isNarrow & card.isNarrowedDown())) {
                            continue;
                        }
                        filtered.add(card);
                    }
                } else {
                    for (FlashCard card : cards) {
                        // Matching is a case-insensitive substring search over que_sub, ans and
                        // ans_sub, plus que for every type except 1, 2 and 3. Example: the query
                        // "Cat" matches a que of "concatenate" for type 0.
                        boolean isSearchTarget = ((type == 1) | (type == 2) | (type == 3)) ?
                                false : card.que.toLowerCase().contains(query.toLowerCase());
                        isSearchTarget |= card.que_sub.toLowerCase().contains(query.toLowerCase());
                        isSearchTarget |= card.ans.toLowerCase().contains(query.toLowerCase());
                        isSearchTarget |= card.ans_sub.toLowerCase().contains(query.toLowerCase());
                        isSearchTarget &= !(isNarrow & card.isNarrowedDown());//絞り込み中の時はチェックの入ってない（解答不能）カードは表示しない
                        if (!isSearchTarget) {
                            continue;
                        }
                        filtered.add(card);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            // Runs on the UI thread, replacing the contents of cardsFiltered in place and
            // redrawing every row.
            protected void publishResults(CharSequence constraint, FilterResults results) {
                cardsFiltered.clear();
                cardsFiltered.addAll((ArrayList<FlashCard>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    public void onClickCheckBox() {

    }

    public void onClickFlashCard(final FlashCard card) {

    }

    public void onLongClickFlashCard(final FlashCard card) {

    }

    public void onTouchDragHandle(final ViewHolder holder) {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mRootLayout;
        TextView mTextViewQue;
        TextView mTextViewAns;
        CheckBox mCheckBox;
        ImageView mDragHandle;
        public int id;

        public ViewHolder(View itemView) {
            super(itemView);
            mRootLayout = itemView.findViewById(R.id.root_layout);
            mTextViewQue = itemView.findViewById(R.id.row_card_que);
            mTextViewAns = itemView.findViewById(R.id.row_card_ans);
            mCheckBox = itemView.findViewById(R.id.row_card_checkbox);

            mDragHandle = itemView.findViewById(R.id.drag_handle);
        }
    }
}
