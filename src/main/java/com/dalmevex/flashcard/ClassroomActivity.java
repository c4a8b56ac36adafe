/*
 * Shows one classroom's shared card sets and lets the user join, invite others to, edit, delete,
 * leave or upload to it. onCreate reads the classroom from the launching intent and the user from
 * shared preferences. It also wires a ClassroomManager subclass whose web callback either
 * refreshes the title or closes the screen. onResume asks the server for the classroom; a
 * successful answer starts the card-set query, whose result fills the list. Confirmation dialogs
 * are SimpleAlertDialogFragment instances that report back, keyed by request code, through the
 * OnClickButtonListener methods, and finished child activities report back through
 * onActivityResult.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;
import com.dalmevex.flashcard.web.HttpPostAsync;
import com.dalmevex.flashcard.web.UploadAsyncTask;

/**
 * Implements OnClickButtonListener because SimpleAlertDialogFragment casts its host activity to
 * that interface in onAttach and sends every button press back here.
 */
public class ClassroomActivity extends AppCompatActivity implements OnClickButtonListener
{
    private final String TAG = "ClassroomActivity";

    // Flag
    public static final String KEY_IS_LAUNCHED_FROM_CLASSROOM   = "key_is_launched_from_classroom";

    // RequestCode
    private static final int REQUEST_CODE_CLASSROOM_JOIN        = 403;
    /**
     * These codes serve both as startActivityForResult request codes and as the dialog fragment's
     * request_code argument. The dialog picks its texts from the code and passes the same code
     * back to onPositiveClick or onNegativeClick.
     */
    private static final int REQUEST_CODE_CLASSROOM_INVITE      = 404;
    private static final int REQUEST_CODE_CLASSROOM_EXIT        = 405;
    private static final int REQUEST_CODE_CLASSROOM_DELETE      = 406;
    private static final int REQUEST_CODE_CLASSROOM_EDIT        = 407;
    private static final int REQUEST_CODE_CLASSROOM_UPLOAD      = 410;
    /**
     * onPositiveClick has no case for this code, so pressing OK on the closed-room dialog only
     * dismisses it.
     */
    private static final int REQUEST_CODE_CLASSROOM_CLOSED      = 499;


    // Classroom Info
    private ClassroomManager mClassroomManager;
    /**
     * class_id and class_pw come from intent extras and are sent with every classroom web call,
     * the card-set query and the invite link.
     */
    private String class_id;
    private String class_pw;
    private String title;
    /**
     * Read only when the user joins, where it is stored in the new ClassroomInfo.
     */
    private int iCntUsers;
    /**
     * True only when the is_mine extra is exactly "1"; it decides whether the edit and delete menu
     * items are visible.
     */
    private boolean isClassMine = false;
    /**
     * Together with whether the classroom is already joined, this decides whether onCreate shows
     * the join dialog and whether onResume skips the classroom search. It is cleared once the user
     * accepts the join.
     */
    private boolean isLaunchedFromAppLink = false;

    // User Info
    private String user_id;
    /**
     * Sent as the lang parameter of the card-set query.
     */
    private String lang;

    // UI Information
    CollapsingToolbarLayout mToolbarLayout;
    RecyclerView mRecyclerView;
    /**
     * The adapter is built on this manager's mFlashCardAbstracts list, so reloading that list and
     * calling notifyDataSetChanged redraws the rows.
     */
    FlashCardListManager mFlashCardListManager;
    RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both items are looked up in onCreateOptionsMenu and shown or hidden in onPrepareOptionsMenu.
     */
    private MenuItem editBtn;
    private MenuItem deleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFlashCardListManager = new FlashCardListManager(this, false, true);
        // The anonymous subclass overrides executeWebListener, so results of the web calls made
        // through mClassroomManager come back to this activity.
        mClassroomManager = new ClassroomManager(this)
        {
            @Override
            public void executeWebListener(int requestCode, String class_title, String is_mine, String cnt_users)
            {
                // The base handling runs first; the activity then reacts by request code, and
                // other codes fall through the switch untouched.
                super.executeWebListener(requestCode, class_title, is_mine, cnt_users);
                switch (requestCode)
                {
                    // A search treats an empty class_title as a closed room. Otherwise class_title
                    // becomes the new title, and cnt_users is passed to updateClassroom before the
                    // local data is saved.
                    case ClassroomManager.CODE_WEB_SEARCH_CLASSROOM:
                        // classroom search result
                        if (class_title.isEmpty()) {
                            DialogFragment newFragment = new ClassroomActivity.SimpleAlertDialogFragment();
                            Bundle ddata = new Bundle();
                            ddata.putInt("request_code", REQUEST_CODE_CLASSROOM_CLOSED);
                            newFragment.setArguments(ddata);
                            newFragment.show(getSupportFragmentManager(), newFragment.getTag());
                            // For a closed room the previous title is kept, no card-set search
                            // is started and the spinner stops.
                            mToolbarLayout.setTitle(title);
                            mSwipeRefreshLayout.setRefreshing(false);
                            // 閉じられたルーム
                            return;
                        }

                        // update UI
                        searchWithQuery();
                        title = class_title;
                        // The new title and user count are stored under class_id before saveData
                        // persists the list, so the saved copy matches what the server reported.
                        mClassroomManager.updateClassroom(class_id, title, cnt_users);
                        mClassroomManager.saveData();
                        mToolbarLayout.setTitle(title);
                        break;

                    // Delete and exit share one path: the local entry is removed and saved, then
                    // the screen closes because the classroom is no longer available to this user.
                    case ClassroomManager.CODE_WEB_DELETE_CLASSROOM:
                    case ClassroomManager.CODE_WEB_EXIT_CLASSROOM:
                        // classroom deleted or left
                        mClassroomManager.removeClassroom(class_id);
                        mClassroomManager.saveData();
                        finish();
                        break;
                }
            }
        };

        setContentView(R.layout.activity_classroom);

        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set Up Home button
        // set-up toolbar as ActionBar
        // change color
        Drawable icon = getDrawable(R.drawable.ic_outline_arrow_back);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, typedValue.data holds the resolved colour of
        // colorToolbarIcon, which tints the back arrow.
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        icon.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the FAB
        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The upload screen's result comes back to onActivityResult under
                // REQUEST_CODE_CLASSROOM_UPLOAD, and the actual upload starts there.
                Intent intent = new Intent(getApplicationContext(), ClassroomUploadActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CLASSROOM_UPLOAD);
            }
        });

        // Get User Info
        SharedPreferences sharedPref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // With no stored id, user_id is the empty string and is still sent in queries.
        user_id = sharedPref.getString(RootActivity.KEY_USER_ID_PREF, "");
        lang = InitApplication.getLang();

        // Get Classroom Info
        Intent intent = this.getIntent();
        title    = intent.getStringExtra("class_title");
        class_id = intent.getStringExtra("class_id");
        class_pw = intent.getStringExtra("pw");
        // Calling equals on the literal is null-safe, so a missing extra gives false.
        isClassMine      = "1".equals(intent.getStringExtra("is_mine"));
        String strCntUsers = intent.getStringExtra("cnt_users");
        // When FlashCardManager.isNumber rejects the extra, for example because it is missing, the
        // count falls back to 1.
        iCntUsers = FlashCardManager.isNumber(strCntUsers) ? Integer.parseInt(strCntUsers) : 1;
        isLaunchedFromAppLink = intent.getBooleanExtra("is_launched_from_applink_classroom", false);

        // Set UI
        mToolbarLayout = findViewById(R.id.toolbar_layout);
        mToolbarLayout.setTitle(title);

        // Set RecyclerView
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // onClickAbstract opens a preview of the tapped card set.
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, this)
        {
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract fca)
            {
                Log.d(TAG, "onClickAbstract: " + fca.getTitle());
                String search_title = fca.getTitle();
                String search_detail = fca.getDetail();
                String[] search_data = fca.getSearchData();
                // Indexes used from the search data: 0 is the set id, 1 the URL and 4 the question
                // count. A set id that isNumber rejects becomes 0.
                int search_set_id = FlashCardManager.isNumber(search_data[0]) ? Integer.parseInt(search_data[0]) : 0;

                Intent intent = new Intent(getApplicationContext(), DownloadPreviewActivity.class);
                intent.putExtra("search_set_id", search_set_id);
                intent.putExtra("search_title", search_title);
                intent.putExtra("search_detail", search_detail);
                intent.putExtra("search_url", search_data[1]);
                intent.putExtra("search_count_que", search_data[4]);
                intent.putExtra("search_is_your_uploaded", fca.isYourUploaded());
                intent.putExtra("search_is_bundled", fca.isBundleDir());

                // The flag tells the preview screen it was opened from a classroom. Its result
                // code, RootActivity.REQUEST_CODE_ADD_CARDSET, goes to the default branch of
                // onActivityResult here.
                intent.putExtra(KEY_IS_LAUNCHED_FROM_CLASSROOM, true);
                startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
            }
        };

        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(this));


        // Set SwipeRefreshLayout
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent));
        // Pull-to-refresh reruns only the card-set query, not the classroom search, so the title
        // and user count are not refreshed by it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Log.d(TAG, "onRefresh");
                searchWithQuery();
            }
        });

        // If you Enter ClassroomActivity from AppLink
        if(isLaunchedFromAppLink & !mClassroomManager.isClassroomAlreadyJoined(class_id))
        {
            // Reached only for an app-link launch of a classroom not yet joined; the single &
            // still evaluates both sides. onResume skips its classroom search in this case, so the
            // card list is loaded directly here.
            DialogFragment newFragment = new ClassroomActivity.SimpleAlertDialogFragment();
            Bundle ddata = new Bundle();
            // 閉じられたルームか 閉じられていないかで処理を 変えなければならない
            ddata.putInt("request_code", title.isEmpty() ? REQUEST_CODE_CLASSROOM_CLOSED : REQUEST_CODE_CLASSROOM_JOIN);
            newFragment.setArguments(ddata);
            newFragment.show(getSupportFragmentManager(), newFragment.getTag());
            // An empty title marks a closed room, which gets only the closed dialog and no
            // card-set query.
            if(!title.isEmpty())
            {
                // Search with Query
                // I need to append CardSets
                searchWithQuery();
            }
        }
    }

    /**
     * Starts the spinner and posts a type=9 query to search.php with the wildcard search value %
     * plus the class credentials. The listener built below fills the list and stops the spinner.
     */
    private void searchWithQuery()
    {
        mSwipeRefreshLayout.setRefreshing(true);
        HttpPostAsync hpa = new HttpPostAsync();
        // Only class_id and pw are URI-encoded; user_id and lang are appended as they are.
        String query = "user_id=" + user_id +
                "&type=9" +
                "&search=" + "%" +
                "&lang=" + lang +
                "&class_id=" + Uri.encode(class_id) +
                "&pw=" + Uri.encode(class_pw);
        String[] data = {"search.php", query};
        Log.d(TAG, "onCreateView: search: " + data[1]);
        hpa.setListener(this.createSearchAsyncListener());
        hpa.execute(data);
    }

    /**
     * onSuccess replaces the list contents with the parsed result, redraws the adapter, then stops
     * the refresh spinner.
     */
    private HttpPostAsync.Listener createSearchAsyncListener()
    {
        return new HttpPostAsync.Listener()
        {
            @Override
            public void onSuccess(String result)
            {
                // update UI
                Log.d(TAG, "createSearchAsyncListener onSuccess: " + result);
                mFlashCardListManager.loadListFromHttpResult(result);
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(isLaunchedFromAppLink & !mClassroomManager.isClassroomAlreadyJoined(class_id))
            return;     // this code was executed on onCreate, so you have to avoid that

        // The answer arrives in executeWebListener as CODE_WEB_SEARCH_CLASSROOM. That callback
        // either shows the closed dialog or starts the card-set query and updates the title.
        mClassroomManager.webSearchClassroom(user_id, class_id, class_pw);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_classroom, menu);
        // Both items are kept so onPrepareOptionsMenu can toggle them without looking them up
        // again.
        editBtn = menu.findItem(R.id.action_edit);
        deleteBtn = menu.findItem(R.id.action_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Updating Option Menu
        editBtn.setVisible(isClassMine);
        deleteBtn.setVisible(isClassMine);
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home)
        {
            // Up behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        else if(id == R.id.action_invite_classroom)
        {
            // Invite, delete and exit only open a confirmation dialog; the actual action runs in
            // onPositiveClick under the same request code.
            DialogFragment newFragment = new ClassroomActivity.SimpleAlertDialogFragment();
            Bundle ddata = new Bundle();
            ddata.putInt("request_code", REQUEST_CODE_CLASSROOM_INVITE);
            newFragment.setArguments(ddata);
            newFragment.show(getSupportFragmentManager(), newFragment.getTag());
        }
        else if (id == R.id.action_delete)
        {
            DialogFragment newFragment = new ClassroomActivity.SimpleAlertDialogFragment();
            Bundle ddata = new Bundle();
            ddata.putInt("request_code", REQUEST_CODE_CLASSROOM_DELETE);
            newFragment.setArguments(ddata);
            newFragment.show(getSupportFragmentManager(), newFragment.getTag());
        }
        else if(id == R.id.action_exit_classroom)
        {
            DialogFragment newFragment = new ClassroomActivity.SimpleAlertDialogFragment();
            Bundle ddata = new Bundle();
            ddata.putInt("request_code", REQUEST_CODE_CLASSROOM_EXIT);
            newFragment.setArguments(ddata);
            newFragment.show(getSupportFragmentManager(), newFragment.getTag());
        }
        else if(id == R.id.action_edit)
        {
            // Edit Classroom
            Bundle data = new Bundle();
            // The current title is passed in so the edit screen can prefill it; the edited value
            // returns under the same "title" key.
            data.putString("title", title); // title

            Intent intent = new Intent(this.getApplicationContext(), EditClassroomActivity.class);
            intent.putExtras(data);
            startActivityForResult(intent, REQUEST_CODE_CLASSROOM_EDIT);
        }

        // Returns true for every item, including ids not matched above, so the superclass never
        // handles a menu item.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode);

        // Cancelled results and results without extras are ignored before any request code is
        // examined.
        if (resultCode != RESULT_OK)
            return;

        Bundle extras = data.getExtras();
        if(extras == null)
            return;

        switch (requestCode)
        {
            case REQUEST_CODE_CLASSROOM_EDIT:
                // A missing title extra falls back to the no_title string. The title is shown
                // locally before webEditClassroom sends it to the server.
                title = extras.getString("title", getString(R.string.no_title));
                mToolbarLayout.setTitle(title);
                mClassroomManager.webEditClassroom(user_id, class_id, class_pw, title); // title change
                break;

            case REQUEST_CODE_CLASSROOM_UPLOAD:
                String dir_name = extras.getString("dir_name", "");
                String text = extras.getString("file_name", "");
                // An empty file_name becomes "abs". The task receives the file name, the directory
                // and the class credentials in that order, and its listener gets the user,
                // language and class credentials.
                String filename = text.isEmpty() ? "abs" : text;
                UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(this);
                uploadAsyncTask.setListener(this, user_id, lang, class_id, class_pw);
                uploadAsyncTask.execute(filename, dir_name, class_id, class_pw);
                break;

            default:

                break;
        }
    }

    @Override
    public void onNeutralClick(int reqCode, String param) { }

    @Override
    public void onPositiveClick(int reqCode, String message)
    {
        switch (reqCode)
        {
            // Joining stores the classroom locally and saves it before the server call. Clearing
            // isLaunchedFromAppLink lets later onResume calls run the classroom search again.
            case REQUEST_CODE_CLASSROOM_JOIN:
                // Add Classroom
                ClassroomManager.ClassroomInfo classInfo = new ClassroomManager.ClassroomInfo();
                // is_mine is stored back as the string "1" or "0", matching how the intent extra
                // was read.
                classInfo.setData(class_id, class_pw, title, iCntUsers, isClassMine ? "1" : "0");
                mClassroomManager.addClassroom(classInfo);     // update classroom in order to refresh view
                mClassroomManager.saveData();                   // save
                isLaunchedFromAppLink = false;

                mClassroomManager.webJoinClassroom(class_id, class_pw);
                break;

            case REQUEST_CODE_CLASSROOM_INVITE:
                String invite_head = "" + getString(R.string.classroom_invite_head);
                String invite_title = "" + title;
                String invite_tail = "" + getString(R.string.classroom_invite_tail);
                // The join link carries the app language as a path segment and the URI-encoded
                // class_id and pw as query parameters. The shared text is head, title and tail,
                // then a newline and the link.
                String url = "https://studydeck.example/" +
                        "" + "app/" +
                        "" + InitApplication.getLang() + "/" +
                        "" + "join_classroom.html?class_id=" + Uri.encode(class_id) +
                        "" + "&pw=" + Uri.encode(class_pw);
                String mail_text = invite_head + invite_title + invite_tail + "\n" + url;
                Intent contactIntent = new Intent();
                contactIntent.setAction(Intent.ACTION_SEND);
                contactIntent.putExtra(Intent.EXTRA_TEXT, mail_text);
                contactIntent.setType("text/plain");
                contactIntent.putExtra(Intent.EXTRA_TITLE, url);
                // A null chooser title leaves the chooser to use the platform's default heading.
                startActivity(Intent.createChooser(contactIntent, null));
                break;

            case REQUEST_CODE_CLASSROOM_DELETE:
                // The spinner stays on until executeWebListener handles the reply, removes the
                // classroom locally and finishes the activity.
                mSwipeRefreshLayout.setRefreshing(true);
                mClassroomManager.webDeleteClassroom(user_id, class_id, class_pw);
                break;

            case REQUEST_CODE_CLASSROOM_EXIT:
                mSwipeRefreshLayout.setRefreshing(true);
                mClassroomManager.webExitClassroom(class_id, class_pw);
                break;

            default:

                break;
        }
    }

    @Override
    public void onNegativeClick(int reqCode)
    {
        switch (reqCode)
        {
            // Declining the join closes the screen, since the user has not joined this classroom.
            // Negative answers for every other code only dismiss the dialog.
            case REQUEST_CODE_CLASSROOM_JOIN:
                // finish
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Builds a two-button alert from the request_code argument and sends each press to the host
     * activity. Being static, it holds no reference to the activity and gets its listener in
     * onAttach.
     */
    public static class SimpleAlertDialogFragment extends DialogFragment
    {
        private static String TAG = "SimpleAlertDialogFragment";
        /**
         * Set in onAttach by casting the host; if the host does not implement the interface, the
         * stack trace is printed and the field stays null.
         */
        private OnClickButtonListener mListener ;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle ddata = this.getArguments();
            // Missing arguments or a missing key both fall back to the join dialog.
            int req_code = (ddata != null) ? ddata.getInt("request_code", REQUEST_CODE_CLASSROOM_JOIN) : REQUEST_CODE_CLASSROOM_JOIN;

            int title = R.string.empty;
            // The title defaults to the empty string resource and the negative label to cancel.
            // Only the closed-room case changes the negative label.
            int message, positive, negative = R.string.dialog_cancel;
            switch (req_code)
            {
                case REQUEST_CODE_CLASSROOM_INVITE:
                    message = R.string.dialog_invite_classroom_content;
                    positive = R.string.action_invite_classroom;
                    break;

                case REQUEST_CODE_CLASSROOM_CLOSED:
                    message = R.string.dialog_classroom_is_closed;
                    negative = R.string.empty;
                    positive = R.string.dialog_ok;
                    break;

                case REQUEST_CODE_CLASSROOM_DELETE:
                    title = R.string.dialog_delete_classroom_title;
                    message = R.string.dialog_delete_classroom_content;
                    positive = R.string.action_delete_classroom;
                    break;

                case REQUEST_CODE_CLASSROOM_EXIT:
                    title = R.string.dialog_exit_classroom_title;
                    message = R.string.dialog_exit_classroom_content;
                    positive = R.string.action_exit_classroom;
                    break;

                case REQUEST_CODE_CLASSROOM_JOIN:
                    message = R.string.dialog_join_classroom_content;
                    positive = R.string.dialog_join_classroom_positive;
                    break;

                default:
                    // Any unmatched code shows the delete texts and is replaced by
                    // RootActivity.REQUEST_CODE_DELETE, which reaches the default branch of
                    // onPositiveClick in this activity.
                    title = R.string.dialog_delete_title;
                    message = R.string.dialog_delete_content;
                    req_code = RootActivity.REQUEST_CODE_DELETE;
                    positive = R.string.dialog_delete_positive;
                    break;
            }
            // req_code may be reassigned in the default branch, so a final copy is needed for the
            // click listeners to capture.
            final int request_code_final = req_code;

            // Callback
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // No text is entered in these dialogs, so the message argument is
                            // always the empty string.
                            mListener.onPositiveClick(request_code_final, "");
                        }
                    })
                    .setNegativeButton(negative, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mListener.onNegativeClick(request_code_final);
                        }
                    });

            return builder.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mListener = (OnClickButtonListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }
    }
}
