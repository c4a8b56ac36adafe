/*
 * Lets the user move one card file into a bundle directory or into the app's files directory. The
 * file and its current directory come from the launching intent. The list holds the abstracts that
 * reloadFiles keeps, which are the bundle directories plus one extra entry built from an empty
 * string. Clicking an entry moves the file under a newly generated name and closes the screen. The
 * floating button opens EditAbstractActivity, and a confirmed result creates a new bundle
 * directory and reloads the list. The list also reloads on every resume.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;

import java.io.File;
import java.util.Iterator;

public class MoveToBundleActivity extends AppCompatActivity {

    private final String TAG = "MoveToBundleActivity";
    private FlashCardListManager mFlashCardListManager;
    private RecyclerView mRecyclerView;
    private RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;
    /**
     * These hold the card file to move and its current directory, both taken from the launching
     * intent. They stay empty strings when the intent has no extras at all.
     */
    private String mFileName = "";
    private String mDirName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_to_bundle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing file_name extra falls back to the fixed default name. A missing dir_name
            // leaves the empty string, which becomes the source directory for the search at click
            // time.
            mFileName =
                extras.getString("file_name", "0000000000000000000.txt");

            mDirName = extras.getString("dir_name", "");
        }

        Log.d(
            TAG,
            "onCreate, fileName="
                + mFileName
                + ", dirName="
                + mDirName);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.root_activity_bottom_sheet_move_to_bundle);
        setSupportActionBar(toolbar);

        // The close icon is tinted with the theme's colorToolbarIcon attribute and shown as the up
        // button. Pressing it goes to onBackPressed through onOptionsItemSelected.
        Drawable upArrow =
            ContextCompat.getDrawable(this, R.drawable.ic_outline_close);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(
            R.attr.colorToolbarIcon,
            typedValue,
            true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFlashCardListManager = new FlashCardListManager(this, false, true);

        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(
            new LinearLayoutManager(getApplicationContext())
        );

        // The adapter gets the manager's abstract list itself, so reloadFiles has to change that
        // same list in place and then notify the adapter.
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(
            mFlashCardListManager.mFlashCardAbstracts, this) {

            @Override
            public void onClickAbstract(
                FlashCardListManager.FlashCardAbstract abs
            ) {
                String dirName = abs.getDirName();
                Log.d(
                    TAG,
                    "onClickAbstract: "
                        + abs.getTitle()
                        + ", dirName="
                        + dirName
                );
                FlashCardManager manager = new FlashCardManager(
                    getApplicationContext());
                // The file is found by its name inside its source directory. An entry with an
                // empty dirName targets the app's files directory, and any other entry is searched
                // by name with an empty parent directory.
                File file = manager.searchFileByString(mFileName, mDirName);
                File targetDir = null;
                if (dirName.isEmpty()) {
                    targetDir = getFilesDir();
                } else {
                    targetDir = manager.searchFileByString(dirName, "");
                }
                // The file is renamed into the target under a name generated for that directory
                // rather than its old name, and the activity then closes.
                String newName
                    = FlashCardListManager
                        .createNewFileName(getApplicationContext(), targetDir);
                file.renameTo(new File(targetDir, newName));
                finish();
            }
        };
        mRecyclerView.setSelected(true);
        findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the abstract editor in TYPE_ABS mode to create a new bundle. Its title and
                // detail come back in onActivityResult under REQUEST_CODE_ADD_BUNDLE.
                Bundle extras = new Bundle();
                extras.putInt("type", FlashCardManager.TYPE_ABS);
                Intent intent = new Intent(getApplicationContext(),
                    EditAbstractActivity.class);
                intent.putExtras(extras);
                startActivityForResult(
                    intent,
                    RootActivity.REQUEST_CODE_ADD_BUNDLE);
            }
        });

        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(this));
    }

    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode);
        // Only a confirmed new-bundle result is handled here. Missing title and detail extras fall
        // back to the no_title and no_detail strings.
        if (requestCode == RootActivity.REQUEST_CODE_ADD_BUNDLE &&
            resultCode == RESULT_OK) {

            Bundle extras = data.getExtras();
            String title = extras
                .getString("title", getString(R.string.no_title));
            String description = extras
                .getString("detail", getString(R.string.no_detail));

            // A fresh manager creates a directory with a newly generated name, stores the abstract
            // and saves it. The list is then reloaded so the new bundle shows up as a target.
            FlashCardManager manager = new FlashCardManager(this);
            manager.createDir(FlashCardListManager.createNewDirName(this));
            manager.setAbstract(title, description);
            manager.saveFile(true);
            reloadFiles();
        }
    }

    /**
     * Reloads all abstracts from the files directory, removes those that are not bundle
     * directories, and appends one entry built from an empty string. It then refreshes the
     * adapter.
     */
    private void reloadFiles() {
        mFlashCardListManager.loadListFromStorage(getFilesDir());
        Iterator<FlashCardListManager.FlashCardAbstract> iter
            = mFlashCardListManager.mFlashCardAbstracts.iterator();
        while (iter.hasNext()) {
            FlashCardListManager.FlashCardAbstract abs = iter.next();
            if (!abs.isBundleDir()) {
                iter.remove();
            }
        }
        mFlashCardListManager
            .mFlashCardAbstracts
            .add(new FlashCardListManager.FlashCardAbstract(""));
        mRecyclerViewAdapterCardSets.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the targets each time the screen comes back to the foreground.
        reloadFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
