/*
 * Binds a list of card-set summaries to RecyclerView rows, each showing an icon, a title and a
 * detail line. A summary with an empty file name is drawn as a header and any other as a set, and
 * onBindViewHolder resets whatever a recycled row may still show from its previous item. Taps and
 * long presses on a row pass the bound summary to onClickAbstract and onLongClickAbstract. Both
 * are empty here, so a subclass overrides them to act on it.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterCardSets extends RecyclerView.Adapter<RecyclerViewAdapterCardSets.ViewHolder>{
    private static final String TAG = "AdapterCardSets";
    /**
     * Used only to resolve theme colour attributes when tinting set icons.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, and read on every count and bind.
     */
    private ArrayList<FlashCardListManager.FlashCardAbstract> abstracts;

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return abstracts.size();
    }

    public RecyclerViewAdapterCardSets(ArrayList<FlashCardListManager.FlashCardAbstract> values, Context context){
        super();
        abstracts = values;
        mContext = context;
    }

    @Override
    public RecyclerViewAdapterCardSets.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cardset, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterCardSets.ViewHolder holder, int position) {

        // Final so the click listeners created below capture this row's summary.
        final FlashCardListManager.FlashCardAbstract abstractSet = abstracts.get(position);
        if(abstractSet.getFileName().isEmpty()){
            holder.mTextViewDetail.setVisibility(View.GONE);
            // A recycled row may carry the tint of an archived or normal set.
            holder.mIconImageView.clearColorFilter();
            // an entry without a file is a header: either outside any bundle or the bundle itself
            if(abstractSet.getDirName().isEmpty()){
                // A null bitmap leaves the out-of-bundle header without an icon and drops whatever
                // icon a recycled row showed.
                holder.mIconImageView.setImageBitmap(null);
                holder.mTextViewTitle.setText(R.string.out_of_bundle);
            }else {
                holder.mIconImageView.setImageResource(R.drawable.ic_outline_briefcase);
                holder.mTextViewTitle.setText(R.string.as_a_bundle);
            }
        }else {
            // The detail line was hidden if this holder last showed a header, so it is made
            // visible again further down.
            holder.mTextViewTitle.setText(abstractSet.getTitle());
            holder.mTextViewDetail.setText(abstractSet.getDetail());
            holder.mTextViewDetail.setVisibility(View.VISIBLE);

            TypedValue typedValue = new TypedValue();
            // Archived sets get the theme's gray and the others the main colour. Passing true
            // makes resolveAttribute follow references, so data holds the final colour value.
            mContext.getTheme().resolveAttribute(abstractSet.isArchived() ? R.attr.colorGray : R.attr.colorMain, typedValue, true);
            holder.mIconImageView.setColorFilter(typedValue.data);

            // Bundle directories share the briefcase icon with bundle headers; every other set
            // gets the open folder.
            holder.mIconImageView.setImageResource(  (abstractSet.isBundleDir()) ? R.drawable.ic_outline_briefcase : R.drawable.ic_outline_folder_open);
        }

        // Listeners are replaced on every bind, so a recycled holder reports the summary it now
        // shows rather than an earlier one.
        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerViewAdapterCardSets.this.onClickAbstract(abstractSet);
            }
        });

        holder.mRootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                RecyclerViewAdapterCardSets.this.onLongClickAbstract(abstractSet);
                // Returning true consumes the long press, so no plain click fires after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return abstracts.size();
    }


    /**
     * Empty here; a subclass overrides it to react to a tap on a row.
     */
    public void onClickAbstract(FlashCardListManager.FlashCardAbstract abstractSet){

    }

    /**
     * Empty here; a subclass overrides it to react to a long press on a row.
     */
    public void onLongClickAbstract(FlashCardListManager.FlashCardAbstract abstractSet){

    }


    /**
     * Caches the row's child views, which are looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView mIconImageView;
        LinearLayout mRootLayout;
        TextView mTextViewTitle;
        TextView mTextViewDetail;
        public int id;

        public ViewHolder(View v){
            super(v);
            mRootLayout = v.findViewById(R.id.root_layout);
            mTextViewTitle = v.findViewById(R.id.row_cardset_title);
            mTextViewDetail = v.findViewById(R.id.row_cardset_detail);
            mIconImageView = v.findViewById(R.id.row_cardset_icon);
        }
    }


}
