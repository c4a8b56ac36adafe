/*
 * Edits a single classroom title and returns it to the caller as the "title" extra with RESULT_OK.
 * It reuses the abstract-edit layout with the detail field and the divider hidden. The text
 * watcher normalizes the title with getStringAsSpaceSeparated and keeps isInputNotFull current,
 * and onPrepareOptionsMenu enables Done only when the title has some character beyond blanks and
 * punctuation. Back and Up compare the title with the one received and show EditAbstractActivity's
 * confirmation dialog when it has changed; a positive answer finishes with RESULT_CANCELED.
 */
package com.dalmevex.flashcard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

public class EditClassroomActivity extends AppCompatActivity
        implements OnClickButtonListener, OnClickListener {
    
    private final String TAG = "EditClassroomActivity";
    
    private MenuItem doneBtn;
    private EditText mEditTextTitle;
    
    /**
     * True while the title holds nothing but blanks and punctuation; drives the enabled state and
     * the icon of Done.
     */
    private boolean isInputNotFull = true;
    
    private String mStringTitle;
    /**
     * Title as received; isInputOriginal compares against it to detect edits.
     */
    private String mStringTitleOriginal;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_edit_abstract);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable drawable = getDrawable(R.drawable.ic_outline_close);
        
        // tint the close icon with the toolbar icon color
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        drawable.setTint(typedValue.data);
        
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Bundle data = getIntent().getExtras();
        // A missing extras bundle or title key leaves the field empty.
        String title = "";
        if (data != null) {
            title = data.getString("title", "");
        }
        
        mEditTextTitle = findViewById(R.id.activity_edit_abstract_title);
        
        // Only the title is edited here, so the shared layout's detail field and its divider are
        // hidden.
        findViewById(R.id.activity_edit_abstract_detail).setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility(View.GONE);
        
        mStringTitleOriginal = title;
        mEditTextTitle.setText(title);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every change rereads and rechecks the title, then refreshes the Done item
                // through onPrepareOptionsMenu.
                getEditTextInput();
                isInputNotFull = isInputNotFull();
                invalidateOptionsMenu();
            }
        };
        mEditTextTitle.addTextChangedListener(textWatcher);
    
        // Focuses the title and asks for the soft keyboard implicitly; a failure is only printed
        // and does not stop setup.
        try {
            mEditTextTitle.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mEditTextTitle, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Initial check, so an existing usable title opens with Done enabled.
        getEditTextInput();
        isInputNotFull = isInputNotFull();
        
        invalidateOptionsMenu();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_abstract, menu);
        doneBtn = menu.findItem(R.id.action_done);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        doneBtn.setEnabled(!isInputNotFull);
        int resource = isInputNotFull ? R.drawable.ic_outline_check_disabled : R.drawable.ic_outline_check;
        doneBtn.setIcon(resource);
        
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getEditTextInput();
        
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "onOptionsItemSelected: android.R.id.home");
                // Up runs the change check here directly rather than through onBackPressed, with
                // the same outcome.
                if (isInputOriginal()) {
                    finish();
                } else {
                    DialogFragment dialogFragment = new EditAbstractActivity.SimpleAlertDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                }
                return true;
            case R.id.action_done:
                Log.d(TAG, "onOptionsItemSelected: R.id.action_done");
                // Only an entirely empty title reaches the toast, because a title of only blanks
                // or punctuation already has Done disabled.
                if (mStringTitle.isEmpty()) {
                    Toast.makeText(this, R.string.edit_no_title, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", mStringTitle);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
        getEditTextInput();
        Log.d(TAG, "onBackPressed");
        if (isInputOriginal()) {
            super.onBackPressed();
        } else {
            // The positive button of this dialog arrives in onPositiveClick below.
            new EditAbstractActivity.SimpleAlertDialogFragment()
                    .show(getSupportFragmentManager(), "test");
        }
    }
    
    private void getEditTextInput() {
        mStringTitle = mEditTextTitle.getText().toString();
        // This normalized form is what isInputNotFull, isInputOriginal and Done all use.
        mStringTitle = FlashCardManager.getStringAsSpaceSeparated(mStringTitle);
    }
    
    private boolean isInputNotFull() {
        // Strips spaces (including the full-width one), underscores, newlines, tabs and common
        // Latin and CJK punctuation; if nothing is left, there is no usable title. Example: "
        // ...!?" strips to "" and returns true, while "A." strips to "A" and returns false.
        String result = mStringTitle.replaceAll("[ 　_\n\t,.!?、。，．・！？…]", "");
        return result.length() == 0;
    }
    
    @Override
    public void onNeutralClick(int requestCode, String string) {
        Log.d(TAG, "onNeutralClick");
    }
    
    @Override
    public void onPositiveClick(int requestCode, String string) {
        Log.d(TAG, "onPositiveClick");
        // Any positive answer discards the edit and returns RESULT_CANCELED, because the request
        // code is not checked.
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    public void onNegativeClick(int requestCode) {
        Log.d(TAG, "onNegativeClick");
    }
    
    @Override
    public void onClick(int requestCode, String string) {
        
    }
    
    private boolean isInputOriginal() {
        return (mStringTitle.equals(mStringTitleOriginal));
    }
}
