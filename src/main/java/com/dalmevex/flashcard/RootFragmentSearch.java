/*
 * Shows a searchable list of card sets fetched from the server by a POST to search.php and
 * narrowed by a set of checked languages. onCreateView wires the toolbar search box, the filter
 * menu item and swipe-to-refresh so that each ends in searchWithQuery, which sends the query with
 * the user id, app language and current language filter. The listener it installs loads the reply
 * into the FlashCardListManager list that the adapter was built over. Tapping a set opens
 * DownloadPreviewActivity, and a deletion reported back removes the matching entry from that same
 * list. The inner LangFilterManager holds the checked languages and keeps them in default shared
 * preferences.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;
import com.dalmevex.flashcard.web.HttpPostAsync;

import java.util.Arrays;

public class RootFragmentSearch extends Fragment {

    final String TAG = "RootSearchFragment";

    /**
     * Intent extra keys for DownloadPreviewActivity; KEY_SEARCH_SET_ID is also read back from the
     * result data in onActivityResult.
     */
    public static final String KEY_SEARCH_TITLE = "search_title";
    public static final String KEY_SEARCH_SET_ID = "search_set_id";
    public static final String KEY_SEARCH_DETAIL = "search_detail";
    public static final String KEY_SEARCH_URL = "search_url";
    public static final String KEY_SEARCH_COUNT_QUE = "search_count_que";
    public static final String KEY_SEARCH_IS_YOUR_UPLOADED = "search_is_your_uploaded";
    public static final String KEY_SEARCH_IS_BUNDLED = "search_is_bundled";

    /**
     * Its mFlashCardAbstracts list is the adapter's backing data: search replies are loaded into
     * it and deletions are removed from it.
     */
    FlashCardListManager mFlashCardListManager;
    RecyclerView mRecyclerView;
    RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SearchView mSearchView;
    CollapsingToolbarLayout mToolbarLayout;
    AppBarLayout mAppBarLayout;
    /**
     * Copied from RootActivity in onCreateView and sent with every search request.
     */
    private String user_id,
            lang;

    private RootViewModel searchRootViewModel;
    private LangFilterManager mLangFilterManager;

    public RootFragmentSearch() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        searchRootViewModel =
                new ViewModelProvider(this).get(RootViewModel.class);
        View root = inflater.inflate(R.layout.fragment_root_search, container, false);

        mAppBarLayout = root.findViewById(R.id.app_bar);
        mToolbarLayout = root.findViewById(R.id.toolbar_layout);
        Toolbar toolbar = root.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.menu_root_search);
        mSearchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // Assumes the host activity is RootActivity; both values must be read before
        // LangFilterManager is built and before the first search.
        user_id = ((RootActivity) getActivity()).user_id;
        lang = ((RootActivity) getActivity()).lang;
        mLangFilterManager = new LangFilterManager(lang);

        mSearchView.setQueryHint(getString(R.string.search_activity_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d(TAG, "onQueryTextSubmit: " + s);
                searchWithQuery(s);

                // Returning false lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d(TAG, "onQueryTextChange: " + s);

                return false;
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Log.d(TAG, "onMenuItemClick");
                switch (menuItem.getItemId()) {
                    case R.id.action_search:
                        // Collapses the app bar with animation; the break leads to returning
                        // false, so the click is not reported as consumed.
                        mAppBarLayout.setExpanded(false, true);

                        break;
                    case R.id.action_filter:
                        mLangFilterManager.showMultiChoiceDialog();


                        // Returning true marks the filter click as handled.
                        return true;
                }

                return false;
            }
        });

        toolbar.setTitle(R.string.root_activity_title_search);

        mFlashCardListManager = new FlashCardListManager(getActivity(), false, false);
        mRecyclerView = root.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the manager's list itself, so later changes to that list appear once
        // notifyDataSetChanged is called.
        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, getContext()) {
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract fca) {
                Log.d(TAG, "onClickAbstract: " + fca.getTitle());

                String title = fca.getTitle(),
                        detail = fca.getDetail();
                String[] searchData = fca.getSearchData();
                // Stays 0 when the first search field is not numeric; for example "12" gives
                // set_id 12.
                int set_id = 0;
                if (FlashCardManager.isNumber(searchData[0])) { //bundled directory can have none set_id
                    set_id = Integer.parseInt(searchData[0]);
                }

                Intent intent = new Intent(getActivity(), DownloadPreviewActivity.class);
                intent.putExtra(KEY_SEARCH_SET_ID, set_id);
                intent.putExtra(KEY_SEARCH_TITLE, title);
                intent.putExtra(KEY_SEARCH_DETAIL, detail);
                // Search fields 1 and 4 supply the download url and the question count, the count
                // passed on as a string.
                intent.putExtra(KEY_SEARCH_URL, searchData[1]);
                intent.putExtra(KEY_SEARCH_COUNT_QUE, searchData[4]);
                intent.putExtra(KEY_SEARCH_IS_YOUR_UPLOADED, fca.isYourUploaded());
                intent.putExtra(KEY_SEARCH_IS_BUNDLED, fca.isBundleDir());
                // This is the request code that onActivityResult checks before handling a deletion.
                startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
            }
        };

        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(getContext()));

        //for swipe to refresh
        mSwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                // Reruns the search with whatever text is in the box; empty text becomes "%"
                // inside searchWithQuery.
                searchWithQuery(mSearchView.getQuery().toString());
            }
        });

        // Initial load with the same "%" query that empty input maps to; this must come after
        // mSwipeRefreshLayout is assigned because searchWithQuery uses it.
        searchWithQuery("%");

        return root;
    }

    private void searchWithQuery(String searchQuery) {
        // An empty query is replaced by "%", so the initial load, a refresh with an empty box and
        // an empty submit all send the same request.
        if (searchQuery.isEmpty())
            searchQuery = "%";

        // The spinner stays on until the listener's onSuccess turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        HttpPostAsync httpPostAsync = new HttpPostAsync();

        // params[0] is the script name and params[1] the form body, e.g.
        // "user_id=7&type=9&search=%25&lang=en&filter_lang=en|ja".
        String params[] = {"search.php",
                "user_id=" + user_id + "&type=9&search=" + Uri.encode(searchQuery) + "&lang=" + lang + "&filter_lang=" + mLangFilterManager.getLangFilter()};
        Log.d(TAG, "onCreateView: search: " + params[1]);
        // Each call builds a new HttpPostAsync with its own listener.
        httpPostAsync.setListener(createSearchAsyncListener());
        httpPostAsync.execute(params);
    }

    private HttpPostAsync.Listener createSearchAsyncListener() {
        return new HttpPostAsync.Listener() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "createSearchAsyncListener onSuccess: " + result);

                // The reply is parsed into the shared list, then the adapter is told to redraw and
                // the refresh spinner is stopped.
                mFlashCardListManager.loadListFromHttpResult(result);
                mRecyclerViewAdapterCardSets.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a deletion returned from the preview opened with REQUEST_CODE_ADD_CARDSET changes
        // the list.
        boolean cond = requestCode == RootActivity.REQUEST_CODE_ADD_CARDSET;
        cond &= resultCode == EditCardActivity.RESULT_DELETE;
        if (cond) {
            // The preview returns the set id under the same extra key, defaulting to 0; for
            // example 42 becomes "42" and is matched against each entry's first search field.
            String set_id = String.valueOf(data.getIntExtra(KEY_SEARCH_SET_ID, 0));
            Log.d(TAG, "delete.php onActivityResult: set_id=" + set_id);

            int index = 0;
            // Linear scan that stops at the first entry whose first search field equals the
            // returned id.
            while (index < mRecyclerViewAdapterCardSets.getCount()) {
                if (mFlashCardListManager.mFlashCardAbstracts.get(index).getSearchData()[0].equals(set_id))
                    break;
                index++;
            }
            // Removes the entry at the index the scan stopped at, then redraws the list.
            mFlashCardListManager.mFlashCardAbstracts.remove(index);
            mRecyclerViewAdapterCardSets.notifyDataSetChanged();
        }
    }

    /**
     * Keeps one checked flag per language id, seeded from preferences or from the app language,
     * and turns them into the filter string sent with each search.
     */
    private class LangFilterManager {

        /**
         * Preference key for the saved filter, stored either as a "+"-joined default or as the
         * "|"-joined string saved from the dialog.
         */
        private static final String SEARCH_FILTER_LANG = "search_filter_lang";
        private final String TAG = "LangFilterManager";

        /**
         * Parallel to LANG_IDS: the string at index i is the dialog label for LANG_IDS[i], and
         * both hold 18 entries.
         */
        private final int[] LANG_STRINGS = {
                R.string.search_lang_en,
                R.string.search_lang_ar,
                R.string.search_lang_de,
                R.string.search_lang_es,
                R.string.search_lang_fr,
                R.string.search_lang_it,
                R.string.search_lang_id,
                R.string.search_lang_ja,
                R.string.search_lang_ko,
                R.string.search_lang_nl,
                R.string.search_lang_pt,
                R.string.search_lang_ru,
                R.string.search_lang_th,
                R.string.search_lang_uk,
                R.string.search_lang_vi,
                R.string.search_lang_zhs,
                R.string.search_lang_zht,
                R.string.search_lang_oth
        };
        private final String[] LANG_IDS = {
                "en",
                "ar",
                "de",
                "es",
                "fr",
                "it",
                "id",
                "ja",
                "ko",
                "nl",
                "pt",
                "ru",
                "th",
                "uk",
                "vi",
                "zhs",
                "zht",
                "oth"
        };

        /**
         * Index i tells whether LANG_IDS[i] is part of the current filter.
         */
        boolean mIsCheckedLangs[] = new boolean[LANG_IDS.length];

        /**
         * Uses requireContext, so it must be built while the fragment is attached, as it is in
         * onCreateView.
         */
        LangFilterManager(String lang) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            String langfilter = sharedPrefs.getString(SEARCH_FILTER_LANG, "");
            Log.d(TAG, "LangFilterManager: deviceLang=" + lang);
            // A missing or empty saved filter is replaced by a default chosen from the app
            // language and saved at once, so this choice happens only until a non-empty filter is
            // stored.
            if (langfilter.isEmpty()) {
                // For example "th" gives "ja+th" and "ko" gives "en+ko".
                switch (lang) {
                    case "en":
                        langfilter = "en+de+es+fr+it+nl+ru";
                        break;
                    case "ja":
                        langfilter = "ja";
                        break;
                    case "de":
                    case "fr":
                    case "it":
                    case "ko":
                    case "nl":
                        langfilter = "en+" + lang;
                        break;
                    case "ru":
                    case "uk":
                        langfilter = "en+ru+uk";
                        break;
                    case "es":
                    case "pt":
                        langfilter = "en+es+pt";
                        break;
                    case "zhs":
                    case "zht":
                        langfilter = "zhs+zht";
                        break;
                    case "th":
                    case "vi":
                        langfilter = "ja+" + lang;
                        break;
                    // Any other app language checks all 18 ids.
                    default:
                        langfilter = "en+ar+de+es+fr+it+ja+ko+nl+pt+ru+th+uk+vi+zhs+zht+oth";
                        break;
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(SEARCH_FILTER_LANG, langfilter);
                editor.apply();
            }

            for (int i = 0; i < LANG_IDS.length; i++) {
                // Membership is tested on the ids split at "+" or "|", so both the "+" defaults and
                // the "|" form saved from the dialog parse the same way.
                mIsCheckedLangs[i] = Arrays.asList(langfilter.split("[+|]")).contains(LANG_IDS[i]);
                Log.d(TAG, "LangFilterManager: langfilter=" + langfilter + " lang_id=" + LANG_IDS[i] + " isContain=" + mIsCheckedLangs[i]);
            }

            // The returned string is discarded here; the call only logs the filter just parsed.
            getLangFilter();
        }

        /**
         * Joins the checked ids with "|" in LANG_IDS order, not in saved order; for example the
         * default "ja+th" becomes "ja|th". With nothing checked it returns "".
         */
        String getLangFilter() {
            String langFilter = "";
            for (int i = 0; i < LANG_IDS.length; i++) {
                if (mIsCheckedLangs[i])
                    langFilter += (langFilter.isEmpty() ? "" : "|") + LANG_IDS[i];
            }
            Log.d(TAG, "getLangFilter: " + langFilter);
            return langFilter;
        }

        void showMultiChoiceDialog() {
            // Working copy edited by the dialog, so Cancel leaves mIsCheckedLangs unchanged.
            final boolean isCheckedLangs[] = new boolean[LANG_IDS.length];
            CharSequence items[] = new CharSequence[LANG_IDS.length];

            for (int i = 0; i < LANG_IDS.length; i++) {
                isCheckedLangs[i] = mIsCheckedLangs[i];
                items[i] = getString(LANG_STRINGS[i]);
                Log.d(TAG, "showMultiChoiceDialog: lang=" + LANG_IDS[i] + ", isChecked=" + isCheckedLangs[i]);
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.search_activity_lang_filter)
                    .setMultiChoiceItems(items, isCheckedLangs,
                            new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    isCheckedLangs[which] = isChecked;
                                }
                            }
                    )
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK copies the dialog choices back, saves the rebuilt filter and
                            // reruns the current search with it.
                            for (int i = 0; i < LANG_IDS.length; i++) {
                                mIsCheckedLangs[i] = isCheckedLangs[i];
                            }

                            // If every box was unchecked this saves "", and the next
                            // LangFilterManager built replaces it with the default for the app
                            // language.
                            String langfilter = getLangFilter();
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString(SEARCH_FILTER_LANG, langfilter);
                            editor.apply();

                            searchWithQuery(mSearchView.getQuery().toString());
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        // Cancel does nothing; the working copy is simply dropped.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create().show();
        }
    }
}
