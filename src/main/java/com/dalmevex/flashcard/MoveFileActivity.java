/*
 * Lets the user pick another study set as a move target. It lists the app's files directory, opens
 * a bundle directory when one is tapped, and returns the chosen set's file and directory names as
 * the activity result. The target must have the source's type and must not be the source itself;
 * otherwise a toast is shown and the screen stays open. Back inside a bundle returns to the top
 * level instead of closing.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;

import java.io.File;

public class MoveFileActivity extends AppCompatActivity {
    private final String TAG = "MoveFileActivity";
    /**
     * Empty while the top-level files directory is shown; otherwise the bundle directory being
     * listed, which is also returned as dir_name.
     */
    private String mDirName = "";
    private String mFileNameFrom = "";
    private String mDirNameFrom = "";
    private int mType = 0;

    // Flash Card Set
    private FlashCardListManager mFlashCardListManager;

    // RecyclerView
    private RecyclerView mRecyclerView;
    private RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_file);

        // Get file name from bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults match FlashCardAbstract's initial file name and an empty directory, meaning
            // a set at the top level.
            mFileNameFrom = extras.getString("file_name", "0000000000000000000.txt");
            mDirNameFrom = extras.getString("dir_name", "");
            mType = extras.getInt("type", 0);
        }
        Log.d(TAG, "onCreate, dir/file=" + mDirNameFrom + "/" + mFileNameFrom + ": TYPE=" + mType);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_outline_arrow_back);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        icon.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get list of flash card set
        // show_archived = false, show_both = true
        mFlashCardListManager = new FlashCardListManager(this, false, true);

        // Generate RecyclerView
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // show_both lists plain sets of either archive state, while bundle directories must be
        // unarchived. The adapter gets the manager's list object itself, which reloadFiles refills
        // in place.
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, this) {
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract fca) {
                if(fca.isBundleDir()) {
                    reloadFiles(fca.getDirName());
                    return;
                }
                String fileName = fca.getFileName();
                int type = fca.getType();
                Log.d(TAG, "onClickAbstract: " + fca.getTitle() + "dir/file=" + mDirName + "/" + fileName);
                // A target counts as the source only if both directory and file name match, since
                // every bundle's file is named abs.
                if(mDirNameFrom.equals(mDirName) & mFileNameFrom.equals(fileName)) {
                    Toast.makeText(getApplicationContext(), R.string.move_file_error_current_study_set, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sets of different types are never offered as targets.
                if(mType != type) {
                    Toast.makeText(getApplicationContext(), R.string.move_file_error_type_mismatch, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Back to parent activity with result
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("file_name", fileName);
                bundle.putString("dir_name", mDirName);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(this));

        // Get list of flash card set
        reloadFiles("");
    }

    /**
     * An empty name lists the files directory; otherwise the File from
     * FlashCardManager.searchFileByString for the bundle name is listed. mDirName is updated first
     * so clicks and Back use the directory now shown. The adapter must already exist, because it
     * is notified here.
     */
    private void reloadFiles(String dirName) {
        mDirName = dirName;
        File filesDir;
        if(dirName.isEmpty()) {
            filesDir = getFilesDir();
        } else {
            FlashCardManager flashCardManager = new FlashCardManager(this);
            filesDir = flashCardManager.searchFileByString(dirName, "");
        }
        mFlashCardListManager.loadListFromStorage(filesDir);
        mRecyclerViewAdapterCardSets.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(mDirName.isEmpty()) {
            super.onBackPressed();
        } else {
            reloadFiles("");
        }
    }
}
