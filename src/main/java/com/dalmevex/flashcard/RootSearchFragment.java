/*
 * Shows a searchable list of card sets fetched from the server and opens a preview screen for the
 * one tapped. onCreateView sets up the toolbar SearchView and the RecyclerView, then posts a first
 * request to search.php. Each submitted query posts another request, and every reply goes through
 * the same listener into the FlashCardListManager's list that the adapter displays. When the
 * preview screen returns the delete result, the matching set is removed from that list by its id.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.dalmevex.flashcard.adapter.AdapterCardSets;
import com.dalmevex.flashcard.adapter.RecyclerDivider;
import com.dalmevex.flashcard.web.HttpPostAsync;

public class RootSearchFragment extends Fragment {
    final String TAG = "RootSearchFragment";

    AdapterCardSets mAdapterCardSets;

    RecyclerView mRecyclerView;
    FlashCardListManager mFlashCardListManager;

    ListView mListView;
    private String lang;

    public static final String KEY_SEARCH_SET_ID = "search_set_id";
    public static final String KEY_SEARCH_TITLE = "search_title";
    public static final String KEY_SEARCH_DETAIL = "search_detail";
    public static final String KEY_SEARCH_URL = "search_url";
    public static final String KEY_SEARCH_COUNT_QUE = "search_count_que";
    public static final String KEY_SEARCH_IS_YOUR_UPLOADED = "search_is_your_uploaded";

    private RootViewModel searchRootViewModel;
    private String user_id;
    AppBarLayout mAppBarLayout;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        searchRootViewModel = ViewModelProviders.of(this).get(RootViewModel.class);

        View root = inflater.inflate(R.layout.fragment_root_search, container, false);

        mAppBarLayout = root.findViewById(R.id.app_bar);
        //Toolbar設定
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_root_search);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // The host activity must be a RootActivity, or these casts throw ClassCastException. Both
        // values are read once per view creation and go into every request body.
        user_id = ((RootActivity)getActivity()).user_id;
        lang = ((RootActivity)getActivity()).lang;

        searchView.setQueryHint(getString(R.string.search_activity_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "onQueryTextSubmit: "+query);
                HttpPostAsync httpPostAsync = new HttpPostAsync();
                // Uri.encode keeps characters such as & or = typed by the user from splitting the
                // form body into extra fields, while user_id and lang are inserted as they are.
                // Each submit starts its own HttpPostAsync with a fresh listener.
                String[] request = {"search.php", "user_id=" + user_id + "&type=2&search=" + Uri.encode(query) + "&lang=" + lang};
                httpPostAsync.setListener(createSearchAsyncListener());
                httpPostAsync.execute(request);

                // Returning false leaves the submit unhandled, so the SearchView still performs
                // its default action.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                //入力文字が変更される度に呼ばれる
                Log.d(TAG, "onQueryTextChange: "+s);
                return false;
            }
        });


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.d(TAG, "onMenuItemClick");
                // Any toolbar menu item click collapses the app bar with animation.
                mAppBarLayout.setExpanded(false, true);
                return false;
            }
        });
        toolbar.setTitle(R.string.root_activity_title_search);

        mFlashCardListManager = new FlashCardListManager(getActivity(),false,false);
        mRecyclerView = root.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list handed over is the manager's own list object, not a copy, so rows show whatever
        // is done to it through the manager.
        mAdapterCardSets = new AdapterCardSets(mFlashCardListManager.mFlashCardAbstracts) {
            @Override
            public void onClickAbstract(final FlashCardListManager.FlashCardAbstract flashCardAbstract) {
                Log.d(TAG, "onClickAbstract: " + flashCardAbstract.getTitle());
                String title = flashCardAbstract.getTitle();
                String detail = flashCardAbstract.getDetail();
                String[] data = flashCardAbstract.getSearchData();
                // data[0] holds the set id as text, and anything isNumber rejects becomes 0.
                // data[1] and data[4] are passed on as the URL and question count.
                int set_id = FlashCardManager.isNumber(data[0]) ?
                        Integer.parseInt(data[0]) : 0;

                Intent intent = new Intent(getActivity(), DownloadPreviewActivity.class);

                intent.putExtra(KEY_SEARCH_SET_ID, set_id);
                intent.putExtra(KEY_SEARCH_TITLE, title);
                intent.putExtra(KEY_SEARCH_DETAIL, detail);
                intent.putExtra(KEY_SEARCH_URL, data[1]);
                intent.putExtra(KEY_SEARCH_COUNT_QUE, data[4]);
                intent.putExtra(KEY_SEARCH_IS_YOUR_UPLOADED, flashCardAbstract.isYourUploaded());
                // Must match the request code that onActivityResult checks.
                startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
            }
        };
        mRecyclerView.setAdapter(mAdapterCardSets);

        RecyclerView.ItemDecoration decoration = new RecyclerDivider(getContext());
        mRecyclerView.addItemDecoration(decoration);

        //まずは全部出す
        HttpPostAsync httpPostAsync = new HttpPostAsync();
        // The first load sends a fixed search term of % rather than a user query. It runs on every
        // view creation, so rebuilding this view fetches the list again.
        String[] request = {"search.php", "user_id=" + user_id + "&type=2&search=%&lang=" + lang};
        Log.d(TAG, "onCreateView: search: "+request[1]);
        httpPostAsync.setListener(createSearchAsyncListener());
        httpPostAsync.execute(request);

        return root;
    }

    private HttpPostAsync.Listener createSearchAsyncListener() {
        return new HttpPostAsync.Listener() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "createSearchAsyncListener onSuccess: " + result);
                // New rows appear after this refresh only while the manager's list and the
                // adapter's list are the same object.
                mFlashCardListManager.loadListFromHttpResult(result);
                mAdapterCardSets.notifyDataSetChanged();
            }
        };
    }

    public void onActivityResult(int requestCode, final int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        //ダウンロードプレビュー画面からの結果
        boolean isFromPreview = requestCode == RootActivity.REQUEST_CODE_ADD_CARDSET;
        boolean isDeleted = resultCode == EditCardActivity.RESULT_DELETE;
        if (isFromPreview & isDeleted) {
            // The set id comes back as an int and is turned into text to compare with
            // getSearchData()[0]. The match is exact string equality, so a stored "007" would not
            // match "7".
            String setID = String.valueOf(resultIntent.getIntExtra(KEY_SEARCH_SET_ID, 0));

            Log.d(TAG, "delete.php onActivityResult: set_id="+setID);
            int index = 0;
            // Linear scan for the first row with that id. If none matches, index ends equal to the
            // count and nothing is removed, though the adapter is still refreshed.
            while (index < mAdapterCardSets.getCount()) {
                if (mFlashCardListManager.mFlashCardAbstracts.get(index).getSearchData()[0].equals(setID)) {
                    break;
                }
                index++;
            }
            if (index < mAdapterCardSets.getCount()) {
                mFlashCardListManager.mFlashCardAbstracts.remove(index);
            }
            mAdapterCardSets.notifyDataSetChanged();
        }

    }
}
