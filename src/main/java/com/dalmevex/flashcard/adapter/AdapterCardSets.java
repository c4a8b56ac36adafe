/*
 * Binds card-set summaries to RecyclerView rows that show a title and a detail. Taps and long
 * presses go to two empty hook methods, which a subclass overrides as the search screen does.
 */
package com.dalmevex.flashcard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class AdapterCardSets extends RecyclerView.Adapter<AdapterCardSets.ViewHolder> {
    private static final String TAG = "AdapterCardSets";
    private ArrayList<FlashCardListManager.FlashCardAbstract> abstracts;

    public AdapterCardSets() {
        abstracts = new ArrayList<>();
    }
    /**
     * Keeps the caller's list itself rather than a copy, so rows follow the caller's changes once
     * notifyDataSetChanged is called. The no-argument constructor starts with its own empty list.
     */
    public AdapterCardSets(ArrayList<FlashCardListManager.FlashCardAbstract> abstracts) {
        this.abstracts = abstracts;
    }
    public int getCount() {
        return abstracts.size();
    }

    public void onClickAbstract(final FlashCardListManager.FlashCardAbstract object) {

    }

    public void onLongClickAbstract(final FlashCardListManager.FlashCardAbstract object) {

    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_cardset, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return abstracts.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners are set on every bind and capture the item at this position, so a recycled row
        // reports the item it currently shows.
        final FlashCardListManager.FlashCardAbstract fAbstract = abstracts.get(position);
        holder.mTextViewTitle.setText(fAbstract.getTitle());
        holder.mTextViewDetail.setText(fAbstract.getDetail());
        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbstract(fAbstract);
            }
        });
        holder.mRootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {//一応trueが本当なんだろうけど
                onLongClickAbstract(fAbstract);
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mRootLayout;
        TextView mTextViewTitle;
        TextView mTextViewDetail;
        public int id;

        public ViewHolder(View itemView) {
            super(itemView);
            // These lookups run once per holder, and row_cardset must contain root_layout as a
            // LinearLayout along with both text ids.
            mRootLayout = itemView.findViewById(R.id.root_layout);
            mTextViewTitle = itemView.findViewById(R.id.row_cardset_title);
            mTextViewDetail = itemView.findViewById(R.id.row_cardset_detail);
        }
    }
}
