/*
 * Shows classroom entries as RecyclerView rows, putting each entry's title into a row inflated
 * from row_classroom. A tap on a row calls onClickClassroom with that row's entry. The method is
 * empty here, so reacting to taps means overriding it. The list passed to the constructor is kept
 * by reference and read on every count and bind.
 */
package com.dalmevex.flashcard.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ClassroomManager;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class RecyclerViewAdapterClassroom extends RecyclerView.Adapter<RecyclerViewAdapterClassroom.ViewHolder>{
    private static final String TAG = "AdapterCardSets";
    private ArrayList<ClassroomManager.ClassroomInfo> mClassrooms;


    public RecyclerViewAdapterClassroom(ArrayList<ClassroomManager.ClassroomInfo> values){
        super();
        mClassrooms = values;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_classroom, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterClassroom.ViewHolder holder, int position) {

        // Final so the click listener below captures the entry bound to this row.
        final ClassroomManager.ClassroomInfo aClassroom = mClassrooms.get(position);

        // Only the title is bound. The holder looks up the icon and detail views, but they stay as
        // the layout inflates them.
        holder.mTextViewTitle.setText(aClassroom.sTitle);

        // Replaced on each bind so a recycled row reports the entry it now shows.
        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerViewAdapterClassroom.this.onClickClassroom(aClassroom);

            }
        });
    }

    @Override
    public int getItemCount() {
        return mClassrooms.size();
    }


    /**
     * Empty here; a subclass overrides it to act on the tapped classroom.
     */
    public void onClickClassroom(ClassroomManager.ClassroomInfo info){

    }

    /**
     * Holds the row's child views, found once when the row is inflated.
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
            mTextViewTitle = v.findViewById(R.id.row_classroom_title);
            mTextViewDetail = v.findViewById(R.id.row_classroom_detail);
            mIconImageView = v.findViewById(R.id.row_classroom_icon);
        }

    }
}
