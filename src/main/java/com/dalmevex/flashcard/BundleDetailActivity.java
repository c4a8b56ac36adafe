/*
 * Lists the card sets stored in one bundle directory and lets the user open, play, create, import,
 * archive, rename, move, upload or delete them. onCreate reads the bundle's "abs" record through
 * mAbstractManager for the title and looks up the directory as mDir. onResume and most changing
 * actions reload mFlashCardListManager from mDir and then notify the adapter. Bottom sheets and
 * alert dialogs report back through onClick, onPositiveClick and onNeutralClick, and launched
 * activities report back through onActivityResult by request code. Import is a chain: file picker,
 * then ReadCsvActivity, then EditAbstractActivity, then a save of the application-wide
 * FlashCardManager under a new file name.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;
import com.dalmevex.flashcard.web.HttpPostAsync;
import com.dalmevex.flashcard.web.UploadAsyncTask;

import java.io.File;

/**
 * The two interfaces supply the onClick(int, String) callback for bottom-sheet choices and the
 * positive, negative and neutral button callbacks for the alert dialogs shown here.
 */
public class BundleDetailActivity extends AppCompatActivity
        implements OnClickListener, OnClickButtonListener{
    /**
     * Built over mFlashCardListManager.mFlashCardAbstracts, so the adapter sees the list in place;
     * every reload of that list is followed by notifyDataSetChanged.
     */
    RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;

    /**
     * Holds the abstracts of the card-set files in mDir. It is refilled by loadListFromStorage and
     * also backs the file-name lookup in the suggest-hashtag flow.
     */
    private FlashCardListManager mFlashCardListManager;
    /**
     * Holds the bundle's own "abs" record. Its title and detail feed the toolbar and the edit
     * menu, and it is saved again when that abstract is edited.
     */
    private FlashCardManager mAbstractManager;
    private final String TAG = "BundleDetailActivity";
    /**
     * Stays null when the intent carried no extras, since it is only set inside that branch of
     * onCreate.
     */
    private File mDir;
    /**
     * Bundle directory name from the "dir_name" extra, passed on to every child activity and to
     * every file read, search and save in this class.
     */
    private String mDirName;
    /**
     * Read once in onCreate from the "pref" preferences with an empty default. It goes with lang
     * into every server post.
     */
    private String user_id;
    private String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlashCardListManager = new FlashCardListManager(this, false, true);
        mAbstractManager = new FlashCardManager(this);
        // Without extras neither the directory name nor the abstract file is loaded, yet the title
        // lookup below still runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDirName = bundle.getString("dir_name");
            Log.d(TAG, "onCreate: mDirName=" + mDirName);
            // Loads the bundle's abstract so its title is ready for the toolbar set a few lines
            // down.
            mAbstractManager.readFileByString("abs", mDirName);
            // The directory name is searched with an empty second argument, and the result becomes
            // the folder the list is loaded from and new file names are made in.
            mDir = mAbstractManager.searchFileByString(mDirName, "");
            Log.d(TAG, "onCreate: dirName=" + mDirName + ", abs_title=" + mAbstractManager.getFlashCardSet().getKey("title"));

        }
        setContentView(R.layout.activity_bundle_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The back arrow is tinted with the theme's colorToolbarIcon. resolveAttribute with
        // resolveRefs true leaves the final color value in typedValue.data.
        final Drawable upArrow = getDrawable(R.drawable.ic_outline_arrow_back);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String dirTitle = mAbstractManager.getFlashCardSet().getKey("title");
        getSupportActionBar().setTitle(dirTitle);

        // user_id falls back to an empty string when none is stored. It is read only here, so a
        // later change shows up only once the activity is recreated.
        SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
        user_id = sp.getString(RootActivity.KEY_USER_ID_PREF, "");
        lang = InitApplication.getLang();

        RecyclerView rv = findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(layoutManager);

        // An anonymous subclass of the adapter handles the item taps, so both handlers can reach
        // mDirName and start activities from this screen.
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, this){
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract fcab) {
                Log.d(TAG, "onClickAbstract: " + fcab.getTitle());
                // call FlashCardSetDetailActivity
                final String fileName = fcab.getFileName();
                Bundle b = new Bundle();
                b.putString("file_name", fileName);
                b.putString("dir_name", mDirName);
                Intent intent = new Intent(getApplicationContext(), FlashCardSetDetailActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }

            @Override
            public void onLongClickAbstract(FlashCardListManager.FlashCardAbstract fcab) {
                Log.d(TAG, "onClickAbstract: " + fcab.getTitle());
                // A long press opens the shared bottom sheet with the set's archive state, title
                // and file name but no sheet type. The item choices are handled in onClick(int,
                // String) by their bottom_sheet ids.
                BottomSheetDialogFragment bsdf = new RootActivity.RootActivityBottomSheetDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_archived", fcab.isArchived());
                bundle.putString("title", fcab.getTitle());
                bundle.putString("file_name", fcab.getFileName());
                bsdf.setArguments(bundle);
                bsdf.show(getSupportFragmentManager(), bsdf.getTag());
            }
        };
        rv.setAdapter(mRecyclerViewAdapterCardSets);

        RecyclerDivider divider = new RecyclerDivider(this);
        rv.addItemDecoration(divider);

        final FloatingActionButton fabAdd = findViewById(R.id.fab_add);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog for choices
                BottomSheetDialogFragment bsdf = new RootActivity.RootActivityBottomSheetDialog();
                // The sheet type is set to file creation and the directory is passed along. Its
                // create and import choices arrive in onClick as bottom_sheet_create_studyset and
                // bottom_sheet_import.
                Bundle bundle = new Bundle();
                bundle.putInt("key_bottom_sheet_type", RootActivity.RootActivityBottomSheetDialog.BOTTOM_SHEET_TYPE_CREATE_FILE);
                bundle.putString("dir_name", mDirName);
                bsdf.setArguments(bundle);
                bsdf.show(getSupportFragmentManager(), bsdf.getTag());
            }
        });

        final FloatingActionButton fabPlay = findViewById(R.id.fab_start);
        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the application-wide manager with the abstract first and then every file
                // in the directory, so MainActivity plays the whole bundle. Request code 1002 has
                // no case in onActivityResult and falls to default.
                FlashCardManager flashCardManager = ((InitApplication) getApplication()).mFlashCardManager;
                flashCardManager.readFileByString("abs", mDirName);
                flashCardManager.readFilesInDirByString(mDirName);
                Bundle bundle = new Bundle();
                bundle.putString("file_name", "abs");
                bundle.putString("dir_name", mDirName);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1002);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // This also runs right after onCreate, so the first list load happens here. Sets changed
        // in child activities show up when the user returns.
        mFlashCardListManager.loadListFromStorage(mDir);
        mRecyclerViewAdapterCardSets.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            // The picker returned a document; data.getData() below holds its URI.
            case RootActivity.REQUEST_CODE_FILE_CHOOSE:
                if (resultCode == RESULT_OK) {
                    // Pending changes in the shared manager are written out first because it is
                    // replaced with a fresh FlashCardManager right after. That fresh instance is
                    // what the later import branch saves.
                    if (((InitApplication)getApplication()).mFlashCardManager.isNeedOverwrite) {
                        ((InitApplication)getApplication()).mFlashCardManager.saveFile(true);
                    }
                    // Reset the shared manager and import the selected file with ReadCsvActivity
                    ((InitApplication)getApplication()).mFlashCardManager = new FlashCardManager(this);
                    // The new file name is picked inside mDir before ReadCsvActivity starts and is
                    // handed to it together with the picked URI.
                    final String newFileName = FlashCardListManager.createNewFileName(this, mDir);
                    Uri uri = data.getData();
                    final Intent intent = new Intent(this, ReadCsvActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("file_name", newFileName);
                    bundle.putString("dir_name", mDirName);
                    bundle.putParcelable("import_url", uri);
                    Log.d(TAG, "onActivityResult: uri=" + uri.getPath());
                    intent.putExtras(bundle);
                    // The CSV reader's result comes back to the case just below.
                    startActivityForResult(intent, RootActivity.REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY);
                }
                break;
            // After a successful read, the editor is opened to ask for a title and detail. Its
            // result is routed under REQUEST_CODE_IMPORT_TEXTFILE, so it lands in the shared
            // import branch further down.
            case RootActivity.REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Ask for title and detail of the imported card set
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", FlashCardManager.TYPE_NOT_DETERMINED);
                    Intent intent = new Intent(this, EditAbstractActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, RootActivity.REQUEST_CODE_IMPORT_TEXTFILE);
                }
                break;
            // The same request code is used for the bundle's own abstract, with file_name "abs"
            // from the edit menu, and for a single set from the suggest-hashtag flow.
            case RootActivity.REQUEST_CODE_EDIT_ABSTRACT:
            {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // Missing extras fall back to a fixed file name and to the no_title and
                        // no_detail strings.
                        String fileName = bundle.getString("file_name", "0000000000000000000.txt");
                        String title = bundle.getString("title", getString(R.string.no_title));
                        String detail = bundle.getString("detail", getString(R.string.no_detail));
                        if (fileName.equals("abs")) {
                            // The collapsing toolbar shows the new title at once, and the abstract
                            // record is then rewritten with the new keys.
                            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
                            collapsingToolbarLayout.setTitle(title);

                            mAbstractManager.getFlashCardSet().keyMap.put("title", title);
                            mAbstractManager.getFlashCardSet().keyMap.put("detail", detail);
                            mAbstractManager.saveFile(true);
                        } else {
                            // A fresh manager edits the chosen set on disk. Marking it
                            // UPLOADBLE_UPLOADABLE lets uploadCardSet go on to the card count and
                            // the upload task instead of stopping at the "already uploaded" or
                            // "download" states.
                            FlashCardManager manager = new FlashCardManager(getApplicationContext());
                            manager.readFileByString(fileName, mDirName);
                            manager.getFlashCardSet().keyMap.put("title", title);
                            manager.getFlashCardSet().keyMap.put("detail", detail);
                            manager.getFlashCardSet().setKey("is_uploadable", FlashCardManager.UPLOADBLE_UPLOADABLE);
                            manager.saveFile(true);
                        }
                    }
                }
            } break;
            // Creating a new set and finishing an import share the extraction of title, detail and
            // type, where type defaults to TYPE_DEFAULT.
            case RootActivity.REQUEST_CODE_ADD_CARDSET:
            case RootActivity.REQUEST_CODE_IMPORT_TEXTFILE:
            {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String title = bundle.getString("title", getString(R.string.no_title));
                    String detail = bundle.getString("detail", getString(R.string.no_detail));
                    int type = bundle.getInt("type", FlashCardManager.TYPE_DEFAULT);
                    // Import path: the shared manager, reset before ReadCsvActivity ran, gets a
                    // new name in mDir, the abstract, the type and the directory, and is saved.
                    // The list is not reloaded here; onResume does it on return.
                    if (requestCode == RootActivity.REQUEST_CODE_IMPORT_TEXTFILE){
                        String fileName = FlashCardListManager.createNewFileName(this, mDir);
                        ((InitApplication)getApplication()).mFlashCardManager.setFileName(fileName);
                        ((InitApplication)getApplication()).mFlashCardManager.setAbstract(title, detail);
                        ((InitApplication)getApplication()).mFlashCardManager.getFlashCardSet().setKey("type", String.valueOf(type));
                        ((InitApplication)getApplication()).mFlashCardManager.setDirName(mDirName);
                        ((InitApplication)getApplication()).mFlashCardManager.saveFile(true);
                        Bundle b = new Bundle();
                        b.putString("dir_name", mDirName);
                        b.putString("file_name", fileName);
                        Intent intent = new Intent(this, FlashCardSetDetailActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                    else {
                        // Create path: an empty set is made under a new name and given its
                        // abstract, directory and type. It is saved before the list reload so the
                        // reload can find it, and then its detail screen is opened.
                        FlashCardManager manager = new FlashCardManager(getApplicationContext());
                        final String newFileName = FlashCardListManager.createNewFileName(getApplicationContext(), mDir);
                        manager.createNewFlashCardSet(newFileName);
                        manager.setAbstract(title, detail);
                        manager.setDirName(mDirName);
                        manager.getFlashCardSet().setKey("type", String.valueOf(type));
                        manager.saveFile(true);
                        mFlashCardListManager.loadListFromStorage(mDir);
                        mRecyclerViewAdapterCardSets.notifyDataSetChanged();

                        Bundle b = new Bundle();
                        b.putString("dir_name", mDirName);
                        b.putString("file_name", newFileName);
                        Intent intent = new Intent(getApplicationContext(), FlashCardSetDetailActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);

                    }
                }
            } break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The result of super is returned, so the inflated menu is shown as the base class
        // decides.
        getMenuInflater().inflate(R.menu.menu_bundle_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation returns true at once. The other handled items break out and still pass
            // through super.
            case android.R.id.home:
                onBackPressed();
                return true;
            // file_name "abs" sends the editor's result to the bundle-abstract branch of
            // onActivityResult, which also refreshes the toolbar.
            case R.id.action_edit: {
                Bundle bundle = new Bundle();
                bundle.putString("file_name", "abs");
                bundle.putString("title", mAbstractManager.getFlashCardSet().keyMap.get("title"));
                bundle.putString("detail", mAbstractManager.getFlashCardSet().keyMap.get("detail"));
                Intent intent = new Intent(getApplicationContext(), EditAbstractActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, RootActivity.REQUEST_CODE_EDIT_ABSTRACT);
                break;
            }
            // Request code 1004 has no case in onActivityResult, so the settings result is
            // ignored.
            case R.id.action_settings: {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(getApplicationContext(), SettingCardSetActivity.class);
                bundle.putString("file_name", mAbstractManager.getFileName());
                bundle.putString("dir_name", mDirName);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1004);
            } break;
            // Confirmation carries the abstract's file name. Its positive button reaches the
            // delete case in onPositiveClick, which deletes that name inside mDirName.
            case R.id.action_delete: {
                DialogFragment dialog = new RootActivity.SimpleAlertDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("file_name", mAbstractManager.getFileName());
                bundle.putInt("request_code", RootActivity.REQUEST_CODE_DELETE);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            } break;
            // The directory name is passed as file_name. The upload case in onPositiveClick reads
            // the bundle's abs record by itself in any case.
            case R.id.action_upload: {
                DialogFragment dialog = new RootActivity.SimpleAlertDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("file_name", mDirName);
                bundle.putInt("request_code", RootActivity.REQUEST_CODE_UPLOAD);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles bottom-sheet choices. fileName is the set the sheet was opened for, and it is not
     * used by the create and import choices.
     */
    @Override
    public void onClick(int id, String fileName) {
        Log.d(TAG, "onClick: " + fileName);
        switch (id) {
            // The editor gets a new name in mDir and an undetermined type. The set itself is
            // created only when the result reaches the ADD_CARDSET branch.
            case R.id.bottom_sheet_create_studyset:
                // Call EditAbstractActivity
                Log.d(TAG, "onClick: bottom_sheet_create_studyset");
                final String newFileName = FlashCardListManager.createNewFileName(getApplicationContext(), mDir);
                Bundle bundle = new Bundle();
                bundle.putString("file_name", newFileName);
                bundle.putInt("type", FlashCardManager.TYPE_NOT_DETERMINED);
                Intent intent = new Intent(getApplicationContext(), EditAbstractActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
                break;
            // Goes through the storage-permission check before the picker opens.
            case R.id.bottom_sheet_import:
                // Ask permission before open file gallery
                Log.d(TAG, "onClick: bottom_sheet_import");
                showFileGallery();
                break;
            // The chosen set is loaded into the application-wide manager so MainActivity can use
            // it. An empty set shows no_item and breaks before anything is posted or launched.
            case R.id.bottom_sheet_play: {
                FlashCardManager flashCardManager = ((InitApplication) getApplication()).mFlashCardManager;
                flashCardManager.readFileByString(fileName, mDirName);
                int amount = flashCardManager.getFlashCardSet().getCardAmount();
                if (amount == 0) {
                    Toast.makeText(this, R.string.no_item, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The server is told about the test only when set_id is neither empty nor "0". The
                // body is a form-style query string sent to postdata.php.
                String setId = flashCardManager.getFlashCardSet().getKey("set_id");
                if (!setId.isEmpty() & !"0".equals(setId)) {
                    new HttpPostAsync().execute("postdata.php",
                            "user_id=" + user_id + "&lang=" + lang + "&set_id=" + setId + "&action="
                                    + RootActivity.ACTION_TEST);
                }
                Bundle b = new Bundle();
                b.putString("file_name", fileName);
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.putExtras(b);
                startActivity(i);
                break;
            }
            // Toggles the archive flag. For example, if is_archived equals ARCHIVED, isArchived is
            // true: UNARCHIVED is written, the unarchive action is posted, and the unarchive toast
            // is shown. The reverse happens otherwise.
            case R.id.bottom_sheet_archive: {
                FlashCardManager manager = new FlashCardManager(this);
                manager.readFileByString(fileName, mDirName);
                boolean isArchived = manager.getFlashCardSet().getKey("is_archived").equals(FlashCardManager.ARCHIVED);
                manager.getFlashCardSet().setKey("is_archived", isArchived?FlashCardManager.UNARCHIVED : FlashCardManager.ARCHIVED);
                manager.saveFile(false);
                // The set_id check matches the one in the play case, so only sets with an id other
                // than empty or "0" are reported.
                String setId = manager.getFlashCardSet().getKey("set_id");
                if (!setId.isEmpty() & !"0".equals(setId)) {
                    new HttpPostAsync().execute("postdata.php",
                            "user_id=" + user_id + "&lang=" + lang + "&set_id=" + setId
                                    + "&action=" + (isArchived
                                            ? RootActivity.ACTION_UNARCHIVE_ARCIVE
                                            : RootActivity.ACTION_ARCHIVE));
                }
                mFlashCardListManager.loadListFromStorage(mDir);
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                Toast.makeText(this, isArchived? R.string.result_unarchive_success : R.string.result_archive_success, Toast.LENGTH_SHORT).show();
                break;
            }
            // Confirmation for uploading this set. Its positive button is handled by the upload
            // case of onPositiveClick.
            case R.id.bottom_sheet_upload: {
                DialogFragment dialog = new RootActivity.SimpleAlertDialogFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("file_name", fileName);
                bundle1.putString("dir_name", mDirName);
                bundle1.putInt("request_code", RootActivity.REQUEST_CODE_UPLOAD);
                dialog.setArguments(bundle1);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            } break;
            // Confirmation for deleting this set. Its positive button is handled by the delete
            // case of onPositiveClick.
            case R.id.bottom_sheet_delete: {
                DialogFragment dialog = new RootActivity.SimpleAlertDialogFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("file_name", fileName);
                bundle1.putInt("request_code", RootActivity.REQUEST_CODE_DELETE);
                dialog.setArguments(bundle1);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
                break;
            }
            // Saves the set under a new name in mDir before removing the old file, so the content
            // exists under the new name first. A NullPointerException from a failed lookup is
            // caught, and the list is still reloaded.
            case R.id.bottom_sheet_move: {
                FlashCardManager manager = new FlashCardManager(this);
                manager.readFileByString(fileName, mDirName);
                // rename file
                manager.setFileName(FlashCardListManager.createNewFileName(this, mDir));
                manager.saveFile(false);
                try {
                    manager.searchFileByString(fileName, mDirName).delete();
                }catch(NullPointerException e){e.printStackTrace();}
                mFlashCardListManager.loadListFromStorage(mDir);
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                break;
            }
            // Moving to another bundle is left to MoveToBundleActivity. The list here refreshes in
            // onResume when the user comes back.
            case R.id.bottom_sheet_move_to_bundle: {
                Bundle bundle1 = new Bundle();
                bundle1.putString("file_name", fileName);
                bundle1.putString("dir_name", mDirName);
                Intent intent1 = new Intent(getApplicationContext(), MoveToBundleActivity.class);
                intent1.putExtras(bundle1);
                startActivity(intent1);
            } break;
        }
    }

    @Override
    public void onPositiveClick(int requestCode, String fileName) {
        Log.d(TAG, "onPositiveClick");
        switch (requestCode) {
            // The set is read before deletion because set_id lives in the file and is gone once
            // the file is removed.
            case RootActivity.REQUEST_CODE_DELETE: {
                // delete selected item
                FlashCardManager manager = new FlashCardManager(this);
                manager.readFileByString(fileName, mDirName);
                String setId = manager.getFlashCardSet().getKey("set_id");
                if (!setId.isEmpty() & !"0".equals(setId)) {
                    new HttpPostAsync().execute("postdata.php",
                            "user_id=" + user_id + "&lang=" + lang + "&set_id=" + setId + "&action="
                                    + RootActivity.ACTION_DELETE);
                }
                Log.d(TAG, "onPositiveClick: REQUEST_CODE_DELETE" + " dir=" + mDirName + ", file=" + fileName);
                manager.searchFileByString(fileName, mDirName).delete();
                Toast.makeText(this, R.string.result_delete_success, Toast.LENGTH_SHORT).show();
                mFlashCardListManager.loadListFromStorage(mDir);
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                break;
            }
            // Uploading needs a hashtag on the bundle's abs record. Without one, a suggest-hashtag
            // dialog is shown instead: its positive button opens the editor, and its neutral
            // button uploads anyway through onNeutralClick.
            case RootActivity.REQUEST_CODE_UPLOAD:
                FlashCardManager manager = new FlashCardManager(this);
                manager.readFileByString("abs", mDirName);
                if (manager.getFlashCardSet().hasHashtag()) {
                    uploadCardSet(fileName);
                }
                else {
                    DialogFragment dialog = new RootActivity.SimpleAlertDialogFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("file_name", fileName);
                    bundle1.putInt("request_code", RootActivity.REQUEST_CODE_SUGGEST_HASHTAG);
                    dialog.setArguments(bundle1);
                    dialog.show(getSupportFragmentManager(), dialog.getTag());
                }
                break;
            // The set's title and detail come from the loaded list. A name not found there ends
            // the case without opening anything.
            case RootActivity.REQUEST_CODE_SUGGEST_HASHTAG:
                final FlashCardListManager.FlashCardAbstract fca = mFlashCardListManager
                        .getAbstractFromFileName(fileName);
                if (fca == null) break;
                Bundle bundle = new Bundle();
                bundle.putString("file_name", fileName);
                bundle.putString("dir_name", mDirName);
                bundle.putString("title", fca.getTitle());
                bundle.putString("detail", fca.getDetail());
                Intent intent = new Intent(getApplicationContext(), EditAbstractActivity.class);
                intent.putExtras(bundle);
                // The editor's result comes back with a non-"abs" file name, so the set is saved
                // and marked uploadable.
                startActivityForResult(intent, RootActivity.REQUEST_CODE_EDIT_ABSTRACT);
                break;
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {
        // Cancel only logs, for every request code.
        Log.d(TAG, "onNegativeClick");
    }

    /**
     * On Android 13 and later the check passes no matter what WRITE_EXTERNAL_STORAGE reports.
     * Otherwise the permission must be granted before the picker opens.
     */
    private void showFileGallery() {
        // Ask permission before open file gallery

        boolean isPermitted = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                // Android 13 and later never grant it, and the picker needs none.
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        if (isPermitted) {
            // Opens the system picker for any openable text MIME type. The result arrives under
            // REQUEST_CODE_FILE_CHOOSE.
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/*");
            startActivityForResult(i, RootActivity.REQUEST_CODE_FILE_CHOOSE);
        }
        else {
            // When the permission is missing, it is requested, and onRequestPermissionsResult
            // calls this method again only if it was granted.
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RootActivity.REQUEST_CODE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RootActivity.REQUEST_CODE_EXTERNAL_STORAGE:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial, and nothing else happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFileGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the whole bundle: the task is given "abs" and the directory, not fileName.
     * is_uploadable is read right after the abs load, and the card count is taken after all files
     * in the directory are loaded into the same manager.
     */
    private void uploadCardSet(String fileName) {
        // Upload abs
        String[] params = {"abs", mDirName};
        FlashCardManager manager = new FlashCardManager(this);
        manager.readFileByString("abs", mDirName);
        String isUploadable = manager.getFlashCardSet().getKey("is_uploadable");
        manager.readFilesInDirByString(mDirName);
        Log.d(TAG, "onPositiveClick: is_uploadable=" + isUploadable);
        // The "already uploaded" and "download" states both show the success toast without
        // starting a task. Only other states with at least one card reach UploadAsyncTask.
        if (isUploadable.equals(FlashCardManager.UPLOADBLE_ALREADY_UPLOADED)) {
            Toast.makeText(this, R.string.result_upload_success, Toast.LENGTH_SHORT).show();
        }
        else if (isUploadable.equals(FlashCardManager.UPLOADBLE_DOWNLOAD)) {
            Toast.makeText(this, R.string.result_upload_success, Toast.LENGTH_SHORT).show();
        }
        else if (manager.getFlashCardSet().getCardAmount() == 0) {
            // no item
            Toast.makeText(this, R.string.no_item, Toast.LENGTH_SHORT).show();
        }
        else {
            UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(getApplicationContext());
            // This activity is registered as the task's listener, together with the user id and
            // language sent with the upload.
            uploadAsyncTask.setListener(this, user_id, lang);
            uploadAsyncTask.execute(params);
        }
    }

    /**
     * Builds a listener that reports success only when the output is exactly "UPLOAD.SUCCESS". Any
     * other output shows the failure toast.
     */
    private UploadAsyncTask.Listener createUploadAsyncListener() {
        return new UploadAsyncTask.Listener() {
            @Override
            public void onSuccess(String output) {
                Log.d(TAG, "createUploadAsyncListener onSuccess: " + output);
                if (output.equals("UPLOAD.SUCCESS")) {
                    Toast.makeText(getApplicationContext(), getText(R.string.result_upload_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getText(R.string.result_upload_failed), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onNeutralClick(int requestCode, String fileName) {
        Log.d(TAG, "onNeutralClick: " + fileName);
        if (requestCode == RootActivity.REQUEST_CODE_SUGGEST_HASHTAG) {
            uploadCardSet(fileName);
        }
    }
}
