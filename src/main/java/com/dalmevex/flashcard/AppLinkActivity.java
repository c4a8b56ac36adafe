/*
 * Opens the app from a web link and routes it by the link's last path segment. A share link with a
 * numeric set_id posts a search to the server; the first card set returned is passed as extras to
 * the download preview screen, or to the root screen when it is not alive. A classroom link with
 * class_id and pw asks ClassroomManager to look up the class, and its callback opens the classroom
 * screen or the root screen. Any other link, and any link that raises NullPointerException, closes
 * the activity at once.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dalmevex.flashcard.web.HttpPostAsync;

import java.util.Locale;

public class AppLinkActivity extends AppCompatActivity {
    /**
     * Compared with Uri.getLastPathSegment(), so only the final segment matters and any
     * directories before it are ignored.
     */
    private static final String URL_PATH_SHARE = "share.html";
    private static final String URL_PATH_CLASSROOM = "join_classroom.html";
    private final String TAG = AppLinkActivity.class.getSimpleName();
    /**
     * Does all the routing here; for matched links the activity stays open until the asynchronous
     * callback finishes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String action = intent.getAction();
        Uri data = intent.getData();
        // A link with no data, no path or a classroom link without class_id or pw raises
        // NullPointerException inside this block; it is printed and the activity closes.
        try {
            String host = data.getHost();
            String set_id = data.getQueryParameter("set_id");
            String class_id = data.getQueryParameter("class_id");
            String pw = data.getQueryParameter("pw");
            String lastPathSegment = data.getLastPathSegment();

            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
            // When no user id has been stored, "androiduser" is sent to the server in its place.
            String user_id = pref.getString(RootActivity.KEY_USER_ID_PREF, "androiduser");
            String lang = Locale.getDefault().getLanguage();

            Log.d(TAG, "onCreate: action=" + action + ", host=" + host + " param[set_id]=" + set_id);

            // The single & evaluates both operands, so isNumber runs on set_id even when the path
            // is not the share page.
            if(lastPathSegment.equals(URL_PATH_SHARE)
                    & FlashCardManager.isNumber(set_id)) {
                HttpPostAsync httpPostAsync = new HttpPostAsync();
                String[] param = new String[2];
                param[0] = "search.php";
                // The language is the device's two-letter code, e.g. "en", and is sent with the
                // user and set ids in the POST body.
                param[1] = "user_id=" + user_id + "&type=2&set_id=" + set_id + "&lang=" + lang;
                Log.d(TAG, "onCreate: param[1]" + param[1]);
                httpPostAsync.setListener(new HttpPostAsync.Listener() {
                    @Override
                    public void onSuccess(String body) {
                        Log.d(TAG, "createSearchAsyncListener onSuccess: " + body);
                        FlashCardListManager flashCardListManager = new FlashCardListManager(getApplicationContext(), false, true);
                        flashCardListManager.loadListFromHttpResult(body);
                        Intent intent;

                        // With an empty result no screen is started, but finish() below still
                        // closes this activity.
                        if(flashCardListManager.mFlashCardAbstracts.size() > 0) {
                            intent = new Intent(getApplicationContext(),
                                    InitApplication.getInstance().getRootAlive() ? DownloadPreviewActivity.class
                                            : RootActivity.class);

                            intent.putExtra("is_launched_from_applink_share", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // Only the first returned abstract is forwarded, even when the search
                            // yields several.
                            FlashCardListManager.FlashCardAbstract flashCardAbstract = flashCardListManager.mFlashCardAbstracts.get(0);

                            String title = flashCardAbstract.getTitle();
                            String detail = flashCardAbstract.getDetail();
                            String[] search_data = flashCardAbstract.getSearchData();

                            // search_data is indexed positionally: 0 is the set id (sent as 0
                            // unless numeric), 1 the URL and 4 the question count.
                            intent.putExtra("search_set_id", FlashCardManager.isNumber(search_data[0]) ? Integer.parseInt(search_data[0]) : 0);
                            intent.putExtra("search_title", title);
                            intent.putExtra("search_detail", detail);
                            intent.putExtra("search_url", search_data[1]);
                            intent.putExtra("search_count_que", search_data[4]);
                            intent.putExtra("search_is_your_uploaded", flashCardAbstract.isYourUploaded());
                            intent.putExtra("search_is_bundled", flashCardAbstract.isBundleDir());

                            startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
                        }


                        // Runs in the callback, so the activity closes only after the server reply
                        // has been handled.
                        finish();
                    }
                });
                // The POST runs in the background; onCreate returns before onSuccess is called.
                httpPostAsync.execute(param);
            } else if(lastPathSegment.equals(URL_PATH_CLASSROOM)
                    && !class_id.isEmpty()
                    && !pw.isEmpty()
            ) {
                // Overrides the result callback so the classroom screen is opened only after
                // ClassroomManager has run its own handling via super.
                ClassroomManager classroomManager = new ClassroomManager(this) {
                    @Override
                    public void executeWebListener(int code, String class_title, String is_mine, String cnt_users) {
                        super.executeWebListener(code, class_title, is_mine, cnt_users);
                        Intent intent = new Intent(AppLinkActivity.this.getApplicationContext(),
                                InitApplication.getInstance().getRootAlive() ? ClassroomActivity.class :
                                        RootActivity.class);

                        intent.putExtra("is_launched_from_applink_classroom", true);
                        intent.putExtra("class_title", class_title);
                        intent.putExtra("class_id", class_id);
                        intent.putExtra("pw", pw);
                        intent.putExtra("is_mine", is_mine);
                        intent.putExtra("cnt_users", cnt_users);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        AppLinkActivity.this.startActivity(intent);
                        AppLinkActivity.this.finish();
                    }
                };
                // The anonymous override above is the callback that carries this lookup's result
                // back to this activity.
                classroomManager.webSearchClassroom(user_id, class_id, pw);

            }  else {
                finish();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }
    }
}
