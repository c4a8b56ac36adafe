/*
 * Lists the flash card sets and bundle folders stored under the app's files directory and routes
 * taps to their detail screens. FlashCardListManager reads storage into mFlashCardAbstracts, which
 * the adapter displays directly, so onCreateView and each onResume load the list and then refresh
 * the adapter. Long presses and the add button open the shared bottom sheet with different types,
 * and the toolbar leads to the archive screen or the store page. onActivityResult writes an edited
 * title and detail back into a set's file.
 */
package com.dalmevex.flashcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterCardSets;

public class RootFragmentHome extends Fragment implements OnClickListener {
    final String TAG = "RootHomeFragment";

    /**
     * Its mFlashCardAbstracts list is the adapter's backing data.
     */
    FlashCardListManager mFlashCardListManager;
    RecyclerViewAdapterCardSets mRecyclerViewAdapterCardSets;

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View root = inflater.inflate(R.layout.fragment_root_home, container,false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.menu_root_home);
        toolbar.setTitle(R.string.root_activity_title_home);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_archive_activity:
                        Intent intent = new Intent(getActivity(), ArchiveActivity.class);
                        startActivity(intent);
                        return true;
                    case R.id.action_rate_us:
                        Intent hp_intent = new Intent(Intent.ACTION_VIEW);
                        // Setting the package makes the store app, rather than a browser, handle
                        // the link.
                        hp_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dalmevex.flashcard"));
                        hp_intent.setPackage("com.android.vending");
                        startActivity(hp_intent);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The list is loaded here before the adapter is built on it and loaded again in onResume,
        // so the first display reads storage twice.
        mFlashCardListManager = new FlashCardListManager(getActivity(), false, false);
        mFlashCardListManager.loadListFromStorage(getActivity().getFilesDir());

        mRecyclerView  = root.findViewById(R.id.recyclerview);
        mRecyclerView .setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerViewAdapterCardSets = new RecyclerViewAdapterCardSets(mFlashCardListManager.mFlashCardAbstracts, getContext()) {
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract f) {
                Log.d(TAG, "onClickAbstract: " + f.getTitle());
                // Bundle folders are opened by directory name and single sets by file name; each
                // detail screen gets only that one key.
                if(f.isBundleDir()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("dir_name", f.getDirName());
                    Intent intent = new Intent(getActivity(), BundleDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("file_name", f.getFileName());
                    Intent intent = new Intent(getActivity(), FlashCardSetDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            @Override
            public void onLongClickAbstract(FlashCardListManager.FlashCardAbstract f) {
                Log.d(TAG, "onClickAbstract: " + f.getTitle());
                // The same select type is used for both sets and bundles, so the sheet receives
                // the file name, directory name, title and archive state together.
                RootActivity.RootActivityBottomSheetDialog bottomSheetDialog = new RootActivity.RootActivityBottomSheetDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_archived", f.isArchived());
                bundle.putString("title", f.getTitle());
                bundle.putString("file_name", f.getFileName());
                bundle.putString("dir_name", f.getDirName());
                bundle.putInt("key_bottom_sheet_type", RootActivity.RootActivityBottomSheetDialog.BOTTOM_SHEET_TYPE_SELECT_STUDYSET);
                bottomSheetDialog.setArguments(bundle);
                bottomSheetDialog.show(getChildFragmentManager(), bottomSheetDialog.getTag());
            }
        };

        mRecyclerView.setAdapter(mRecyclerViewAdapterCardSets);
        mRecyclerView.addItemDecoration(new RecyclerDivider(getContext()));

        FloatingActionButton fab = root.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                RootActivity.RootActivityBottomSheetDialog bottomSheetDialog = new RootActivity.RootActivityBottomSheetDialog();
                Bundle bundle = new Bundle();
                // Only the type is passed, which puts the sheet in its create-file mode.
                bundle.putInt("key_bottom_sheet_type", RootActivity.RootActivityBottomSheetDialog.BOTTOM_SHEET_TYPE_CREATE_FILE);
                bottomSheetDialog.setArguments(bundle);
                bottomSheetDialog.show(getChildFragmentManager(), bottomSheetDialog.getTag());
            }
        });
        return root;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // Reloading here picks up changes made to storage while this tab was not resumed.
        mFlashCardListManager.loadListFromStorage(getActivity().getFilesDir());
        mRecyclerViewAdapterCardSets.notifyDataSetChanged();
    }

    @Override
    public void onClick(int requestCode, String result) {
        Log.d(TAG, "onClick: ");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        switch (requestCode) {
            // REQUEST_CODE_EDIT_ABSTRACT is the only request code handled here; other results are
            // ignored.
            case RootActivity.REQUEST_CODE_EDIT_ABSTRACT: {
                // A result other than RESULT_OK leaves the file untouched.
                if (resultCode == Activity.RESULT_OK) {

                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        // Missing extras fall back to a fixed file name and to the no_title and
                        // no_detail strings. For example, a result carrying only a file name
                        // overwrites that set's title and detail with those placeholders.
                        String fileStr = bundle.getString("file_name", "0000000000000000000.txt");
                        String title = bundle.getString("title", getString(R.string.no_title));
                        String detail = bundle.getString("detail", getString(R.string.no_detail));

                        FlashCardManager flashCardManager = new FlashCardManager(getActivity());
                        flashCardManager.readFileByString(fileStr, "");
                        // The file must be read before its title and detail are overwritten and
                        // is_uploadable is set, since saveFile then writes the whole set back.
                        flashCardManager.getFlashCardSet().keyMap.put("title", title);
                        flashCardManager.getFlashCardSet().keyMap.put("detail", detail);
                        flashCardManager.getFlashCardSet().setKey("is_uploadable", FlashCardManager.UPLOADBLE_UPLOADABLE);
                        flashCardManager.saveFile(true);
                    }
                }
                break;
            }
        }
    }
}
