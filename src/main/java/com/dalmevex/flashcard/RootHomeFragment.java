/*
 * Home tab that shows the flashcard sets loaded by a FlashCardListManager in a RecyclerView
 * through AdapterCardSets. A tap opens a set's detail screen, a long press opens a bottom sheet,
 * and the toolbar menu opens ArchiveActivity. The add button starts EditAbstractActivity for a
 * result, and onActivityResult then creates, saves and opens a new set file, or, for an edit
 * result, rewrites an existing file. The list is reloaded from storage in onResume and after each
 * add, and the adapter is notified both times.
 */
package com.dalmevex.flashcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalmevex.flashcard.adapter.AdapterCardSets;
import com.dalmevex.flashcard.adapter.RecyclerDivider;

public class RootHomeFragment extends Fragment {

    final String TAG = "RootHomeFragment";

    private FloatingActionButton mFABAdd;
    /**
     * The adapter gets the mFlashCardAbstracts reference once, at construction, so later reloads
     * reach it only through that same list object.
     */
    FlashCardListManager mFlashCardListManager;
    AdapterCardSets mAdapterCardSets;
    private RecyclerView mRecyclerView;

    private RootViewModel homeRootViewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        Log.d(TAG, "onCreateView");

        homeRootViewModel =
                ViewModelProviders.of(this).get(RootViewModel.class);

        View root = inflater.inflate(R.layout.fragment_root_home, container, false);

        // Set up Toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_root_home);
        toolbar.setTitle(R.string.root_activity_title_home);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch ( menuItem.getItemId() ){
                    // Other menu items return false and are left to other handlers.
                    case R.id.action_archive_activity:
                        Intent intent = new Intent(RootHomeFragment.this.getActivity(), ArchiveActivity.class);
                        startActivity(intent);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Init list of cards
        mFlashCardListManager = new FlashCardListManager(this.getActivity(), false );

        // Loaded here so the adapter has data at its first layout; onResume loads again.
        mFlashCardListManager.loadListFromStorage();

        mRecyclerView = root.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ));
        mAdapterCardSets = new AdapterCardSets(mFlashCardListManager.mFlashCardAbstracts ){
            @Override
            public void onClickAbstract(FlashCardListManager.FlashCardAbstract fca) {
                Log.d(TAG, "onClickAbstract: "+fca.getTitle() );
                // Only the file name goes into the extras, under file_name.
                String file_name = fca.getFileName();

                Bundle bundle = new Bundle();
                bundle.putString("file_name", file_name);

                Intent intent = new Intent(RootHomeFragment.this.getActivity(), FlashCardSetDetailActivity.class);
                intent.putExtras( bundle );
                startActivity(intent);

                // getActivity can be null once the fragment is detached, so the slide transition
                // is applied only when an activity is present.
                if(getActivity()!=null) {
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

            @Override
            public void onLongClickAbstract( FlashCardListManager.FlashCardAbstract fca ){
                Log.d(TAG, "onClickAbstract: "+fca.getTitle() );
                // Show Bottom Sheet Dialog
                BottomSheetDialogFragment bottomSheetDialog = new RootActivity.RootActivityBottomSheetDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_archived", fca.isArchived());
                bundle.putString("title", fca.getTitle());
                bundle.putString("file_name", fca.getFileName());
                bottomSheetDialog.setArguments(bundle);

                bottomSheetDialog.show( getChildFragmentManager(), bottomSheetDialog.getTag() );
            }
        };
        mRecyclerView.setAdapter( mAdapterCardSets );
        mRecyclerView.addItemDecoration(new RecyclerDivider(getContext()));

        // Set up FAB
        mFABAdd = root.findViewById(R.id.fab_add);
        mFABAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // create new file
                String fileName = FlashCardListManager.createNewFileName( RootHomeFragment.this.getActivity() );

                Bundle bundle = new Bundle();
                bundle.putString("file_name", fileName);
                bundle.putInt("type", FlashCardManager.TYPE_NOT_DETERMINED);

                Intent intent = new Intent(RootHomeFragment.this.getActivity(), EditAbstractActivity.class);
                intent.putExtras( bundle );
                // Started from the fragment, so the result comes back to onActivityResult below
                // under REQUEST_CODE_ADD_CARDSET.
                startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
            }
        });

        return root;
    }

    // everytime back to this fragment, the list of flashcard set might has changed
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Reloading and then notifying picks up sets that were added, edited or archived in other
        // activities.
        mFlashCardListManager.loadListFromStorage();
        mAdapterCardSets.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ){
        super.onActivityResult(requestCode, resultCode, data );
        Log.d(TAG, "onActivityResult");

        switch ( requestCode ){
            case RootActivity.REQUEST_CODE_ADD_CARDSET://EditAbstract
                if( resultCode==Activity.RESULT_OK ){
                    Bundle extras_bundle = data.getExtras();
                    // Missing extras fall back to the no_title and no_detail strings and to type
                    // 0.
                    String title = extras_bundle.getString("title", getString(R.string.no_title));
                    String detail = extras_bundle.getString("detail", getString(R.string.no_detail));
                    int type = extras_bundle.getInt("type", 0);

                    // Create new file
                    FlashCardManager flashCardManager = new FlashCardManager( getActivity() );
                    // createNewFileName is called again, so the saved file gets a new name, not
                    // the one sent to the editor.
                    String file_name = FlashCardListManager.createNewFileName( getActivity() );
                    flashCardManager.createFile(file_name);
                    flashCardManager.setAbstract(title, detail);
                    // The type is stored as a string key on the set, e.g. type 1 becomes "1".
                    flashCardManager.getFlashCardSet().setKey( "type", String.valueOf(type) );
                    flashCardManager.saveFile();

                    // Reload list
                    mFlashCardListManager.loadListFromStorage();
                    mAdapterCardSets.notifyDataSetChanged();

                    // Go to its flashcard activity
                    Bundle bundle = new Bundle();
                    bundle.putString("file_name", file_name);

                    Intent intent = new Intent( getActivity(), FlashCardSetDetailActivity.class);
                    intent.putExtras( bundle );
                    startActivity(intent);
                }
                break;
            // An edit result rewrites an existing file, named in the extras, instead of creating
            // one.
            case RootActivity.REQUEST_CODE_EDIT_ABSTRACT:
                if( resultCode==Activity.RESULT_OK ){
                    Bundle extras_bundle = data.getExtras();
                    if( extras_bundle!=null ){
                        // Without a file_name extra, a fixed fallback name is read.
                        String file_name = extras_bundle.getString("file_name", "0000000000000000000.txt");
                        String title = extras_bundle.getString("title", getString(R.string.no_title));
                        String detail = extras_bundle.getString("detail", getString(R.string.no_detail));

                        // open file
                        FlashCardManager fcm = new FlashCardManager( getActivity() );
                        fcm.readFile(file_name);
                        // title and detail go straight into keyMap and is_uploadable goes through
                        // setKey; the file is saved only after all three are set.
                        fcm.getFlashCardSet().keyMap.put("title", title );
                        fcm.getFlashCardSet().keyMap.put("detail", detail );
                        fcm.getFlashCardSet().setKey("is_uploadable", FlashCardManager.UPLOADBLE_UPLOADABLE);
                        fcm.saveFile();
                    }

                }
                break;
        }

    }

}
