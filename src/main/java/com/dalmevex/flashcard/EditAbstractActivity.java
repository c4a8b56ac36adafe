/*
 * Edits the title and detail of a card set and returns them to the caller. onCreate fills two
 * EditTexts from the intent extras, and a shared TextWatcher re-reads both fields on each change
 * to update the done icon through invalidateOptionsMenu. Done rejects empty fields, asks for a
 * type through SingleChoiceDialogFragment while the type is TYPE_NOT_DETERMINED, and otherwise
 * returns file name, title, detail and type with RESULT_OK. Leaving with changed text goes through
 * SimpleAlertDialogFragment, whose positive button ends with RESULT_CANCELED; both dialogs report
 * back through the listener interfaces this activity implements.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class EditAbstractActivity extends AppCompatActivity implements OnClickButtonListener, OnClickListener {
    private final String TAG = "EditAbstractActivity";
    /**
     * uiMode at creation; a different value in onConfigurationChanged triggers recreate.
     */
    private int mUiMode;

    /**
     * Set type from the extras, Java's default 0 when there are no extras, replaced by the index
     * chosen in SingleChoiceDialogFragment.
     */
    private int type;

    private EditText mEditTextTitle;
    private EditText mEditTextDetail;

    /**
     * Values received at start, compared with the current input to decide whether leaving needs a
     * confirmation.
     */
    private String mStringTitleOriginal;
    private String mStringDetailOriginal;

    /**
     * Latest field contents after getEditTextInput's processing; refreshed before each check that
     * reads them.
     */
    private String mStringTitle;
    private String mStringDetail;
    
    private MenuItem doneBtn;

    private String mFileName;

    /**
     * True while a field holds only spaces, underscores or punctuation; it only selects the done
     * icon.
     */
    private boolean isInputNotFull = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiMode = getResources().getConfiguration().uiMode;
        setContentView(R.layout.activity_edit_abstract);

        setSupportActionBar(findViewById(R.id.toolbar));
        final Drawable upArrow = getDrawable(R.drawable.ic_outline_close);
        final TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Default file name used both when there are no extras and when the key is missing.
        mFileName = "0000000000000000000.txt";

        String title = "";
        String detail = "";
        if(extras != null) {
            mFileName = extras.getString("file_name", "0000000000000000000.txt");
            title = extras.getString("title", "");
            detail = extras.getString("detail", "");
            type = extras.getInt("type", FlashCardManager.TYPE_DEFAULT);
        }

        Log.d(TAG, "onCreate, mFileName=" + mFileName);

        mEditTextTitle = findViewById(R.id.activity_edit_abstract_title);
        mEditTextDetail = findViewById(R.id.activity_edit_abstract_detail);
        mStringTitleOriginal = title;
        mStringDetailOriginal = detail;
        mEditTextTitle.setText(title);
        mEditTextDetail.setText(detail);

        // One watcher serves both fields; afterTextChanged recomputes isInputNotFull and
        // invalidates the menu so onPrepareOptionsMenu redraws the done icon.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                getEditTextInput();
                isInputNotFull = isInputNotFull();
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        mEditTextTitle.addTextChangedListener(textWatcher);
        mEditTextDetail.addTextChangedListener(textWatcher);

        // Initial evaluation, since setText ran before the watcher was attached and did not
        // trigger it.
        getEditTextInput();
        isInputNotFull = isInputNotFull();
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        int newUiMode = newConfig.uiMode;
        // Recreating reruns onCreate under the new configuration.
        if (mUiMode != newUiMode) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_abstract, menu);
        doneBtn = menu.findItem(R.id.action_done);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Icon only: the item stays enabled, and the emptiness checks in onOptionsItemSelected
        // still apply.
        doneBtn.setIcon(isInputNotFull
                ? R.drawable.ic_outline_check_disabled
                : R.drawable.ic_outline_check);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh the strings first so both branches see the current text.
        getEditTextInput();
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: " + "android.R.id.home");
            // Unchanged input closes at once; otherwise the discard confirmation is shown.
            if(isInputOriginal()) {
                finish();
            } else {
                DialogFragment dialog = new SimpleAlertDialogFragment();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
            return true;
        } else if(id == R.id.action_done) {
            Log.d(TAG, "onOptionsItemSelected: " + "R.id.action_done");
            Log.d(TAG, "fileName=" + mFileName + ", title=" + mStringTitle + ", detail=" + mStringDetail);

            // Empty title is reported before empty detail, one toast at a time, and the activity
            // stays open.
            if (mStringTitle.isEmpty()) {
                Toast.makeText(this, R.string.edit_no_title, Toast.LENGTH_SHORT).show();
                return true;
            } else if (mStringDetail.isEmpty()) {
                Toast.makeText(this, R.string.edit_no_detail, Toast.LENGTH_SHORT).show();
                return true;
            }
            // With an undetermined type, saving waits for the choice dialog, which calls back into
            // onClick.
            if (type == FlashCardManager.TYPE_NOT_DETERMINED) {
                DialogFragment dialog = new SingleChoiceDialogFragment();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            } else {
                finishWithSaving();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar close button: back leaves directly only when nothing changed.
        getEditTextInput();
        Log.d(TAG, "onBackPressed");
        if(isInputOriginal()) {
            super.onBackPressed();
        } else {
            DialogFragment dialog = new SimpleAlertDialogFragment();
            dialog.show(getSupportFragmentManager(), "test");
        }
    }

    /**
     * Returns the edited values under the same keys onCreate reads them from.
     */
    private void finishWithSaving() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("file_name", mFileName);
        bundle.putString("title", mStringTitle);
        bundle.putString("detail", mStringDetail);
        bundle.putInt("type", type);

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void getEditTextInput() {
        // Both strings pass through FlashCardManager.getStringAsSpaceSeparated, so comparisons and
        // results use the processed form, not the raw EditText text.
        mStringTitle = mEditTextTitle.getText().toString();
        mStringDetail = mEditTextDetail.getText().toString();
        mStringTitle = FlashCardManager.getStringAsSpaceSeparated(mStringTitle);
        mStringDetail = FlashCardManager.getStringAsSpaceSeparated(mStringDetail);
    }

    private boolean isInputOriginal() {
        // True only when both processed fields equal the values received in the extras.
        return (mStringTitle.equals(mStringTitleOriginal)
                &
                mStringDetail.equals(mStringDetailOriginal)
               );
    }
    private boolean isInputNotFull() {
        boolean isNotFull = false;
        String str;
        // Removes ASCII and full-width spaces, underscores, newlines, tabs and common ASCII and
        // CJK punctuation; a field with nothing left counts as empty. Example: a title of " ..."
        // becomes "", so the result is true.
        str = mStringTitle.replaceAll("[ 　_\n\t,.!?、。，．・！？…]", "");
        isNotFull |= (str.length() == 0);
        str = mStringDetail.replaceAll("[ 　_\n\t,.!?、。，．・！？…]", "");
        Log.d(TAG, "isInputNotFull: str_len=" + str.length());
        isNotFull |= (str.length() == 0);
        return isNotFull;
    }

    public static class SimpleAlertDialogFragment extends DialogFragment {
        private static String TAG = "SimpleAlertDialogFragment";
        private OnClickButtonListener mListener;
        /**
         * Request code handed to both listener calls; the activity's handlers do not branch on it.
         */
        private final int REQUEST_CODE_CANCEL = 101;

        public SimpleAlertDialogFragment() {

        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // ダイアログ生成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.edit_card_activity_alert_back)
                    .setPositiveButton(R.string.edit_card_activity_alert_back_positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Positive confirms discarding: the activity finishes with
                                    // RESULT_CANCELED through onPositiveClick.
                                    mListener.onPositiveClick(REQUEST_CODE_CANCEL, null);
                                }
                            })
                    .setNegativeButton(R.string.edit_card_activity_alert_back_negative,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Negative keeps editing; the activity only logs it and the
                                    // dialog closes.
                                    mListener.onNegativeClick(REQUEST_CODE_CANCEL);
                                }
                            });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        // Activityへイベントを通知するリスナ
        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            try {
                // The host activity is the listener; if it does not implement
                // OnClickButtonListener the exception is printed and mListener stays null.
                mListener = (OnClickButtonListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

    }

    public static class SingleChoiceDialogFragment extends DialogFragment {
        private final String TAG = "SingleChoiceDialog";
        /**
         * Index of the selected item, starting at 0 so the first option is preselected; updated by
         * SelectItemListener.
         */
        private int position = 0;
        OnClickListener mListener;

        public SingleChoiceDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // ダイアログ生成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Three options whose array index is what the positive button reports as the new type.
            final String[] typeStr = {
                    getString(R.string.dialog_select_type_0),
                    getString(R.string.dialog_select_type_1),
                    getString(R.string.dialog_select_type_2),
            };
            builder.setTitle(R.string.dialog_select_type)
                    // リストと初期値を設定する。
                    // 引数１：リスト
                    // 引数２：初期で選択されているインデックス（-1を指定で未選択となる）
                    // 引数３：選択された時
                    .setPositiveButton(R.string.dialog_select_type_positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Passes the index and this dialog's tag to the host
                                    // activity's onClick.
                                    mListener.onClick(position, TAG);
                                    dismiss();
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dismiss();
                                }
                            })
                    .setSingleChoiceItems(typeStr, position, new SelectItemListener());
            // Create the AlertDialog object and return it
            return builder.create();
        }

        // Activityへイベントを通知するリスナ
        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            try {
                // The host activity is the listener; if it does not implement OnClickListener the
                // exception is printed and mListener stays null.
                mListener = (OnClickListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        class SelectItemListener implements DialogInterface.OnClickListener {
            // 選択されたアイテムの位置を保持
            public void onClick(DialogInterface dialog, int item) {
                // Only records the tap; nothing is reported until the positive button.
                position = item;
            }
        }

        class PositiveButtonClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onNeutralClick(int requestCode, String aTag) {
        Log.d(TAG, "onNeutralClick");
    }

    @Override
    public void onPositiveClick(int requestCode, String aTag) {
        Log.d(TAG, "onPositiveClick");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNegativeClick(int requestCode) {
        Log.d(TAG, "onNegativeClick");
    }


    @Override
    public void onClick(int type, String str) {
        // The chosen index becomes the type; the result is returned only if it is not
        // TYPE_NOT_DETERMINED and both processed strings are non-empty, otherwise the activity
        // stays open for another done.
        this.type = type;
        if (type != FlashCardManager.TYPE_NOT_DETERMINED & !mStringTitle.isEmpty() & !mStringDetail.isEmpty()) {
            finishWithSaving();
        }
    }
}
