/*
 * Shows the user's classrooms in a list and opens a classroom screen when one is tapped. A
 * ClassroomManager subclass owns the mClassrooms list, and the adapter is built on that same list,
 * so changes the manager makes need only an adapter notification to appear. onResume reloads the
 * data and redraws the whole list, while a finished create-classroom web request announces just
 * the first row. The toolbar's add action opens the shared bottom sheet in its classroom mode.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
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

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalmevex.flashcard.ui.RecyclerDivider;
import com.dalmevex.flashcard.ui.RecyclerViewAdapterClassroom;

public class RootFragmentClassroom extends Fragment implements OnClickListener {
    final String TAG = "RootHomeClassroom";

    /**
     * Its mClassrooms list is the adapter's backing data.
     */
    public ClassroomManager mClassManager;
    private RecyclerViewAdapterClassroom adapter;
    private View mViewNoItem;
    private String user_id, lang;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.fragment_root_classroom, container,false);
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_root_classroom);
        toolbar.setTitle(R.string.root_activity_title_classroom);

        user_id = ((RootActivity) getActivity()).user_id;
        lang = ((RootActivity) getActivity()).lang;
        // A CODE_WEB_CREATE_CLASSROOM result is treated as one classroom added at position 0. The
        // callback reads adapter and mViewNoItem, which are assigned further down in this method.
        mClassManager = new ClassroomManager(getContext()) {
            @Override
            public void executeWebListener(int requestCode, String result1, String result2, String result3) {
                // The base handling runs before the adapter is told about row 0; other request
                // codes get no view update from this override.
                super.executeWebListener(requestCode, result1, result2, result3);

                if (requestCode == CODE_WEB_CREATE_CLASSROOM) {
                    adapter.notifyItemInserted(0);
                    // Example: after the first classroom is created the size is 1, so the
                    // empty-state view is hidden.
                    mViewNoItem.setVisibility(mClassManager.mClassrooms.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        };

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_classroom:
                        BottomSheetDialogFragment bottomSheetDialog = new RootActivity.RootActivityBottomSheetDialog();
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_bottom_sheet_type", RootActivity.RootActivityBottomSheetDialog.BOTTOM_SHEET_TYPE_CLASSROOM);
                        bottomSheetDialog.setArguments(bundle);
                        bottomSheetDialog.show(getChildFragmentManager(), bottomSheetDialog.getTag());
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Shares mClassManager.mClassrooms, so the adapter shows whatever loadData or the create
        // callback leaves in that list.
        adapter = new RecyclerViewAdapterClassroom(mClassManager.mClassrooms) {
            @Override
            public void onClickClassroom(ClassroomManager.ClassroomInfo c) {
                // The tapped classroom's title, id, password and ownership flag are passed as
                // extras under these keys.
                Intent intent = new Intent(getContext(), ClassroomActivity.class);
                intent.putExtra("class_title", c.sTitle);
                intent.putExtra("class_id", c.sID);
                intent.putExtra("pw", c.sPW);
                intent.putExtra("is_mine", c.isMine);
                startActivity(intent);
            }
        };
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerDivider(getContext()));

        mViewNoItem = root.findViewById(R.id.no_item);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The list is reloaded on every resume and redrawn in full; with an empty list the no-item
        // view is shown.
        mClassManager.loadData();
        adapter.notifyDataSetChanged();
        mViewNoItem.setVisibility(mClassManager.mClassrooms.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(int requestCode, String result) {}
}
