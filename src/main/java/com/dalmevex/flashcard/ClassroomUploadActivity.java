/*
 * Lets the user pick a card-set file to upload to a classroom and returns it to the caller. It
 * lists the app's files directory or one bundle directory inside it. Tapping a bundle opens it,
 * and tapping a file returns its file_name and dir_name with RESULT_OK. Back inside a bundle
 * returns to the top level instead of closing.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;

import java.io.File;

public class ClassroomUploadActivity extends AppCompatActivity {
	final private String TAG = "ClassroomUploadActivity";

	/**
	 * ui
	 */
	private RecyclerView mRecyclerView;

	/**
	 * save field
	 */
	// get an item from this
	private FlashCardListManager mFlashCardListManager;
	private RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;

	// currently shown directory
	private String mDirName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_file);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// reloadFiles("") at the end of onCreate sets this back to empty, so the list always
			// opens at the top level.
			mDirName = extras.getString("dir_name", "");
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Drawable upArrow = ContextCompat.getDrawable(ClassroomUploadActivity.this, R.drawable.ic_outline_arrow_back);
		TypedValue typedValue = new TypedValue();
		// Tints the back arrow with the theme's colorToolbarIcon so it matches the toolbar.
		getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
		upArrow.setTint(typedValue.data);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_upload_studyset_to_classroom);

		mFlashCardListManager = new FlashCardListManager(ClassroomUploadActivity.this, false, true);

		// recycler view
		mRecyclerView = findViewById(R.id.recyclerview);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, this) {
			@Override
			public void onClickAbstract(FlashCardListManager.FlashCardAbstract flashCardAbstract) {
				// Bundle entries open in place; only plain files end the activity.
				if (flashCardAbstract.isBundleDir()) {
					reloadFiles(flashCardAbstract.getDirName());
				} else {
					String fileName = flashCardAbstract.getFileName();
					Log.d(TAG, "onClickAbstract: " + flashCardAbstract.getTitle()
							+ "dir/file=" + mDirName + "/" + fileName);

					Intent intent = new Intent();
					Bundle extras = new Bundle();
					// The caller gets the file name together with the folder it was found in,
					// which is empty for top-level files.
					extras.putString("file_name", fileName);
					extras.putString("dir_name", mDirName);
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};
		mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
		mRecyclerView.addItemDecoration(new RecyclerDivider(this));

		reloadFiles("");
	}

	/**
	 * Sets mDirName first so later clicks and back presses know where the list is; a non-empty
	 * name is resolved to a directory through searchFileByString.
	 */
	private void reloadFiles(String fileBundleName) {
		mDirName = fileBundleName;
		File dir = mDirName.isEmpty() ?
				getFilesDir() :
				new FlashCardManager(ClassroomUploadActivity.this)
						.searchFileByString(fileBundleName, "");
		mFlashCardListManager.loadListFromStorage(dir);
		if (!mDirName.isEmpty()) {
			// add go to previous dir
			FlashCardListManager.FlashCardAbstract backFca = new FlashCardListManager.FlashCardAbstract("");
			backFca.setDirName(mDirName);
			mFlashCardListManager.mFlashCardAbstracts.add(0, backFca);
		}
		// The adapter was built on mFlashCardAbstracts, so it is told to redraw after the reload.
		mRecyclerViewAdapterCardSets.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Bundles are only opened from the top level, so one step back always lands at the root.
		if (mDirName.isEmpty()) {
			super.onBackPressed();
		} else {
			reloadFiles("");
		}
	}
}
