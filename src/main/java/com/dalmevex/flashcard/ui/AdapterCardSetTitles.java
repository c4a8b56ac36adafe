/*
 * Supplies a ListView with one row per string in titles. Each row is inflated from
 * row_cardset_preview and shows its title in the text view. The list starts empty and is replaced
 * as a whole through setTitles.
 */
package com.dalmevex.flashcard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmevex.flashcard.R;

import java.util.ArrayList;

public class AdapterCardSetTitles extends BaseAdapter {
	private final static String TAG = "AdapterCardSets";

	private ArrayList<String> titles;

	public AdapterCardSetTitles(Context context) {
		titles = new ArrayList<String>();
	}

	public void setTitles(ArrayList<String> titles) {
		// Keeps the caller's list by reference and sends no notification, so the ListView shows
		// the new titles only after notifyDataSetChanged is called.
		this.titles = titles;
	}

	@Override
	public Object getItem(int i) {
		return titles.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Item ids are just the row positions.
		return i;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		Context context = viewgroup.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView = inflater.inflate(R.layout.row_cardset_preview,
				viewgroup, false);
		TextView textView = rowView
				.findViewById(R.id.row_cardset_title);
		textView.setText(titles.get(i));
		return rowView;
	}
}
