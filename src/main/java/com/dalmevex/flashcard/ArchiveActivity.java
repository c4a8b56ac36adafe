/*
 * Lists archived card sets read from local storage and lets the user unarchive a set with a tap or
 * delete it with a long press. Each gesture shows SimpleAlertDialogFragment carrying a request
 * code and the set's file or bundle directory name; the positive button calls back into this
 * activity through OnClickButtonListener. onPositiveClick reads the set, posts the matching action
 * to the server when the set has a real set_id, then deletes the file or clears its archive flag
 * and saves. After either action the list is reloaded from storage and the adapter is notified.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;
import com.dalmevex.flashcard.web.HttpPostAsync;

import java.util.Locale;

public class ArchiveActivity extends AppCompatActivity implements OnClickButtonListener {
    private final String TAG = ArchiveActivity.class.getSimpleName();
    /**
     * Bundle key under which the dialog receives the request code that it later hands back to
     * onPositiveClick and onNegativeClick.
     */
    private static final String REQUEST_CODE = "request_code";
    private static final int request_code_delete = 102;
    private static final int request_code_unarchive = 104;
    RecyclerView mRecyclerView;
    FlashCardListManager mFlashCardListManager;
    RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;
    /**
     * uiMode captured at creation, compared in onConfigurationChanged to detect a theme switch.
     */
    private int mUiMode;
    /**
     * Empty when no user id has been stored; it is still sent in server requests.
     */
    private String user_id;
    private String lang;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archieve);
        mUiMode = getResources().getConfiguration().uiMode;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.archive_activity_title);
        setSupportActionBar(toolbar);

        // The back arrow is tinted with the theme's colorToolbarIcon so it matches the toolbar in
        // light and dark modes.
        Drawable drawable = getDrawable(R.drawable.ic_outline_arrow_back);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, value, true);
        drawable.setTint(value.data);

        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        user_id = pref.getString(RootActivity.KEY_USER_ID_PREF, "");

        lang = Locale.getDefault().getLanguage();
        
        // The list must be loaded before the adapter is built, because the adapter is handed
        // mFlashCardAbstracts directly.
        mFlashCardListManager = new FlashCardListManager(this, true, false);
        mFlashCardListManager.loadListFromStorage(getFilesDir());

        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(
                mFlashCardListManager.mFlashCardAbstracts, this) {
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract flashCardAbstract) {
                DialogFragment dialog = new SimpleAlertDialogFragment();
                Bundle bundle = new Bundle();
                // Bundled sets are identified by their directory name and others by their file
                // name; onPositiveClick tells them apart by the "bundle_dir_" substring.
                bundle.putString("file_name",
                        flashCardAbstract.isBundleDir() ? flashCardAbstract.getDirName() : flashCardAbstract.getFileName());
                bundle.putInt(REQUEST_CODE, request_code_unarchive);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }

            @Override
            public void onLongClickAbstract(FlashCardListManager.FlashCardAbstract flashCardAbstract) {
                DialogFragment dialog = new SimpleAlertDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("file_name",
                        flashCardAbstract.isBundleDir() ? flashCardAbstract.getDirName() : flashCardAbstract.getFileName());
                // Long press uses the delete code, so the same dialog shows delete texts instead
                // of unarchive texts.
                bundle.putInt(REQUEST_CODE, request_code_delete);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        };
        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(this));
    }

    /**
     * Only a uiMode change, e.g. switching to night mode, recreates the activity so the theme is
     * reapplied; other changes keep the current instance.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        int uiMode = newConfig.uiMode;
        if(mUiMode != uiMode) {
            recreate();
        }
    }

    /**
     * The toolbar's home arrow behaves exactly like the system back button.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested class so the fragment manager can re-instantiate it on recreation without
     * holding the activity.
     */
    public static class SimpleAlertDialogFragment extends DialogFragment {
        private static String TAG = SimpleAlertDialogFragment.class.getSimpleName();
        private OnClickButtonListener mListener;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final int request_code;
            final String file_name;

            Bundle bundle = getArguments();
            // Without arguments the dialog falls back to unarchive and a placeholder file name.
            int _request_code = request_code_unarchive;
            String _file_name = "0000000000000000000.txt";
            if(bundle != null) {
                _request_code = bundle.getInt(REQUEST_CODE, request_code_unarchive);
                _file_name = bundle.getString("file_name",
                        "0000000000000000000.txt");
            }
            file_name = _file_name;

            int title_int;
            int message_int;
            int positive_int;
            int negative_int;

            // Any request other than unarchive is treated as delete
            if(_request_code != request_code_unarchive) {
                title_int = R.string.dialog_delete_title;
                message_int = R.string.dialog_delete_content;
                _request_code = request_code_delete;
                positive_int = R.string.dialog_delete_positive;
                negative_int = R.string.dialog_delete_negative;
            } else {
                title_int = R.string.dialog_unarchive_title;
                message_int = R.string.dialog_unarchive_content;
                positive_int = R.string.dialog_unarchive_positive;
                negative_int = R.string.dialog_unarchive_negative;
            }
            // Final copies are needed because the anonymous button listeners below capture them.
            request_code = _request_code;

            builder.setMessage(message_int)
                    .setTitle(title_int)
                    .setPositiveButton(positive_int, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onPositiveClick(request_code, file_name);
                }
            }).setNegativeButton(negative_int, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onNegativeClick(request_code);
                }
            });


            return builder.create();
        }


        /**
         * The host activity, which implements OnClickButtonListener, becomes the receiver of both
         * button clicks.
         */
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            try {
                mListener = (OnClickButtonListener) context;
            } catch(ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for the dialog's positive button; request_code selects delete or unarchive, and
     * file_name is the value the dialog was given.
     */
    @Override
    public void onPositiveClick(int request_code, String file_name) {
        Log.d(TAG, "onPositiveClick");
        FlashCardManager flashCardManager;

        String dir_name = "";

        // A bundle is stored as a directory whose set data lives in a file named "abs", so the
        // name is moved into dir_name and "abs" is read from it.
        if(file_name.contains("bundle_dir_")) {
            dir_name = file_name;
            file_name = "abs";
        }

        switch(request_code) {
            case request_code_delete:
                flashCardManager = new FlashCardManager(this);

                // The set is read first only to obtain its set_id for the server request.
                flashCardManager.readFileByString(file_name, dir_name);

                String set_id = flashCardManager.getFlashCardSet().getKey("set_id");

                // Upload is assumed only when set_id is non-empty and not "0"; e.g. "57" posts the
                // delete, while "" or "0" deletes locally only.
                boolean is_upload_filled = !set_id.isEmpty();
                is_upload_filled = is_upload_filled & !"0".equals(set_id);


                if(is_upload_filled) {
                    String[] param = new String[2];
                    param[0] = "postdata.php";
                    param[1] = "user_id=" + user_id
                            + "&lang=" + lang
                            + "&set_id=" + set_id
                            + "&action=" + RootActivity.ACTION_DELETE_ARCIVE;

                    // Fire-and-forget: no listener is set, so the local delete below proceeds
                    // whatever the server replies.
                    new HttpPostAsync().execute(param);
                }

                // Deletes the file that searchFileByString resolves for the same file and
                // directory pair used when reading.
                flashCardManager.searchFileByString(file_name, dir_name).delete();

                Toast.makeText(this, R.string.result_delete_success, Toast.LENGTH_SHORT).show();

                // Reloading from storage and then notifying the adapter refreshes the list shown
                // on screen.
                mFlashCardListManager.loadListFromStorage(getFilesDir());
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                break;
            case request_code_unarchive:

                flashCardManager = new FlashCardManager(this);
                flashCardManager.readFileByString(file_name, dir_name);

                String set_id1 = flashCardManager.getFlashCardSet().getKey("set_id");

                boolean is_upload_filled1 = !set_id1.isEmpty();
                is_upload_filled1 = is_upload_filled1 & !"0".equals(set_id1);

                if(is_upload_filled1) {
                    String[] param2 = new String[2];
                    param2[0] = "postdata.php";
                    param2[1] = "user_id=" + user_id
                            + "&lang=" + lang
                            + "&set_id=" + set_id1
                            + "&action=" + RootActivity.ACTION_UNARCHIVE_ARCIVE;
                    new HttpPostAsync().execute(param2);
                }

                // Clearing the archive flag and saving is what moves the set out of this screen's
                // list when it is reloaded.
                flashCardManager.getFlashCardSet().setKey("is_archived",
                        FlashCardManager.UNARCHIVED);

                // Saved before the reload so loadListFromStorage reads the updated flag.
                flashCardManager.saveFile(false);
                mFlashCardListManager.loadListFromStorage(getFilesDir());
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();


                Toast.makeText(this, R.string.result_unarchive_success, Toast.LENGTH_SHORT).show();
                break;
            // The dialog only ever sends the delete or unarchive code, so other codes are ignored.
            default:
                break;
        }
    }


    /**
     * Cancelling changes nothing; the click is only logged.
     */
    @Override
    public void onNegativeClick(int request_code) {
        Log.d(TAG, "onNegativeClick");
    }

    /**
     * Left empty because the dialog defines no neutral button.
     */
    @Override
    public void onNeutralClick(int request_code, String file_name) {

    }
}
