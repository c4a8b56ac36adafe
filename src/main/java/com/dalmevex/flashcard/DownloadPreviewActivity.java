/*
 * Shows a read-only preview of a shared card set and lets the user download, report, share or
 * delete it. onCreate reads the set's title, detail, question count, id and URL from the launching
 * intent, builds a horizontal snapping card carousel and a title list, then posts the URL to the
 * preview endpoint. The listener from createSearchAsyncListener parses the reply into the
 * FlashCardManager and refreshes both adapters. Download logs the action to the server and starts
 * a DownloadAsyncTask. Delete posts a key from getDeleteKey and returns RESULT_DELETE with the set
 * id on success.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.dalmevex.flashcard.ui.AdapterCardSetTitles;
import com.dalmevex.flashcard.ui.NonScrollListView;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterPreview;
import com.dalmevex.flashcard.web.DownloadAsyncTask;
import com.dalmevex.flashcard.web.HttpPostAsync;

import java.util.ArrayList;
import java.util.Arrays;

public class DownloadPreviewActivity extends AppCompatActivity {
    private final String TAG = "DownloadPreviewActivity";
    /**
     * uiMode captured at creation so onConfigurationChanged can tell whether the mode flags have
     * changed since.
     */
    private int mUiMode;

    // View
    private RecyclerView mRecyclerViewCards;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewAdapterPreview mAdapterPreview;
    private AdapterCardSetTitles mAdapterCardSetTitles;
    private NestedScrollView mNestedScrollView;
    private NonScrollListView mNonScrollListView;

    FlashCardManager mFlashCardManager;

    // Preference関連
    private String user_id;
    private String lang;

    private String url;
    /**
     * Question count as the string from the intent; it is shown in the header and used as the
     * denominator of each card's position label, independent of how many cards the server returns.
     */
    private String countQue;
    /**
     * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu depends on that, and the framework
     * calls it first.
     */
    private MenuItem shareBtn;
    private String title;
    /**
     * Server-side id of the set, 0 when the intent carries none; used for the download log, the
     * download task, the report and share texts and the delete key.
     */
    private int set_id;
    /**
     * Passed to both the preview parser and the download task, so both handle the set the same
     * way.
     */
    private boolean isBundled;
    /**
     * When true the share action is disabled and shown with a greyed icon.
     */
    private boolean isLaunchFromClassroom;

    /**
     * These defaults hold only until onCreate overwrites them from the intent.
     */
    public DownloadPreviewActivity() {
        set_id = 0;
        url = "";
        isBundled = false;
        isLaunchFromClassroom = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_preview);
        mUiMode = getResources().getConfiguration().uiMode;

        Intent intent = getIntent();
        title = intent.getStringExtra("search_title");
        isLaunchFromClassroom = intent.getBooleanExtra("key_is_launched_from_classroom", false);

        TextView view_title = findViewById(R.id.activity_preview_detail);
        view_title.setText(intent.getStringExtra("search_detail"));

        countQue = intent.getStringExtra("search_count_que");
        isBundled = intent.getBooleanExtra("search_is_bundled", false);

        // Count and localized suffix are joined directly, e.g. "20" followed by the suffix string.
        String countText = countQue + getString(R.string.setting_card_set_activity_que_amount_content);
        TextView view_count = findViewById(R.id.activity_preview_count);
        view_count.setText(countText);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        // The back arrow is tinted with the theme's colorToolbarIcon attribute; resolveAttribute
        // with resolveRefs true leaves the final colour in typedValue.data.
        final Drawable upArrow = getDrawable(R.drawable.ic_outline_arrow_back);
        final TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /* ToolBarの設定 */

        url = intent.getStringExtra("search_url");
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        set_id = intent.getIntExtra("search_set_id", 0);
        user_id = pref.getString(RootActivity.KEY_USER_ID_PREF, "");
        lang = InitApplication.getLang();

        View deleteButton = findViewById(R.id.activity_preview_btn_delete);
        // Deletion is offered only when the launcher flags the set as uploaded by this user;
        // otherwise the button takes no layout space.
        deleteButton.setVisibility(intent.getBooleanExtra("search_is_your_uploaded", false)
                ? View.VISIBLE
                : View.GONE);

        // FlashCardManagerのインスタンスを生成
        mFlashCardManager = new FlashCardManager(this);

        // Viewの初期設定
        mNonScrollListView = findViewById(R.id.activity_preview_list_view);
        mAdapterCardSetTitles = new AdapterCardSetTitles(this);
        mNonScrollListView.setAdapter(mAdapterCardSetTitles);

        mRecyclerViewCards = findViewById(R.id.activity_preview_recycler_view);
        mRecyclerViewCards.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerViewCards.setLayoutManager(mLayoutManager);
        // Nested scrolling is off so vertical drags go to the enclosing NestedScrollView while the
        // carousel scrolls sideways; LinearSnapHelper settles on the card nearest the centre after
        // a fling.
        mRecyclerViewCards.setNestedScrollingEnabled(false);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerViewCards);

        mNestedScrollView = findViewById(R.id.parent_scroll_view);

        ViewGroup.LayoutParams layoutParams = mRecyclerViewCards.getLayoutParams();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        // Carousel height is the larger of 8/5 of the real screen width and 7/10 of the real
        // height, in integer pixels with multiplication before division. Example: 1080x2340 gives
        // max(1728, 1638) = 1728.
        layoutParams.height = Math.max(width * 8/5, height * 7/10);
        // リサイクラービューの高さを設定
        mRecyclerViewCards.setLayoutParams(layoutParams);

        // プレビュー用アダプタを生成
        mAdapterPreview = new RecyclerViewAdapterPreview(this, false);

        // フラッシュカード情報を設定
        mAdapterPreview.setTitle(title);
        // Starts with whatever list the new manager holds; the search listener swaps in the parsed
        // cards once the preview request returns.
        mAdapterPreview.setCards(mFlashCardManager.getFlashCardSet().mFlashCardList);
        mRecyclerViewCards.setAdapter(mAdapterPreview);

        // 取得処理
        HttpPostAsync task = new HttpPostAsync();
        task.setListener(createSearchAsyncListener());
        // Request body is "url=" followed by the intent URL; the reply is handled asynchronously
        // by createSearchAsyncListener.
        task.execute("preview_v2.php", "url="+url);
        mNestedScrollView.scrollTo(0, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download_preview, menu);
        shareBtn = menu.findItem(R.id.action_share);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The icon is swapped together with the enabled state so the disabled look matches.
        shareBtn.setEnabled(!isLaunchFromClassroom);
        shareBtn.setIcon(isLaunchFromClassroom ? R.drawable.ic_outline_share_disabled : R.drawable.ic_outline_share);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_download) {
            // Reuses the on-screen download button so the menu path runs the same code and greys
            // out the same button as a direct tap.
            View view = findViewById(R.id.activity_preview_btn_download);
            onClickBtn(view);
        }
        else if (id == R.id.action_report) {
            // Opens a mail app with the set title in the subject and set_id in the body, so the
            // reported set can be identified.
            Intent report = new Intent(android.content.Intent.ACTION_SENDTO,Uri.fromParts("mailto",  "contact@app.example", null));
            report.putExtra(android.content.Intent.EXTRA_SUBJECT,    "FlashCard " + getString(R.string.report_title) + ": " + title);
            report.putExtra(android.content.Intent.EXTRA_TEXT,       "set_id=" + set_id + "\n" + getString(R.string.report_why));
            startActivity(report);
        }
        else if (id == R.id.action_share) {
            String shareText = getString(R.string.share_head);
            shareText = shareText + title;
            shareText = shareText + getString(R.string.share_tail);
            Intent intent = new Intent();
            // Share link built from the app language and set_id; it goes into both the text and
            // EXTRA_TITLE.
            String url = "https://cards.example/app/"
                    + InitApplication.getLang()
                    + "/share.html?set_id="
                    + set_id;
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + url);
            intent.putExtra(Intent.EXTRA_TITLE, url);
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        }

        // Download, report and share do not return early, so their result comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        int uiModeNew = newConfig.uiMode;
        // A uiMode change closes the preview through onBackPressed instead of recreating it as
        // EditAbstractActivity does.
        if (mUiMode != uiModeNew) onBackPressed();
    }

    /**
     * Click handler for the download and delete buttons, dispatched on view id; the menu download
     * action also calls it.
     */
    public void onClickBtn(View view) {
        switch (view.getId()) {
            case R.id.activity_preview_btn_download:
            {
                // ダウンロード操作をサーバへ記録
                HttpPostAsync task = new HttpPostAsync();
                // Logs the download with no listener set, so its reply is ignored and it runs
                // independently of the download below.
                task.execute("postdata.php",
                        "user_id=" + user_id
                                + "&lang=" + lang
                                + "&set_id=" + String.valueOf(set_id)
                                + "&action=" + RootActivity.ACTION_DOWNLOAD);

                // ダウンロード
                DownloadAsyncTask task2 = new DownloadAsyncTask(getApplicationContext(), isBundled);
                task2.setListener(createDownloadAsyncListener());
                // Downloads the set at url with set_id as second argument; the outcome toast comes
                // from createDownloadAsyncListener.
                task2.execute(url, String.valueOf(set_id));

                // 取得ボタン無効化
                Button button = (Button) view;
                // Greying the button and making it unclickable prevents a second tap from starting
                // another download.
                button.getBackground().setTint(Color.GRAY);
                button.setClickable(false);
                break;
            }
            case R.id.activity_preview_btn_delete:
            {
                // Confirmation dialog: only the positive button sends the delete request; cancel
                // just closes it.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_delete_title)
                        .setMessage(R.string.dialog_delete_content)
                        .setPositiveButton(R.string.dialog_delete_positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HttpPostAsync task = new HttpPostAsync();
                                        task.setListener(createDeleteAsyncListener());
                                        // The server receives the user id, a key computed from
                                        // set_id by getDeleteKey, and the set URL.
                                        task.execute("delete.php",
                                                "user_id=" + user_id
                                                        + "&del_key=" + getDeleteKey(set_id)
                                                        + "&url=" + url);
                                    }
                                })
                        .setNegativeButton(R.string.dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                })
                        .show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only success is handled: the set id goes back to the caller with
     * EditCardActivity.RESULT_DELETE and the preview closes.
     */
    private HttpPostAsync.Listener createDeleteAsyncListener() {
        return new HttpPostAsync.Listener() {
            @Override
            public void onSuccess(String ret) {
                Log.d(TAG, "delete onSuccess: set_id=" + set_id);
                Bundle bundle = new Bundle();
                bundle.putInt("search_set_id", set_id);
                setResult(EditCardActivity.RESULT_DELETE, new Intent().putExtras(bundle));
                finish();
            }
        };
    }

    /**
     * ret true shows the success toast, false the failure toast; the download button stays
     * disabled either way.
     */
    private DownloadAsyncTask.Listener createDownloadAsyncListener() {
        return new DownloadAsyncTask.Listener() {
            @Override
            public void onSuccess(Boolean ret) {
                Log.d(TAG, "createDownloadAsyncListener onSuccess: "  + ret);
                if(ret) {
                    Toast.makeText(DownloadPreviewActivity.this, R.string.result_download_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DownloadPreviewActivity.this, R.string.result_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Parses the reply into mFlashCardManager, which returns the title strings, labels each card,
     * then refreshes both adapters.
     */
    private HttpPostAsync.Listener createSearchAsyncListener() {
        return new HttpPostAsync.Listener() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "createSearchAsyncListener onSuccess: "  + result);
                final String[] text = mFlashCardManager.readFromPreviewHttpResult(result, isBundled);

                // Each card gets a 1-based "position/count" label using countQue from the intent,
                // e.g. index 2 with countQue "20" becomes "3/20".
                for (int i=0; i < mFlashCardManager.getFlashCardSet().mFlashCardList.size(); i++) {
                    FlashCardManager.FlashCard flashCard = mFlashCardManager.getFlashCardSet().mFlashCardList.get(i);
                    flashCard.positionMainActivity = String.valueOf(i+1) + "/" + countQue;
                }
                mAdapterPreview.setCards(mFlashCardManager.getFlashCardSet().mFlashCardList);
                mAdapterPreview.notifyDataSetChanged();
                mAdapterCardSetTitles.setTitles(new ArrayList<>(Arrays.asList(text)));
                mAdapterCardSetTitles.notifyDataSetChanged();
                // Scrolls back to the top after the content has grown, so the screen starts at the
                // header.
                mNestedScrollView.scrollTo(0,0);
            }
        };
    }

    // set_idから削除用キーを算出する
    private int getDeleteKey(int set_id) {
        // Two rounds of one step: subtract from 9999999, then drop the last digit and add it back
        // times 100000; round one starts from set_id mod 100000, round two from the first result
        // mod 5849. Example set_id=123: 9999999-123=9999876, digit 6 gives 999987+600000=1599987;
        // 1599987%5849=3210, 9999999-3210=9996789, digit 9 gives 999678+900000=1899678.
        int del_key = 9999999 - set_id%100000;
        int keta1 = del_key%10;
        del_key = (del_key-keta1)/10;
        del_key = del_key+100000*keta1;
        int keta2 = 9999999 - del_key%5849;
        int keta3 = keta2%10;
        keta2 = (keta2-keta3)/10;
        keta2 = keta2+100000*keta3;
        del_key = keta2;

        return del_key;
    }

}
