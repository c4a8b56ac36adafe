/*
 * Shows and edits the question settings of one flashcard set: onCreate reads each flag key from
 * the set held by a FlashCardManager into a switch, every switch change sets the manager's
 * isNeedOverwrite flag, and saveSettings writes all switches back when the screen is left by back,
 * the Up button or destruction. When started with file name "abs" and a directory, the activity
 * builds its own manager and saves synchronously; otherwise it borrows the application-wide
 * manager and saves with saveFileAsync. The nested SettingDialogFragment shows the question-amount
 * picker, the progress-reset confirmation or the narrow-down notice, chosen by a request code in
 * its arguments. It reports choices back through OnClickButtonListener, which this activity
 * implements in onPositiveClick and onNegativeClick.
 */
package com.dalmevex.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingCardSetActivity extends AppCompatActivity implements OnClickButtonListener {
    RelativeLayout mRelativeLayout;
    RelativeLayout mRelativeLayoutQueReverseSub;
    RelativeLayout mRelativeLayoutQueNarrowMore;
    Switch mSwitchQueRandom;
    Switch mSwitchQuePrioritizing;
    Switch mSwitchQueReverse;
    Switch mSwitchQueReverseSub;
    Switch mSwitchQueNarrowDown;
    Switch mSwitchQueNarrowDownMore;
    Switch mSwitchCenteringQue;
    Switch mSwitchCenteringQueSub;
    TextView mTextQueAmount;
    TextView mTextProgressReset;

    FlashCardManager mFlashCardManager;
    /**
     * Displayed question amount; the default of 10 is replaced in onCreate by the set's
     * getTestAmount and later by each value picked in the amount dialog.
     */
    int test_amount = 10;

    /**
     * Request codes travel to SettingDialogFragment in its arguments under REQUEST_CODE and come
     * back in the listener callbacks to tell which dialog answered.
     */
    public static final int REQUEST_CODE_QUE_AMOUNT = 401;
    public static final int REQUEST_CODE_PROGRESS_RESET = 402;
    public static final int REQUEST_CODE_QUE_NARROW = 403;
    public static final String REQUEST_CODE = "request_code";

    /**
     * UI mode captured at creation so onConfigurationChanged can tell a mode switch apart from
     * other configuration changes.
     */
    private int mUiMode;
    /**
     * True when this activity owns a private manager for the "abs" entry; it selects synchronous
     * saving and the per-file progress reset.
     */
    private boolean isSettingOfAbstract = false;
    private static final String TAG = "SettingCardSetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUiMode = getResources().getConfiguration().uiMode;

        setContentView(R.layout.activity_setting_card_set);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_card_set_activity_title);
        setSupportActionBar(toolbar);

        //ActionBar 戻るボタン
        Drawable upArrow = getDrawable(R.drawable.ic_outline_close);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // Fallback name used when the intent carries no extras or no "file_name" entry.
        String fileName = "0000000000000000000.txt";
        String dirName = "";
        if (bundle != null) {
            //ファイル名取得
            fileName = bundle.getString("file_name", "0000000000000000000.txt");
            dirName = bundle.getString("dir_name","");
        }

        // Both parts must hold: "abs" with an empty directory, or any other name, takes the shared
        // manager from the application instead.
        if (fileName.equals("abs") & !dirName.isEmpty()) {
            /* アブストラクトtrueで呼び出された場合はabstractクラスで別途Managerを生成する */
            isSettingOfAbstract = true;
            mFlashCardManager = new FlashCardManager(this);
            // The private manager loads "abs" from dirName before any key is read below, so it
            // must be filled here rather than later.
            mFlashCardManager.readFileByString(fileName, dirName);
        } else {
            /* 通常の設定としてManagerを持ってくる */
            mFlashCardManager = ((InitApplication) this.getApplication()).mFlashCardManager;
        }


        mSwitchQueRandom = findViewById(R.id.setting_que_random);
        mSwitchQuePrioritizing = findViewById(R.id.setting_que_priority);
        mSwitchQueReverse = findViewById(R.id.setting_que_reverse);
        mSwitchQueReverseSub = findViewById(R.id.setting_que_reverse_sub);
        mSwitchQueNarrowDown = findViewById(R.id.setting_que_narrow);
        mSwitchQueNarrowDownMore = findViewById(R.id.setting_que_narrow_more);
        mSwitchCenteringQue = findViewById(R.id.setting_que_centering);
        mSwitchCenteringQueSub = findViewById(R.id.setting_que_centering_sub);
        mRelativeLayout = findViewById(R.id.relative_layout);
        mRelativeLayoutQueReverseSub = findViewById(R.id.relative_layout_que_reverse_sub);
        mRelativeLayoutQueNarrowMore = findViewById(R.id.relative_layout_que_narrow_more);
        mTextQueAmount = findViewById(R.id.setting_que_amount);
        mTextProgressReset = findViewById(R.id.setting_progress_reset);

        // A flag counts as on only when its stored string equals FlashCardManager.ENABLED; any
        // other value shows the switch off.
        boolean isRandom = mFlashCardManager.getFlashCardSet().getKey("is_random").equals(FlashCardManager.ENABLED);
        boolean isPrioritizing = (mFlashCardManager.getFlashCardSet().getKey("is_prioritizing_non_reviewed").equals(FlashCardManager.ENABLED));
        boolean isReverse = (mFlashCardManager.getFlashCardSet().getKey("is_reverse").equals(FlashCardManager.ENABLED));
        boolean isReverseSub = (mFlashCardManager.getFlashCardSet().getKey("is_reverse_sub").equals(FlashCardManager.ENABLED));
        boolean isNarrowDown = (mFlashCardManager.getFlashCardSet().getKey("is_narrow_down").equals(FlashCardManager.ENABLED));
        boolean isNarrowDownMore = (mFlashCardManager.getFlashCardSet().getKey("is_narrow_down_more").equals(FlashCardManager.ENABLED));
        boolean isCenteringQue = (mFlashCardManager.getFlashCardSet().getKey("is_centering_que").equals(FlashCardManager.ENABLED));
        boolean isCenteringQueSub = (mFlashCardManager.getFlashCardSet().getKey("is_centering_que_sub").equals(FlashCardManager.ENABLED));

        test_amount = mFlashCardManager.getFlashCardSet().getTestAmount();

        mTextQueAmount.setText(String.valueOf(test_amount) + getString(R.string.setting_card_set_activity_que_amount_content));
        mSwitchQueRandom.setChecked(isRandom);
        // Each switch is checked before its listener is attached, so loading the stored state does
        // not mark the manager for overwriting.
        mSwitchQueRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle marks the set dirty, even one that is later toggled back to the
                // stored value.
                mFlashCardManager.isNeedOverwrite = true;
            }
        });

        mSwitchQuePrioritizing.setChecked(isPrioritizing);
        mSwitchQuePrioritizing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
            }
        });

        mSwitchQueNarrowDown.setChecked(isNarrowDown);
        mSwitchQueNarrowDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
                // Narrow-down-more is only reachable while narrow-down is on; switching
                // narrow-down off hides that row and unchecks it, which runs its listener with
                // isChecked false and so shows no dialog.
                if (isChecked) {
                    SettingCardSetActivity.this.mRelativeLayoutQueNarrowMore.setVisibility(View.VISIBLE);
                } else {
                    SettingCardSetActivity.this.mRelativeLayoutQueNarrowMore.setVisibility(View.GONE);
                    SettingCardSetActivity.this.mSwitchQueNarrowDownMore.setChecked(false);
                }
            }
        });

        mSwitchQueNarrowDownMore.setChecked(isNarrowDownMore);
        mSwitchQueNarrowDownMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
                // Turning the sub-option on shows the narrow-down notice (code 403); its OK button
                // has no callback, so the switch stays on.
                if (isChecked) {
                    DialogFragment dialogFragment = new SettingDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(REQUEST_CODE, REQUEST_CODE_QUE_NARROW);
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                }
            }
        });

        // The sub-row is only made visible here when the stored flag is on; no call hides it for
        // the off case.
        if (isNarrowDown) mRelativeLayoutQueNarrowMore.setVisibility(View.VISIBLE);

        mSwitchQueReverse.setChecked(isReverse);
        mSwitchQueReverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
                // Same pairing as narrow-down: the reverse sub-option row is shown only while
                // reverse is on, and switching reverse off also clears the sub switch.
                if (isChecked) {
                    SettingCardSetActivity.this.mRelativeLayoutQueReverseSub.setVisibility(View.VISIBLE);
                } else {
                    SettingCardSetActivity.this.mRelativeLayoutQueReverseSub.setVisibility(View.GONE);
                    SettingCardSetActivity.this.mSwitchQueReverseSub.setChecked(false);
                }
            }
        });

        if (isReverse) mRelativeLayoutQueReverseSub.setVisibility(View.VISIBLE);

        mSwitchQueReverseSub.setChecked(isReverseSub);
        mSwitchQueReverseSub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
            }
        });

        // Tapping the amount row reads the amount from the set again rather than from the field,
        // so the dialog preselects the stored value; the local variable shadows the field.
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int test_amount = mFlashCardManager.getFlashCardSet().getTestAmount();
                DialogFragment dialogFragment = new SettingDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(REQUEST_CODE, REQUEST_CODE_QUE_AMOUNT);
                bundle.putInt("test_amount", test_amount);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
            }
        });

        mSwitchCenteringQue.setChecked(isCenteringQue);
        mSwitchCenteringQue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
            }
        });

        mSwitchCenteringQueSub.setChecked(isCenteringQueSub);
        mSwitchCenteringQueSub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlashCardManager.isNeedOverwrite = true;
            }
        });

        // The reset itself runs only after the user confirms in the dialog, through
        // onPositiveClick with code 402.
        mTextProgressReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = new SettingDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(REQUEST_CODE, REQUEST_CODE_PROGRESS_RESET);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        int uiMode = newConfig.uiMode;
        // Only a uiMode change, such as a night-mode switch, rebuilds the activity so theme
        // attributes like the tinted close icon are resolved again; other changes keep the current
        // instance.
        if (mUiMode != uiMode) {
            recreate();
        }
    }

    /**
     * Writes every switch back as ENABLED or DISABLED regardless of which changed; the question
     * amount is not written here because onPositiveClick stores it in the set as soon as it is
     * picked.
     */
    private void saveSettings() {
        mFlashCardManager.getFlashCardSet().setKey("is_random", (mSwitchQueRandom.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_prioritizing_non_reviewed", (mSwitchQuePrioritizing.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_narrow_down", (mSwitchQueNarrowDown.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_narrow_down_more", (mSwitchQueNarrowDownMore.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_reverse", (mSwitchQueReverse.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_reverse_sub", (mSwitchQueReverseSub.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_centering_que",(mSwitchCenteringQue.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        mFlashCardManager.getFlashCardSet().setKey("is_centering_que_sub",(mSwitchCenteringQueSub.isChecked()) ? FlashCardManager.ENABLED : FlashCardManager.DISABLED);
        // The private manager is saved synchronously; the shared one is handed to saveFileAsync.
        if (isSettingOfAbstract) {
            mFlashCardManager.saveFile(false);
        } else {
            mFlashCardManager.saveFileAsync(false);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Saving happens only when some change set isNeedOverwrite; the switches are read before
        // super closes the screen.
        if (mFlashCardManager.isNeedOverwrite) saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, so the switch views are still read here; this covers exits
        // that skip onBackPressed.
        if (mFlashCardManager.isNeedOverwrite) saveSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the Up button through onBackPressed so it takes the same save path; every item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return true;
    }

    @Override
    public void onPositiveClick(int requestCode, String value) {
        // The value is one of the amount dialog's items, so parseInt always gets a numeral; for
        // example picking "25" stores "25" under test_amount and the label becomes 25 followed by
        // the suffix string.
        if (requestCode == REQUEST_CODE_QUE_AMOUNT) {
            mFlashCardManager.getFlashCardSet().setKey("test_amount", value);
            test_amount = Integer.parseInt(value);
            mTextQueAmount.setText(String.valueOf(test_amount) + getString(R.string.setting_card_set_activity_que_amount_content));
            mFlashCardManager.isNeedOverwrite = true;
        } else if (requestCode == REQUEST_CODE_PROGRESS_RESET) {
            // For the "abs" entry every set file found in the same directory is reset: each gets
            // its own manager that reads the file, clears progress and saves it synchronously
            // inside this loop.
            if (isSettingOfAbstract) {
                FlashCardListManager flashCardListManager = new FlashCardListManager(this, false, true);
                flashCardListManager.loadListFromStorage(mFlashCardManager.searchFileByString(mFlashCardManager.getDirName(), ""));
                for (FlashCardListManager.FlashCardAbstract anAbstract: flashCardListManager.mFlashCardAbstracts) {
                    Log.d("SettingCardSetActivity", "onPositiveClick: anAbstract=" + anAbstract.getFileName() + ", dirname=" + mFlashCardManager.getDirName());
                    FlashCardManager flashCardManager = new FlashCardManager(this);
                    flashCardManager.readFileByString(anAbstract.getFileName(), mFlashCardManager.getDirName());
                    flashCardManager.initializeProgress();
                    flashCardManager.isNeedOverwrite = true;
                    flashCardManager.saveFile(false);
                }
            } else {
                // The shared manager's progress is reset only in memory here; it reaches storage
                // when the screen is left because the flag below is set.
                mFlashCardManager.initializeProgress();
            }
            // Setting the flag in both modes makes leaving the screen run saveSettings, so the
            // switch values are also written.
            mFlashCardManager.isNeedOverwrite = true;
            Toast.makeText(this, R.string.result_reset_success, Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, "onPositiveClick");
    }

    @Override
    public void onNegativeClick(int requestCode) {
        Log.d(TAG, "onNegativeClick");
    }

    /**
     * None of the dialogs built by SettingDialogFragment has a neutral button, so nothing here
     * calls this.
     */
    @Override
    public void onNeutralClick(int requestCode, String value) {
    }

    /**
     * Builds one of three dialogs from the REQUEST_CODE argument; answers go to mListener, which
     * onAttach takes from the hosting activity.
     */
    public static class SettingDialogFragment extends DialogFragment {
        private OnClickButtonListener mListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final int requestCode;
            final Bundle bundle = getArguments();
            int testAmount = 10;

            if (bundle != null) {
                Log.d(TAG, "onCreateDialog: bundle!=null");
                // A missing request code falls back to the amount picker, as does a bundle without
                // arguments below.
                requestCode = bundle.getInt(REQUEST_CODE, REQUEST_CODE_QUE_AMOUNT);
                testAmount = bundle.getInt("test_amount", 10);
            } else {
                Log.d(TAG, "onCreateDialog: bundle==null");
                requestCode = REQUEST_CODE_QUE_AMOUNT;
            }

            if (requestCode == REQUEST_CODE_QUE_AMOUNT) {
                // Example: a stored amount of 25 matches index 3, so "25" is shown checked; an
                // amount of 7 matches nothing and the loop ends at 8.
                final String[] items = {"3", "5", "10", "25", "50", "100", "200", "300"};
                int selection_item;

                // Stops at items.length (nothing checked) when the amount is not in the list
                for (selection_item = 0; selection_item < items.length
                        && !items[selection_item].equals(String.valueOf(testAmount)); selection_item++) {
                }

                List<Integer> checkedItems = new ArrayList<>();
                checkedItems.add(selection_item);

                builder.setTitle(R.string.dialog_que_amount_title)
                        .setSingleChoiceItems(items, selection_item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkedItems.clear();
                                checkedItems.add(which);
                                // Choosing an item reports it at once and closes the dialog, so
                                // the picker has no OK button and its negative button only
                                // dismisses.
                                mListener.onPositiveClick(REQUEST_CODE_QUE_AMOUNT, items[which]);
                                dismiss();
                            }
                        }).setNegativeButton(R.string.dialog_que_amount_negative, null);

            } else if (requestCode == REQUEST_CODE_PROGRESS_RESET) {
                builder.setTitle(R.string.dialog_progress_reset_title)
                        .setMessage(R.string.dialog_progress_reset_content)
                        .setPositiveButton(R.string.dialog_progress_reset_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming sends an empty value; onPositiveClick ignores it for
                                // the reset code.
                                mListener.onPositiveClick(REQUEST_CODE_PROGRESS_RESET, "");
                            }
                        })
                        .setNegativeButton(R.string.dialog_progress_reset_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only reaches onNegativeClick, which logs and changes
                                // nothing.
                                mListener.onNegativeClick(REQUEST_CODE_PROGRESS_RESET);
                            }
                        });
            } else {
                /* narrow down alert */
                builder.setTitle(R.string.setting_card_set_activity_que_narrow_title)
                        .setMessage(R.string.setting_card_set_activity_que_narrow_alert)
                        .setPositiveButton(R.string.dialog_ok, null);
            }

            return builder.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // The host activity must implement OnClickButtonListener; if the cast fails the
                // stack trace is printed and mListener stays null.
                mListener = (OnClickButtonListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }
}
