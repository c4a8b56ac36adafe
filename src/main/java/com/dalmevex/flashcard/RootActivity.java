/*
 * Hosts the app's main screen: a bottom navigation bar that swaps four tab fragments in one
 * container, plus bottom sheets and confirmation dialogs for acting on stored flash card sets and
 * bundles. On first launch it makes a random user id and copies bundled assets, then forwards any
 * notification or app-link launch to the matching activity. Bottom-sheet and dialog clicks come
 * back through the listener callbacks. These edit the set files, send short action posts to the
 * server and reload the home list. Multi-step flows, such as creating a set or importing a text
 * file, are chained through request codes in onActivityResult.
 */
package com.dalmevex.flashcard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalmevex.flashcard.billing.BillingManager;
import com.dalmevex.flashcard.notification.BootReceiver;
import com.dalmevex.flashcard.notification.NotificationHelper;
import com.dalmevex.flashcard.web.HttpPostAsync;
import com.dalmevex.flashcard.web.UploadAsyncTask;

import java.io.File;
import java.util.UUID;

import jp.dalsarex.android.sdk.Dalsarex;

/**
 * Acts as the listener for its own nested dialogs: the bottom sheet reports through onClick, and
 * the alert dialog reports through onPositiveClick, onNeutralClick and onNegativeClick. Each
 * callback receives either a plain file name or a bundle directory name, which the callback itself
 * tells apart.
 */
public class RootActivity extends AppCompatActivity implements OnClickListener, OnClickButtonListener, BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "RootActivity";
    /**
     * Every tab fragment is committed under this one tag, so a lookup by it returns whichever tab
     * is showing now. The casts to RootFragmentHome or RootFragmentClassroom below rely on that
     * tab being the current one.
     */
    private static final String ROOT_FRAGMENT_TAG = "root_fragment_tag";
    /**
     * Set in onCreate; the theme dialog reaches the current tab fragment through this field.
     */
    public FragmentManager mFragmentManager;
    /**
     * The uiMode captured at creation, compared in onConfigurationChanged to see whether the
     * night-mode state changed while the activity was running.
     */
    private int mUiMode;


    /**
     * Keys in the default shared preferences; the connected flag is written after a successful
     * auth result in onActivityResult.
     */
    public static final String IS_CONNECTED_DALSAREX = "is_connected_dalsarex";
    public static final String IS_AUTO_POST_DALSAREX = "is_auto_post_dalsarex";
    /**
     * Request codes serve two purposes. Some are passed to startActivityForResult and come back in
     * onActivityResult; others are stored in a dialog's arguments under REQUEST_CODE so
     * SimpleAlertDialogFragment can choose its texts and report back which flow was confirmed.
     */
    public static final int REQUEST_CODE_ADD_CARDSET = 201;
    public static final int REQUEST_CODE_ADD_BUNDLE = 203;
    private final int REQUEST_CODE_ADD_CLASSROOM_DUMMY = 400;
    public static final int REQUEST_CODE_ADD_CLASSROOM_CREATE = 401;
    public static final int REQUEST_CODE_ADD_CLASSROOM_JOIN_DUMMY = 402;
    static final int REQUEST_CODE_EDIT_ABSTRACT = 202;
    public static final int REQUEST_CODE_EXTERNAL_STORAGE = 205;
    public static final int REQUEST_CODE_FILE_CHOOSE = 204;
    public static final int REQUEST_CODE_DELETE_CARD = 100;
    public static final int REQUEST_CODE_IMPORT_TEXTFILE = 207;
    public static final int REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY = 206;
    public static final int REQUEST_CODE_UPLOAD = 101;
    public static final int REQUEST_CODE_DELETE = 102;
    public static final int REQUEST_CODE_SUGGEST_HASHTAG = 103;
    public static final int REQUEST_CODE_MULTI_DELETE_CARDS = 104;
    public static final int REQUEST_CODE_MULTI_MOVE_CARDS = 105;
    public static final int REQUEST_CODE_DALSAREX_AUTH = 901;
    /**
     * Bundle key under which a dialog fragment receives its request code.
     */
    public static final String REQUEST_CODE = "request_code";

    /**
     * Short action codes sent as the action field of the postdata.php form body, together with
     * user_id, lang and set_id.
     */
    public static String ACTION_TEST = "tst";
    public static String ACTION_ARCHIVE = "arc";
    public static String ACTION_UNARCHIVE_ARCIVE = "uar";
    public static String ACTION_DOWNLOAD = "dwl";
    public static String ACTION_DELETE_ARCIVE = "dar";
    public static String ACTION_DELETE = "del";

    /**
     * Filled in onCreate from the private "pref" file, or freshly generated on first launch, and
     * sent with every server post and upload; lang comes from InitApplication.
     */
    String user_id;
    String lang;

    /**
     * Key of the generated user id in the private "pref" file; an empty stored value counts as "no
     * account yet".
     */
    public static String KEY_USER_ID_PREF = "key_user_id_pref";

    /**
     * Names of the premium upgrade product and its purchased flag, for use by the billing code.
     */
    public static final String BILLING_PREMIUM_UPGRADE_SKU = "premium_upgrade";
    public static final String BILLING_IS_PURCHASED_PREMIUM_UPGRADE = "is_purchased_premium_upgrade";

    /**
     * Created at the end of onCreate, one per activity instance.
     */
    public BillingManager mBillingManager;

    /**
     * Order matters here: the night mode is applied before setContentView so the inflated views
     * use it. The user id must be known before any server post. The home tab and the forwarding
     * launches run only when savedInstanceState is null, so a recreation neither stacks a second
     * fragment nor reopens the target activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: lang=" + InitApplication.getLang());

        // Stored so onConfigurationChanged can detect a later switch between light and dark system
        // modes.
        mUiMode = getResources().getConfiguration().uiMode;
        int themeMode = InitApplication.getInstance().getThemeMode();
        Log.d(TAG, "onCreate: theme=" + themeMode);

        AppCompatDelegate.setDefaultNightMode(themeMode);

        // The user id lives in the private "pref" file. The Dalsarex flag and the theme choices
        // are read from and written to the default shared preferences instead.
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // An empty stored id marks the first launch. Only then is an id created and the asset
        // files copied, so those files are copied once per install and are not copied again on
        // later launches.
        if (pref.getString(KEY_USER_ID_PREF, "").isEmpty()) {
            user_id = createUserId();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_USER_ID_PREF, user_id);
            editor.apply();

            // アカウント開設時にアセットフォルダのファイルをコピーする
            FlashCardManager flashCardManager = new FlashCardManager(RootActivity.this);
            // Uses a throwaway manager, separate from the shared one held by the application.
            flashCardManager.copyAssets();

            Log.d(TAG, "onCreate: create user_id=" + user_id);
        } else {
            user_id = pref.getString(KEY_USER_ID_PREF, "");
            Log.d(TAG, "onCreate: get user_id=" + user_id);
        }
        lang = InitApplication.getLang();

        setContentView(R.layout.activity_root);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // 最初の画面では勉強セットの一覧を表示
        mFragmentManager = getSupportFragmentManager();
        Fragment fragment = new RootFragmentHome();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The transaction is always begun, but it is committed only on a fresh start. After a
        // recreation the fragment manager restores the tab that was showing, and replacing it
        // would discard that state.
        if (savedInstanceState == null) transaction.replace(R.id.nav_host_fragment, fragment, ROOT_FRAGMENT_TAG).commit();

        navView.setOnNavigationItemSelectedListener(this);

        // AppLovin SDK 初期化
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // Sets "max" as the mediation provider before initializing the SDK.
        AppLovinSdk.initializeSdk(this);


        // BootReceiver を有効化
        ComponentName bootReceiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = this.getPackageManager();
        // Enables the boot receiver on each creation; DONT_KILL_APP keeps the running process
        // alive while the component state changes.
        pm.setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        NotificationHelper notificationHelper = new NotificationHelper(this);

        // 通知からアプリを立ち上げた場合、通知の内容を渡して MainActivity を起動する
        if (savedInstanceState == null && getIntent().getBooleanExtra("is_launched_from_notification", false)) {
            Log.d(TAG, "onCreate: IS_LAUNCHED_FROM_NOTIFICATION");
            Intent MainActLaunchNotificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            MainActLaunchNotificationIntent.putExtra("is_launched_from_notification",true);

            String[] putExtraKeys = {"file_name", "title", "card_que", "card_que_sub", "card_ans", "card_ans_sub"};
            for (String key : putExtraKeys) {
                Log.d(TAG, "onCreate: key" + key + ": " + getIntent().getStringExtra(key));
                MainActLaunchNotificationIntent.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivity(MainActLaunchNotificationIntent);
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("is_launched_from_applink_share", false)) {
            Intent DownloadPreviewIntent = new Intent(getApplicationContext(), DownloadPreviewActivity.class);
            DownloadPreviewIntent.putExtra("search_set_id", getIntent().getIntExtra("search_set_id", 0));
            DownloadPreviewIntent.putExtra("search_is_your_uploaded", getIntent().getBooleanExtra("search_is_your_uploaded", false));
            DownloadPreviewIntent.putExtra("search_is_bundled", getIntent().getBooleanExtra("search_is_bundled", false));
            String[] putExtraKeys = {"search_title", "search_detail", "search_url", "search_count_que"};
            for (String key : putExtraKeys) {
                DownloadPreviewIntent.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivityForResult(DownloadPreviewIntent, REQUEST_CODE_ADD_CARDSET);
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("is_launched_from_applink_classroom", false)) {
            Intent JoinClassroomIntent = new Intent(getApplicationContext(), ClassroomActivity.class);
            JoinClassroomIntent.putExtra("is_launched_from_applink_classroom", true);
            String[] putExtraKeys = {"class_title", "class_id", "pw", "is_mine", "cnt_users"};
            for (String key : putExtraKeys) {
                JoinClassroomIntent.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivity(JoinClassroomIntent);
        }


        // Paired with the reset in onDestroy so the application can tell whether this activity
        // instance exists.
        InitApplication.getInstance().setRootAlive(true);

        mBillingManager = new BillingManager(this);

    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown, mirroring the flag set in onCreate.
        InitApplication.getInstance().setRootAlive(false);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each selection creates a new fragment instance, so a tab's state is not kept when the
        // user returns to it. Returning true lets the bar show the item as selected. Unknown ids
        // return false and leave the selection unchanged.
        switch (item.getItemId()) {
            case R.id.nav_home:
                replaceFragment(item, new RootFragmentHome());
                return true;
            case R.id.nav_classroom:
                replaceFragment(item, new RootFragmentClassroom());
                return true;
            case R.id.nav_search:
                replaceFragment(item, new RootFragmentSearch());
                return true;
            case R.id.nav_account:
                replaceFragment(item, new RootFragmentAccount());
                return true;
        }
        return false;
    }

    /**
     * Replaces the container content under ROOT_FRAGMENT_TAG, so later lookups by that tag find
     * the new tab.
     */
    private void replaceFragment(MenuItem item, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.nav_host_fragment, fragment, ROOT_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * A bottom sheet whose layout and clickable rows depend on KEY_BOTTOM_SHEET_TYPE in its
     * arguments. Any row tapped reports its view id, plus the set's file name or the bundle's
     * directory name, to the listener and then closes the sheet.
     */
    public static class RootActivityBottomSheetDialog extends BottomSheetDialogFragment {

        private OnClickListener mListener;

        /**
         * Sheet types: 0 lists actions on one set or bundle, 1 lists ways to create one, 2 is for
         * classrooms. Any other value falls back to type 0.
         */
        static final String KEY_BOTTOM_SHEET_TYPE = "key_bottom_sheet_type";
        static final int BOTTOM_SHEET_TYPE_SELECT_STUDYSET = 0;
        static final int BOTTOM_SHEET_TYPE_CREATE_FILE = 1;
        static final int BOTTOM_SHEET_TYPE_CLASSROOM = 2;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Without arguments, the sheet shows the set-actions layout with a default file name,
            // the "no title" string and no directory.
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // ボトムシートでやること
            // １．作成（一覧の時）
            //    ・勉強セットを作成
            //    ・フォルダからインポート
            //    ・フォルダを作成
            // ２．選択（一覧の時）
            //    ・勉強を始める
            String file_name = "0000000000000000000.txt";
            String dir_name = "";
            boolean is_archived = false;
            String title = getString(R.string.no_title);
            int bottomSheetType = BOTTOM_SHEET_TYPE_SELECT_STUDYSET;

            // A non-empty dir_name means the sheet acts on a bundle or is opened inside one; the
            // visibility rules below rely on this.
            Bundle bundle = getArguments();
            if (bundle != null) {
                file_name = bundle.getString("file_name", "0000000000000000000.txt");
                dir_name = bundle.getString("dir_name", "");
                is_archived = bundle.getBoolean("is_archived", false);
                title = bundle.getString("title", title);

                bottomSheetType = bundle.getInt(KEY_BOTTOM_SHEET_TYPE, BOTTOM_SHEET_TYPE_SELECT_STUDYSET);
            }


            View view;
            final int[] targets;
            // The targets array lists exactly the rows that get the click listener, so a row added
            // to a layout does nothing until its id is added here as well.
            switch (bottomSheetType) {
                case BOTTOM_SHEET_TYPE_CREATE_FILE:
                    view = View.inflate(getContext(), R.layout.bottom_sheet_create_file, null);
                    targets = new int[]{
                            R.id.bottom_sheet_create_studyset,
                            R.id.bottom_sheet_import,
                            R.id.bottom_sheet_create_bundle
                    };

                    // バンドルの中にバンドルは作れない
                    view.findViewById(R.id.bottom_sheet_create_bundle).setVisibility(dir_name.isEmpty() ? View.VISIBLE : View.GONE);
                    break;
                case BOTTOM_SHEET_TYPE_CLASSROOM:
                    view = View.inflate(getContext(), R.layout.bottom_sheet_classroom, null);
                    targets = new int[]{
                            R.id.bottom_sheet_classroom_create,
                            R.id.bottom_sheet_classroom_join
                    };
                    break;
                // The archive row's label flips to the unarchive text when the set is already
                // archived.
                case BOTTOM_SHEET_TYPE_SELECT_STUDYSET:
                default:
                    view = View.inflate(getContext(), R.layout.bottom_sheet_select_studyset, null);
                    targets = new int[]{
                            R.id.bottom_sheet_play,
                            R.id.bottom_sheet_move,
                            R.id.bottom_sheet_archive,
                            R.id.bottom_sheet_upload,
                            R.id.bottom_sheet_delete,
                            R.id.bottom_sheet_move_to_bundle
                    };

                    TextView bottom_sheet_title = view.findViewById(R.id.bottom_sheet_title);
                    bottom_sheet_title.setText(title);

                    TextView archiveText = view.findViewById(R.id.bottom_sheet_archive_textview);
                    archiveText.setText(is_archived ? R.string.dialog_unarchive_positive : R.string.dialog_archive_positive);

                    // バンドルをバンドルの中に入れることはできない
                    view.findViewById(R.id.bottom_sheet_move_to_bundle).setVisibility(dir_name.isEmpty() ? View.VISIBLE : View.GONE);

            }
            // Copies are needed because dir_name and file_name are reassigned above, and the
            // anonymous listener can only capture effectively final locals.
            String finalDir_name = dir_name;
            String finalFile_name = file_name;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bundles are reported by directory name and plain sets by file name. The
                    // receiver recognises a bundle by the "bundle_dir_" part of the name.
                    if (finalDir_name.isEmpty()) {
                        mListener.onClick(v.getId(), finalFile_name);
                    } else {
                        mListener.onClick(v.getId(), finalDir_name);
                    }
                    dismiss();
                }
            };

            // ボトムシートに対象となるBtnにクリックイベントを設定
            for (int target : targets) {
                // Every id in targets must exist in the inflated layout, since findViewById is
                // used without a null check.
                view.findViewById(target).setOnClickListener(clickListener);
            }

            // The sheet's content view is the inflated layout, set on the dialog created by the
            // superclass.
            dialog.setContentView(view);
            return dialog;
        }


        /**
         * Child fragments attached to this sheet can also become the listener, replacing the one
         * taken from the context in onAttach.
         */
        @Override
        public void onAttachFragment(Fragment childFragment) {
            super.onAttachFragment(childFragment);
            try {
                mListener = (OnClickListener) childFragment;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        /**
         * The host activity becomes the listener when it implements OnClickListener. A failed cast
         * is only printed, and mListener keeps its previous value.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mListener = (OnClickListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        /**
         * Supplies the app's own bottom sheet style for this dialog.
         */
        @Override
        public int getTheme() {
            return R.style.BottomSheetDialogTheme;
        }


    }

    /**
     * Dispatches bottom-sheet rows by view id. A name containing "bundle_dir_" is turned into the
     * pair (dir_name = that name, file_name = "abs"), so bundle operations act on the bundle's
     * abstract file inside its directory. file_name_org keeps the original name for dialogs that
     * must tell bundles apart again.
     */
    @Override
    public void onClick(int id, String file_name) {
        Log.d(TAG, "onClick");
        String dir_name = "";
        String file_name_org = file_name;
        if (file_name.contains("bundle_dir_")) {
            dir_name = file_name;
            file_name = "abs";
        }

        switch (id) {
            case R.id.bottom_sheet_play:
                // Play loads into the shared manager held by the application, not a local one, and
                // then launches MainActivity with only the file name. A bundle loads its abs file
                // first and then the files in its directory.
                FlashCardManager flashCardManager = ((InitApplication) getApplication()).mFlashCardManager;
                if (dir_name.isEmpty()) {
                    flashCardManager.readFileByString(file_name, dir_name);
                } else {
                    flashCardManager.readFileByString("abs", dir_name);
                    flashCardManager.readFilesInDirByString(dir_name);
                }
                // An empty set or bundle shows a toast and stops here, so no play count is posted
                // and MainActivity is not opened.
                int cardAmount = flashCardManager.getFlashCardSet().getCardAmount();
                if (cardAmount == 0) {
                    Toast.makeText(this, R.string.no_item, Toast.LENGTH_SHORT).show();
                    break;
                }

                String set_id = flashCardManager.getFlashCardSet().getKey("set_id");
                // 勉強数をカウントアップ
                if (!set_id.isEmpty() & !"0".equals(set_id)) {
                    // Counts a study session on the server, but only for sets that have a
                    // non-empty set_id other than "0"; sets never linked to the server have no
                    // such id.
                    String[] strings = new String[]{"postdata.php", "user_id=" + user_id + "&lang=" + lang + "&set_id=" + set_id + "&action=" + ACTION_TEST};
                    new HttpPostAsync().execute(strings);
                }

                Bundle bundle = new Bundle();
                bundle.putString("file_name", file_name);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                break;

            case R.id.bottom_sheet_move:
                // Move gives the item a freshly generated name. A plain set is saved under a new
                // file name and the old file is deleted. A bundle directory is renamed to a new
                // directory name. The home list is then reloaded from storage.
                RootFragmentHome fragment = (RootFragmentHome) mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);

                if (dir_name.isEmpty()) {
                    FlashCardManager flashCardModel = new FlashCardManager(RootActivity.this);
                    flashCardModel.readFileByString(file_name, dir_name);

                    // The new name is generated before saving, and the old file is deleted only
                    // after saveFile has run.
                    String new_file_name = FlashCardListManager.createNewFileName(RootActivity.this, getFilesDir());
                    flashCardModel.setFileName(new_file_name);
                    flashCardModel.saveFile(false);

                    // 新しい名前で保存したので、もとのファイルは削除
                    deleteFile(file_name);
                } else {
                    String new_dir_name = FlashCardListManager.createNewDirName(RootActivity.this);
                    File newDir = new File(getFilesDir(), new_dir_name);
                    File oldDir = new File(getFilesDir(), dir_name);
                    // The result of renameTo is not checked, so the list is reloaded whether or
                    // not the rename succeeded.
                    oldDir.renameTo(newDir);
                }

                // データを再ロードする
                fragment.mFlashCardListManager.loadListFromStorage(getFilesDir());
                // The adapter is notified after the list manager reloads, so the screen reflects
                // the files now on disk.
                fragment.mRecyclerViewAdapterCardSets.notifyDataSetChanged();

                break;

            // Classroom creation continues in onActivityResult under
            // REQUEST_CODE_ADD_CLASSROOM_CREATE, once the edit screen returns a title.
            case R.id.bottom_sheet_classroom_create:
                Intent intent1 = new Intent(getApplicationContext(), EditClassroomActivity.class);
                startActivityForResult(intent1, REQUEST_CODE_ADD_CLASSROOM_CREATE);
                break;

            case R.id.bottom_sheet_classroom_join:
                // Joining shows only an explanatory dialog. Its OK button reports
                // REQUEST_CODE_ADD_CLASSROOM_JOIN_DUMMY, which onPositiveClick passes to its
                // default branch.
                DialogFragment dialogFragmentJoin = new SimpleAlertDialogFragment();

                Bundle bundleJoin = new Bundle();
                bundleJoin.putInt(REQUEST_CODE, REQUEST_CODE_ADD_CLASSROOM_JOIN_DUMMY);
                dialogFragmentJoin.setArguments(bundleJoin);

                dialogFragmentJoin.show(getSupportFragmentManager(), dialogFragmentJoin.getTag());
                break;

            case R.id.bottom_sheet_create_studyset:
                Bundle bundleCreateSet = new Bundle();
                // A new set starts with an undetermined type. Its title, detail and type come back
                // from the edit screen and are saved in onActivityResult.
                bundleCreateSet.putInt("type", FlashCardManager.TYPE_NOT_DETERMINED);

                Intent intentAbst = new Intent(this, EditAbstractActivity.class);
                intentAbst.putExtras(bundleCreateSet);

                startActivityForResult(intentAbst, REQUEST_CODE_ADD_CARDSET);
                break;

            case R.id.bottom_sheet_create_bundle:
                Bundle bundleCreateBundle = new Bundle();
                // The same edit screen with TYPE_ABS produces a bundle, created as a directory
                // when the result comes back.
                bundleCreateBundle.putInt("type", FlashCardManager.TYPE_ABS);

                Intent intentBundle = new Intent(this, EditAbstractActivity.class);
                intentBundle.putExtras(bundleCreateBundle);

                startActivityForResult(intentBundle, REQUEST_CODE_ADD_BUNDLE);
                break;

            case R.id.bottom_sheet_import:
                // Import starts the chain file picker → ReadCsvActivity → EditAbstractActivity,
                // and the result of each step launches the next one in onActivityResult.
                showFileGallery();
                break;

            case R.id.bottom_sheet_archive:

                // Archiving rewrites the stored set with is_archived set to ARCHIVED, posts the
                // archive action when the set has a server id, and reloads the home list.
                FlashCardManager archiveManager = new FlashCardManager(RootActivity.this);
                archiveManager.readFileByString(file_name, dir_name);
                archiveManager.getFlashCardSet().setKey("is_archived", FlashCardManager.ARCHIVED);
                archiveManager.saveFile(false);

                // アーカイブの通信 (set_idがあれば)
                String set_id2 = archiveManager.getFlashCardSet().getKey("set_id");
                if (!set_id2.isEmpty() & !"0".equals(set_id2)) {
                    String[] strings = new String[]{"postdata.php", "user_id=" + user_id + "&lang=" + lang + "&set_id=" + set_id2 + "&action=" + ACTION_ARCHIVE};
                    new HttpPostAsync().execute(strings);
                }

                RootFragmentHome archiveFragment = (RootFragmentHome) mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);

                // データを再ロードする
                archiveFragment.mFlashCardListManager.loadListFromStorage(getFilesDir());
                archiveFragment.mRecyclerViewAdapterCardSets.notifyDataSetChanged();

                Toast.makeText(this, R.string.result_archive_success, Toast.LENGTH_SHORT).show();
                break;

            case R.id.bottom_sheet_upload:
                DialogFragment dialogFragmentUpload = new SimpleAlertDialogFragment();

                // いづれにせよ、アップロードするかしないかのダイアログを表示
                Bundle bundleUpload = new Bundle();
                // The unconverted name is passed so that onPositiveClick can detect a bundle again
                // when the dialog is confirmed.
                bundleUpload.putString("file_name", file_name_org);
                bundleUpload.putInt(REQUEST_CODE, REQUEST_CODE_UPLOAD);

                dialogFragmentUpload.setArguments(bundleUpload);
                dialogFragmentUpload.show(getSupportFragmentManager(), dialogFragmentUpload.getTag());
                break;

            case R.id.bottom_sheet_delete:
                DialogFragment dialogFragment = new SimpleAlertDialogFragment();

                // ダイアログを表示
                Bundle bundle1 = new Bundle();
                // Delete first asks for confirmation. The actual removal happens in
                // onPositiveClick under REQUEST_CODE_DELETE.
                bundle1.putString("file_name", file_name_org);
                bundle1.putInt(REQUEST_CODE, REQUEST_CODE_DELETE);

                dialogFragment.setArguments(bundle1);
                dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                break;

            case R.id.bottom_sheet_move_to_bundle:
                Bundle moveToBundleExtras = new Bundle();

                // Sends the already split pair: for a bundle that is "abs" plus its directory, for
                // a set its file name plus an empty directory.
                moveToBundleExtras.putString("file_name", file_name);
                moveToBundleExtras.putString("dir_name", dir_name);

                Intent intentMoveToBundle = new Intent(getApplicationContext(), MoveToBundleActivity.class);
                intentMoveToBundle.putExtras(moveToBundleExtras);
                startActivity(intentMoveToBundle);

            default:
                break;
        }
    }


    /**
     * Reached only from the neutral button, which SimpleAlertDialogFragment adds only to the
     * hashtag suggestion dialog. It uploads the set even though it has no hashtag.
     */
    @Override
    public void onNeutralClick(int request_code, String file_name) {
        Log.d(TAG, "onNeutralClick tag=" + file_name);

        String dir_name = "";

        // Same bundle-name split as in onClick, so uploadCardSet receives a file name and
        // directory pair.
        if (file_name.contains("bundle_dir_")) {
            dir_name = file_name;
            file_name = "abs";
        }

        // ハッシュタグを設定していなくてもアップロードできるようにする
        switch (request_code) {
            case REQUEST_CODE_SUGGEST_HASHTAG:
                uploadCardSet(file_name, dir_name);
                break;
            default:
                break;
        }
    }

    /**
     * Handles confirmations. Upload proceeds right away if the set has a hashtag, and otherwise
     * shows a suggestion dialog first. Delete removes the stored file and reloads the list.
     * Confirming the suggestion opens the title and detail editor instead of uploading.
     */
    @Override
    public void onPositiveClick(int requestCode, String file_name) {
        Log.d(TAG, "onPositiveClick tag=" + file_name);
        String dir_name = "";
        String file_name_org = file_name;
        if (file_name.contains("bundle_dir_")) {
            dir_name = file_name;
            file_name = "abs";
        }

        switch (requestCode) {
            case REQUEST_CODE_UPLOAD:
                // ハッシュタグがあればそのままアップロード
                FlashCardManager uploadManager = new FlashCardManager(this);
                uploadManager.readFileByString(file_name, dir_name);
                // Reads the stored set only to check its hashtags; the upload itself reads the
                // file again inside uploadCardSet.
                if (uploadManager.getFlashCardSet().hasHashtag()) {
                    uploadCardSet(file_name, dir_name);
                } else {
                    DialogFragment dialogFragment = new SimpleAlertDialogFragment();
                    // 「ハッシュタグの設定を推奨します」の表示。無視か、設定のためアビストレ呼び出しか
                    Bundle bundle = new Bundle();
                    // The original name travels on again so that the suggestion dialog's buttons
                    // can split bundle names once more.
                    bundle.putString("file_name", file_name_org);
                    bundle.putInt(REQUEST_CODE, REQUEST_CODE_SUGGEST_HASHTAG);

                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                }
                break;
            case REQUEST_CODE_DELETE:
                FlashCardManager deleteManager = new FlashCardManager(this);
                deleteManager.readFileByString(file_name, dir_name);

                // The server is told about the deletion before the file is removed locally, and
                // only when the set has a non-empty set_id other than "0".
                String set_id = deleteManager.getFlashCardSet().getKey("set_id");
                if(!set_id.isEmpty() & !"0".equals(set_id)){
                    String[] strings = new String[]{"postdata.php", "user_id=" + user_id + "&lang=" + lang + "&set_id=" + set_id + "&action=" + ACTION_DELETE};
                    new HttpPostAsync().execute(strings);
                }

                Log.d(TAG, "onPositiveClick: REQUEST_CODE_DELETE dir=" + dir_name + ", file=" + file_name);
                // The file removed is whichever one searchFileByString resolves for the pair,
                // which for a bundle is its abs file.
                File file = deleteManager.searchFileByString(file_name, dir_name);
                file.delete();

                Toast.makeText(this, R.string.result_delete_success, Toast.LENGTH_SHORT).show();

                // データを再ロードする
                RootFragmentHome deleteFragment = (RootFragmentHome) mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);
                // The list is reloaded only after the delete call, so the removed item disappears
                // from the screen.
                deleteFragment.mFlashCardListManager.loadListFromStorage(getFilesDir());
                deleteFragment.mRecyclerViewAdapterCardSets.notifyDataSetChanged();

                break;
            case REQUEST_CODE_SUGGEST_HASHTAG:
                RootFragmentHome homeFragment = (RootFragmentHome) mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);
                // The title and detail are taken from the home list's cached abstracts. If the
                // name is not in that list, nothing opens.
                FlashCardListManager.FlashCardAbstract flashCardSet_abs = homeFragment.mFlashCardListManager.getAbstractFromFileName(file_name_org);
                if (flashCardSet_abs != null) {

                    Bundle extras = new Bundle();
                    extras.putString("file_name", file_name_org);
                    extras.putString("title", flashCardSet_abs.getTitle());
                    extras.putString("detail", flashCardSet_abs.getDetail());

                    // The result comes back as REQUEST_CODE_EDIT_ABSTRACT, which saves the edited
                    // texts; the upload is not restarted from there.
                    Intent intent = new Intent(getApplicationContext(), EditAbstractActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_ABSTRACT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling any dialog does nothing apart from logging.
     */
    @Override
    public void onNegativeClick(int request_code) {
        Log.d(TAG, "onNegativeClick");
    }

    /**
     * Re-reads the set and decides from its is_uploadable key. Sets already uploaded, or
     * downloaded from the server, just show the success toast without sending anything. Other sets
     * are uploaded only if they have cards, or if the file is a bundle's "abs" file, which holds
     * only the bundle's abstract.
     */
    private void uploadCardSet(String file_name, String dir_name) {

        Log.d(TAG, "uploadCardSet: dirName=" + dir_name + ", fileName=" + file_name);
        // Passed to the upload task in this order: file name first, directory second.
        String[] params = new String[]{file_name, dir_name};

        FlashCardManager flashCardManager = new FlashCardManager(RootActivity.this);
        flashCardManager.readFileByString(file_name, dir_name);

        String is_uploadable = flashCardManager.getFlashCardSet().getKey("is_uploadable");
        Log.d(TAG, "onPositiveClick: is_uploadable=" + is_uploadable);
        if (is_uploadable.equals(FlashCardManager.UPLOADBLE_ALREADY_UPLOADED)) {
            Toast.makeText(this, R.string.result_upload_success, Toast.LENGTH_SHORT).show();
        } else if (is_uploadable.equals(FlashCardManager.UPLOADBLE_DOWNLOAD)) {
            Toast.makeText(this, R.string.result_upload_success, Toast.LENGTH_SHORT).show();
        } else {
            // A plain set with zero cards is refused with the "no item" toast. The "abs" check
            // lets bundles through whatever their own card count is.
            if (flashCardManager.getFlashCardSet().getCardAmount() != 0 || file_name.equals("abs")) {
                // The task gets the application context, and reports results to this activity
                // together with the user id and language.
                UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(getApplicationContext());
                uploadAsyncTask.setListener(this, user_id, lang);
                uploadAsyncTask.execute(params);
            } else {
                Toast.makeText(this, R.string.no_item, Toast.LENGTH_SHORT).show();
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // uiMode が変わったら Activity を起動しなおす
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the system delivers a configuration change, the activity restarts itself with its
        // own intent only if uiMode differs from the value captured in onCreate; other changes are
        // left to the superclass.
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        int newUiMode = newConfig.uiMode;

        if (mUiMode != newUiMode) {
            Intent intent = getIntent();
            // Finishing before starting the same intent replaces this instance, so onCreate runs
            // again and applies the theme.
            finish(); // 一度、Activity を終了する
            startActivity(intent);
        }
    }

    /**
     * Builds the account id from a random UUID with its hyphens removed, cut to 20 characters.
     */
    private String createUserId() {
        String userId;
        // For example, 123e4567-e89b-12d3-a456-426614174000 becomes the 32 hex characters
        // 123e4567e89b12d3a456426614174000, and the substring below keeps 123e4567e89b12d3a456.
        userId = UUID.randomUUID().toString();
        userId = userId.replace("-", "");

        try {
            userId = userId.substring(0, 20);
        } catch (StringIndexOutOfBoundsException e) {
            // 何もしない
        }
        return userId;
    }

    /**
     * Continues the flows started above. Most branches return early when the result is not
     * RESULT_OK, so a cancelled screen changes nothing. Several branches look up the current tab
     * by tag and assume it is the tab that started the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode);
        switch (requestCode) {
            // Only an OK result stores the auth data through the Dalsarex client and sets the
            // connected flag; a cancelled auth leaves the flag as it was.
            case REQUEST_CODE_DALSAREX_AUTH:
                if (resultCode == RESULT_OK) {
                    // On success the auth result is stored through the Dalsarex client and the
                    // connection is flagged in the default preferences.
                    Dalsarex sp_client = new Dalsarex(this, getString(R.string.consumer_key), getString(R.string.consumer_secret));
                    sp_client.setAuthResult(data);
                    Toast.makeText(this, "Success" , Toast.LENGTH_LONG).show();

                    // The flag goes to the default preferences, not the private "pref" file that
                    // holds the user id.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putBoolean(IS_CONNECTED_DALSAREX, true);
                    editor.apply();
                }
                break;
            case REQUEST_CODE_IMPORT_TEXTFILE:
            case REQUEST_CODE_ADD_BUNDLE:
            case REQUEST_CODE_ADD_CARDSET:
                // These three codes share the reading of title, detail and type from the returned
                // extras. A missing title or detail falls back to the "no title" and "no detail"
                // strings, and a missing type falls back to 0.
                if (resultCode != RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                String title = extras.getString("title", RootActivity.this.getString(R.string.no_title));
                String detail = extras.getString("detail", RootActivity.this.getString(R.string.no_detail));

                int type = extras.getInt("type", 0);

                // Import finishes on the application's shared manager, which was replaced with a
                // fresh instance before the reader screen was launched. It is named here with a
                // newly generated file name, given the edited abstract and type, and saved.
                if (requestCode == REQUEST_CODE_IMPORT_TEXTFILE) {
                    // 指定したファイルを入れ込む
                    String import_file_name = FlashCardListManager.createNewFileName(RootActivity.this, getFilesDir());
                    ((InitApplication) getApplication()).mFlashCardManager.setFileName(import_file_name);
                    ((InitApplication) getApplication()).mFlashCardManager.setAbstract(title, detail);
                    ((InitApplication) getApplication()).mFlashCardManager.getFlashCardSet().setKey("type", String.valueOf(type));
                    ((InitApplication) getApplication()).mFlashCardManager.saveFile(true);

                    // The detail screen receives only the file name, so it reads the saved set
                    // back from storage.
                    Bundle importExtras = new Bundle();
                    importExtras.putString("file_name", import_file_name);

                    Intent imp_intent = new Intent(RootActivity.this, FlashCardSetDetailActivity.class);
                    imp_intent.putExtras(importExtras);
                    startActivity(imp_intent);
                    break;
                }

                // New sets and bundles use a local manager; only the import path uses the shared
                // one.
                FlashCardManager flashCardManager = new FlashCardManager(RootActivity.this);
                // A new set gets a generated file name, the returned abstract and type, and is
                // saved before its detail screen opens, so that screen finds the file on disk.
                if (requestCode == REQUEST_CODE_ADD_CARDSET) {
                    String file_name = FlashCardListManager.createNewFileName(RootActivity.this, getFilesDir());
                    flashCardManager.createNewFlashCardSet(file_name);
                    flashCardManager.setAbstract(title, detail);
                    flashCardManager.getFlashCardSet().setKey("type", String.valueOf(type));
                    flashCardManager.saveFile(true);

                    Bundle detailExtras = new Bundle();
                    detailExtras.putString("file_name", file_name);

                    Intent intent = new Intent(RootActivity.this, FlashCardSetDetailActivity.class);
                    intent.putExtras(detailExtras);
                    startActivity(intent);

                } else if (requestCode == REQUEST_CODE_ADD_BUNDLE) {
                    // A new bundle is a directory with a generated name. Its abstract is saved
                    // through the manager that created the directory, then the bundle screen opens
                    // with the directory name.
                    String dir_name = FlashCardListManager.createNewDirName(RootActivity.this);
                    flashCardManager.createDir(dir_name);
                    flashCardManager.setAbstract(title, detail);
                    flashCardManager.saveFile(true);

                    Bundle detailExtras = new Bundle();
                    detailExtras.putString("dir_name", dir_name);

                    Intent intent2 = new Intent(RootActivity.this, BundleDetailActivity.class);
                    intent2.putExtras(detailExtras);
                    startActivity(intent2);
                    break;
                }
                break;

            case REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY:
                // After the reader returns OK, the editor is opened for the title. Its result
                // comes back as REQUEST_CODE_IMPORT_TEXTFILE, which performs the save.
                if (resultCode != RESULT_OK) {
                    return;
                }

                // An imported set starts with an undetermined type, just like a newly created one.
                Bundle bundle = new Bundle();
                bundle.putInt("type", FlashCardManager.TYPE_NOT_DETERMINED);

                Intent editFileNameIntent = new Intent(this, EditAbstractActivity.class);
                editFileNameIntent.putExtras(bundle);
                startActivityForResult(editFileNameIntent, REQUEST_CODE_IMPORT_TEXTFILE);
                break;

            case REQUEST_CODE_EDIT_ABSTRACT:
                // 編集したタイトルと詳細を勉強セットに保存する
                if (resultCode != RESULT_OK) {
                    return;
                }
                // Saves the edited title and detail into the stored set. A returned bundle name is
                // split into its directory and abs file, as in onClick.
                Bundle abstractExtras = data.getExtras();
                if (abstractExtras == null) {
                    return;
                }
                String file_name = abstractExtras.getString("file_name", "0000000000000000000.txt");
                String title2 = abstractExtras.getString("title", RootActivity.this.getString(R.string.no_title));
                String detail2 = abstractExtras.getString("detail", RootActivity.this.getString(R.string.no_detail));

                String dir_name = "";
                // A bundle comes back as its directory name, and its "abs" file is edited.
                if (file_name.contains("bundle_dir_")) {
                    dir_name = file_name;
                    file_name = "abs";
                }
                FlashCardManager abstractManager = new FlashCardManager(RootActivity.this);
                abstractManager.readFileByString(file_name, dir_name);

                // title and detail are written straight into keyMap, while is_uploadable goes
                // through setKey.
                abstractManager.getFlashCardSet().keyMap.put("title", title2);
                abstractManager.getFlashCardSet().keyMap.put("detail", detail2);
                // Any edit marks the set uploadable again, so a later upload sends it even if it
                // was uploaded or downloaded before.
                abstractManager.getFlashCardSet().setKey("is_uploadable", FlashCardManager.UPLOADBLE_UPLOADABLE);
                abstractManager.saveFile(true);

                break;
            case REQUEST_CODE_FILE_CHOOSE:
                // Before replacing the shared manager, any unsaved changes it flags with
                // isNeedOverwrite are written out, so they are not lost when the new instance
                // takes its place.
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (((InitApplication) getApplication()).mFlashCardManager.isNeedOverwrite) {
                    ((InitApplication) getApplication()).mFlashCardManager.saveFile(true);
                }

                ((InitApplication) getApplication()).mFlashCardManager = new FlashCardManager(RootActivity.this);

                // This name and the chosen content URI are handed to ReadCsvActivity, and its
                // result continues under REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY.
                String new_file_name = FlashCardListManager.createNewFileName(RootActivity.this, getFilesDir());

                Uri importdata = data.getData();

                Intent importTextFileIntent = new Intent(RootActivity.this, ReadCsvActivity.class);
                Bundle importFilePathBundle = new Bundle();
                importFilePathBundle.putString("file_name", new_file_name);
                importFilePathBundle.putString("dir_name", "");
                importFilePathBundle.putParcelable("import_url", importdata);
                Log.d(TAG, "onActivityResult: uri=" + importdata.getPath());

                importTextFileIntent.putExtras(importFilePathBundle);
                startActivityForResult(importTextFileIntent, REQUEST_CODE_LAUNCH_CSV_READ_ACTIVITY);
                break;
            case REQUEST_CODE_ADD_CLASSROOM_CREATE:
                // Sends a request to create the classroom for this user with the returned title.
                // It uses the classroom tab's manager, so that tab must be the one showing.
                if (resultCode != RESULT_OK) {
                    return;
                }
                Bundle createClassBundle = data.getExtras();
                if (createClassBundle == null) {
                    return;
                }
                String title3 = createClassBundle.getString("title", getString(R.string.no_title));
                RootFragmentClassroom fragment = (RootFragmentClassroom) mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);
                fragment.mClassManager.webCreateClassroom(user_id, title3);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system picker for openable text files. When the storage permission is missing on
     * older versions, it asks for it first, and a grant in onRequestPermissionsResult calls this
     * method again.
     */
    private void showFileGallery() {
        // Storage Permissionの確認
        // Android 13 and later never grant it, and the picker needs none.
        boolean isAllowed = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        // The picker's result comes back as REQUEST_CODE_FILE_CHOOSE.
        if (isAllowed) {
            // スマホ内のデータ一覧を表示
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/*");
            startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSE);
        } else {
            // パーミション許可要求ダイアログの表示
            // 以降の処理はonRequestPermissionsResultの結果に移る
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_EXTERNAL_STORAGE);
        }
    }

    // 許可ダイアログの操作結果の処理
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted storage request reopens the picker; a denial or an empty result array
        // does nothing.
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFileGallery();
        }
    }

    /**
     * One alert dialog used for several confirmations. The request code in its arguments selects
     * title, message and button texts, and the same code is reported back with the file name when
     * the positive or neutral button is pressed.
     */
    public static class SimpleAlertDialogFragment extends DialogFragment {

        /**
         * Taken from the host context in onAttach; a host that does not implement the interface
         * leaves this unset.
         */
        private OnClickButtonListener mListener;
        private static String TAG = "SimpleAlertDialogFragment";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int resource_id_title = R.string.empty;
            int resource_id_content = R.string.empty;
            int resource_id_positive = R.string.empty;
            int resource_id_negative = R.string.dialog_cancel;
            // Without arguments, the dialog is an upload confirmation for a fallback file name.
            int request_code = REQUEST_CODE_UPLOAD;
            String file_name = "0000000000000000000.txt";

            Bundle bundle = getArguments();
            if (bundle != null) {
                request_code = bundle.getInt(REQUEST_CODE, REQUEST_CODE_UPLOAD);
                file_name = bundle.getString("file_name", "0000000000000000000.txt");
            }

            // Any code not listed, like REQUEST_CODE_DELETE itself, shows the delete texts and is
            // rewritten to REQUEST_CODE_DELETE, so the positive click always reports a code this
            // switch knows.
            switch (request_code) {
                // The join dialog sets no title and uses the empty string resource as its negative
                // label, leaving only the OK button meaningful.
                case REQUEST_CODE_ADD_CLASSROOM_JOIN_DUMMY:
                    resource_id_content = R.string.dialog_howto_join_classroom_content;
                    resource_id_positive = R.string.dialog_ok;
                    resource_id_negative = R.string.empty;
                    break;
                case REQUEST_CODE_UPLOAD:
                    resource_id_title = R.string.dialog_upload_title;
                    resource_id_content = R.string.dialog_upload_content;
                    resource_id_positive = R.string.dialog_upload_positive;
                    break;
                case REQUEST_CODE_SUGGEST_HASHTAG:
                    resource_id_title = R.string.edit_abstract_activity_title;
                    resource_id_content = R.string.dialog_upload_suggest_hashtag;
                    resource_id_positive = R.string.dialog_upload_suggest_hashtag_positive;
                    break;
                case REQUEST_CODE_DELETE_CARD:
                case REQUEST_CODE_MULTI_DELETE_CARDS:
                    resource_id_title = R.string.dialog_delete_card_title;
                    resource_id_content = R.string.dialog_delete_card_content;
                    resource_id_positive = R.string.dialog_delete_card_positive;
                    break;
                case REQUEST_CODE_MULTI_MOVE_CARDS:
                    resource_id_title = R.string.dialog_move_card_title;
                    resource_id_content = R.string.dialog_move_card_content;
                    resource_id_positive = R.string.dialog_move_card_positive;
                    break;
                case REQUEST_CODE_DELETE:
                default:
                    resource_id_title = R.string.dialog_delete_title;
                    resource_id_content = R.string.dialog_delete_content;
                    resource_id_positive = R.string.dialog_delete_positive;
                    request_code = REQUEST_CODE_DELETE;
                    break;
            }

            // Final copies are captured by the button listeners below, because request_code may
            // have been rewritten by the switch.
            final int request_code2 = request_code;
            final String file_name2 = file_name;
            builder.setMessage(resource_id_content)
                    .setTitle(resource_id_title)
                    .setPositiveButton(resource_id_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onPositiveClick(request_code2, file_name2);
                        }
                    })
                    .setNegativeButton(resource_id_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onNegativeClick(request_code2);
                        }
                    });
            // Only the hashtag suggestion gets a third button; it reports through onNeutralClick
            // so the upload can go ahead without hashtags.
            if (request_code == REQUEST_CODE_SUGGEST_HASHTAG) {
                builder.setNeutralButton(R.string.dialog_upload_suggest_hashtag_neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ハッシュタグを設定していなくてもアップロードできるようにする
                        mListener.onNeutralClick(request_code2, file_name2);
                    }
                });
            }
            return builder.create();
        }

        /**
         * The listener is always the hosting activity, cast to OnClickButtonListener. A failed
         * cast is only printed.
         */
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

    /**
     * Lets the user pick default, light or dark theme. The choice is saved through
     * InitApplication, and the activity is recreated to apply it.
     */
    public static class ThemeChoiceDialogFragment extends DialogFragment {
        private final String TAG = "ThemeChoiceDialog";

        /**
         * Index of the highlighted choice: 0 default, 1 light, 2 dark. It starts from the stored
         * flags and changes with each tap.
         */
        private int position = 0;

        /**
         * Tapping a row only records its index; nothing is saved until the positive button is
         * pressed.
         */
        DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                position = which;
            }
        };

        class PositiveButtonClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // 配列の用意
            final CharSequence[] items = {
                    RootActivity.ThemeChoiceDialogFragment.this.getString(R.string.dialog_select_theme_default),
                    RootActivity.ThemeChoiceDialogFragment.this.getString(R.string.dialog_select_theme_light),
                    RootActivity.ThemeChoiceDialogFragment.this.getString(R.string.dialog_select_theme_dark)
            };

            // The stored flags are checked light first, so if both LIGHT_MODE and NIGHT_MODE are
            // set, the dialog starts on light.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean lightTheme = pref.getBoolean("LIGHT_MODE",false);
            boolean darkTheme = pref.getBoolean("NIGHT_MODE",false);
            if (lightTheme) {
                position = 1;
            }else if (darkTheme) {
                position = 2;
            } else {
                position = 0;
            }

            // Cancel discards the tapped choice, because position is reset from the stored flags
            // the next time the dialog is built.
            builder.setTitle(R.string.action_night_mode)
                    .setPositiveButton(R.string.dialog_select_type_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "onClick: ");
                            RootActivity activity = (RootActivity) getActivity();

                            RootFragmentAccount fragment = (RootFragmentAccount) activity.mFragmentManager.findFragmentByTag(ROOT_FRAGMENT_TAG);

                            // Saves the picked index through the application, which maps it to a
                            // theme mode; onCreate reads that mode back through getThemeMode.
                            InitApplication.getInstance().setTheme(position);
                            // Recreating runs onCreate again, which reads the saved theme mode and
                            // applies it before the layout is inflated.
                            activity.recreate();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    })
                    .setSingleChoiceItems(items, position, selectItemListener);
            return builder.create();
        }
    }
}
