/*
 * Lets the user edit a card's four texts (question, question sub, answer, answer sub) and hands
 * them back to the caller. The question is read from and written back to InitApplication's shared
 * question string, while the other three travel as intent extras. For image types the question
 * holds an image string obtained through the gallery and CropImageActivity instead of typed text.
 * onCreate and the text watchers keep isInputNull current and call invalidateOptionsMenu, so
 * onPrepareOptionsMenu enables Done only when some field has content. Back and Up compare the
 * current texts with the originals and ask before discarding, and the nested dialog reports the
 * user's choice back through OnClickButtonListener.
 */
package com.dalmevex.flashcard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

public class EditCardActivity extends AppCompatActivity implements OnClickButtonListener {
    private final String TAG = "EditCardActivity";
    
    /**
     * UI mode captured at creation; onConfigurationChanged recreates the activity only when the
     * incoming mode differs from this value.
     */
    private int mUiMode;
    /**
     * Done item kept from onCreateOptionsMenu so onPrepareOptionsMenu can toggle it; it stays null
     * until the menu is first created.
     */
    private MenuItem doneBtn;
    
    /**
     * Bundle key under which SimpleAlertDialogFragment reads which dialog to build.
     */
    public static final String REQUEST_CODE = "request_code";
    /**
     * Request codes for the image flow; their results come back in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CAMERA_CAP = 3102;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 3101;
    private static final int REQUEST_CODE_IMG_CHOOSE = 3103;
    private static final int REQUEST_CODE_IMG_CROP = 3104;
    /**
     * Dialog request codes that the fragment passes back to onPositiveClick and onNegativeClick,
     * so the host knows which question was answered.
     */
    static final int REQUEST_CODE_QUIT = 3001;
    static final int REQUEST_CODE_DELETE_CARD = 3002;
    /**
     * Result code sent with the card id when deletion is confirmed; it differs from RESULT_OK (-1)
     * and RESULT_CANCELED (0), so the caller can tell the three outcomes apart.
     */
    public static int RESULT_DELETE = 999;
    
    public static final String keyStringQue = "keyStringQue";
    public static final String keyStringQueSub = "keyStringQueSub";
    public static final String keyStringAns = "keyStringAns";
    public static final String keyStringAnsSub = "keyStringAnsSub";
    
    /**
     * Card id, defaulting to 0 when the extra is absent; it is echoed back unchanged in both the
     * Done result and the delete result.
     */
    private int id;
    /**
     * Card type; the three image types switch the question field to image picking and choose the
     * crop aspect ratio.
     */
    private int type;
    private boolean isImageType = false;
    /**
     * True while every field is empty; drives the enabled state and the icon of the Done item.
     */
    private boolean isInputNull = true;
    private EditText mEditTextQue;
    private EditText mEditTextQueSub;
    private EditText mEditTextAns;
    private EditText mEditTextAnsSub;
    private ImageView mImageViewQue;
    private View mLayoutQue;
    
    /**
     * Current field contents as converted by getEditTextInput; for image cards mStringQue is set
     * directly instead of being read from the question EditText.
     */
    private String mStringQue;
    private String mStringQueSub;
    private String mStringAns;
    private String mStringAnsSub;
    
    /**
     * Texts as received, before the N-separated conversion; isInputOriginal compares against these
     * to detect unsaved changes.
     */
    private String mStringQueOriginal;
    private String mStringQueSubOriginal;
    private String mStringAnsOriginal;
    private String mStringAnsSubOriginal;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so that a later switch such as night mode can be detected in
        // onConfigurationChanged.
        mUiMode = getResources().getConfiguration().uiMode;
        
        Bundle data = getIntent().getExtras();
        id = data.getInt("card_id", 0);
        type = data.getInt("type", FlashCardManager.TYPE_DEFAULT);
        // Any one of the three image types sets this flag.
        isImageType = (type == FlashCardManager.TYPE_IMG_WIDE) |
                (type == FlashCardManager.TYPE_IMG_SQUARE) |
                (type == FlashCardManager.TYPE_IMG_FREE);
        // The question comes from the application object rather than from the intent extras, and
        // Done writes it back there the same way.
        String queString = ((InitApplication) getApplication()).getQueString();
        String queSubString = data.getString("card_que_sub", "");
        String ansString = data.getString("card_ans", "");
        String ansSubString = data.getString("card_ans_sub", "");
        Log.d(TAG, "onCreate: id=" + id + ", type=" + type + ", que=" + queString);
        
        setContentView(R.layout.activity_edit_card);
        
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
        
        mEditTextQue = findViewById(R.id.activity_edit_edittext_que);
        mEditTextQueSub = findViewById(R.id.activity_edit_edittext_que_sub);
        mEditTextAns = findViewById(R.id.activity_edit_edittext_ans);
        mEditTextAnsSub = findViewById(R.id.activity_edit_edittext_ans_sub);
        mLayoutQue = findViewById(R.id.activity_edit_layout_que);
        mImageViewQue = findViewById(R.id.activity_edit_image_que);
        
        // The originals are kept before conversion; the conversions below only affect what the
        // editors display.
        mStringQueOriginal = queString;
        mStringQueSubOriginal = queSubString;
        mStringAnsOriginal = ansString;
        mStringAnsSubOriginal = ansSubString;
        
        // Strings are converted to their N-separated form for editing; getEditTextInput reverses
        // this with getStringAsBRSeparated.
        queString = FlashCardManager.getStringAsNSeparated(queString);
        queSubString = FlashCardManager.getStringAsNSeparated(queSubString);
        ansString = FlashCardManager.getStringAsNSeparated(ansString);
        ansSubString = FlashCardManager.getStringAsNSeparated(ansSubString);
        
        // set input
        if (!isImageType) {
            mEditTextQue.setText(queString);
        }
        mEditTextQueSub.setText(queSubString);
        mEditTextAns.setText(ansString);
        mEditTextAnsSub.setText(ansSubString);
        
        if (isImageType) {
            mLayoutQue = findViewById(R.id.activity_edit_layout_que);
            View.OnClickListener galleryListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery();
                }
            };
            mLayoutQue.setOnClickListener(galleryListener);
            // The question field shows the hint and fills the layout, so a tap on it opens the
            // gallery too instead of taking text.
            mEditTextQue.setFocusable(false);
            mEditTextQue.setOnClickListener(galleryListener);
            // The image string is held directly in mStringQue, because getEditTextInput skips the
            // question field for image types.
            mStringQue = queString;
            Bitmap bitmap = ImageUtil.convert(queString, false);
            mImageViewQue.setImageBitmap(bitmap);
            // A null bitmap hides the preview, so only the hint stays visible.
            mImageViewQue.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
            mEditTextQue.setHint(R.string.edit_card_que_img);
        }
        
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty field proves that input exists, so the flag is cleared without
                // rereading the others; only an emptied field forces a full recheck of all four.
                // Example: clearing the answer while the question sub still holds text rereads
                // everything and leaves isInputNull false.
                if (s.length() > 0) {
                    isInputNull = false;
                } else {
                    getEditTextInput();
                    isInputNull = isInputNull();
                }
    
                // Makes the framework call onPrepareOptionsMenu again to refresh the Done item.
                invalidateOptionsMenu();
            }
        };
        // Image cards get no watcher on the question field, since its text is never edited.
        if (!isImageType) {
            mEditTextQue.addTextChangedListener(textWatcher);
        }
        mEditTextQueSub.addTextChangedListener(textWatcher);
        mEditTextAns.addTextChangedListener(textWatcher);
        mEditTextAnsSub.addTextChangedListener(textWatcher);
        
        // Initial evaluation, so an existing card opens with Done enabled and an empty one opens
        // with it disabled.
        getEditTextInput();
        isInputNull = isInputNull();
    
        invalidateOptionsMenu();
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        
        int newUiMode = newConfig.uiMode;
        // Only a uiMode change recreates the activity, so that the theme-tinted close icon and the
        // colors are rebuilt; other configuration changes keep the current instance.
        if (mUiMode != newUiMode) {
            recreate();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_card, menu);
        
        doneBtn = menu.findItem(R.id.action_done);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on doneBtn from onCreateOptionsMenu, which the framework runs before it prepares
        // the menu.
        doneBtn.setEnabled(!isInputNull);
        int resource = isInputNull ? R.drawable.ic_outline_check_disabled : R.drawable.ic_outline_check;
        doneBtn.setIcon(resource);
        
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refreshes the four strings first, so Done returns exactly what is on screen.
        getEditTextInput();
        
        switch (item.getItemId()) {
            case R.id.action_delete:
                Log.d(TAG, "onOptionsItemSelected: R.id.action_delete");
                SimpleAlertDialogFragment dialogFragment = new SimpleAlertDialogFragment();
                
                Bundle bundle = new Bundle();
                // Tells the dialog to build the delete confirmation; a positive answer arrives in
                // onPositiveClick with REQUEST_CODE_DELETE_CARD.
                bundle.putInt(REQUEST_CODE, REQUEST_CODE_DELETE_CARD);
                dialogFragment.setArguments(bundle);
                
                dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                
                return true;
            case R.id.action_done:
                Log.d(TAG, "onOptionsItemSelected: R.id.action_done");
                Intent intent = new Intent();
                bundle = new Bundle();
                bundle.putInt("card_id", id);
                InitApplication initApplication = (InitApplication) getApplication();
                // The question goes back through the application object, matching how onCreate
                // read it; the other texts go in the result bundle.
                initApplication.setQueString(mStringQue);
                bundle.putString("card_que_sub", mStringQueSub);
                bundle.putString("card_ans", mStringAns);
                bundle.putString("card_ans_sub", mStringAnsSub);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                
                return true;
            case android.R.id.home:
                // Up is routed through onBackPressed, so it gets the same unsaved-changes check.
                onBackPressed();
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
        getEditTextInput();
        Log.d(TAG, "onBackPressed");
        // Unchanged texts leave normally. Otherwise a dialog without arguments is shown, which
        // defaults to the quit confirmation.
        if (isInputOriginal()) {
            super.onBackPressed();
        } else {
            new SimpleAlertDialogFragment()
                    .show(getSupportFragmentManager(), "test");
        }
    }
    
    /**
     * Reads the editors into the mString fields and converts each with getStringAsBRSeparated. The
     * question field is skipped for image cards, so the picked image string is kept.
     */
    private void getEditTextInput() {
        if (!isImageType) {
            mStringQue = mEditTextQue.getText().toString();
            mStringQue = FlashCardManager.getStringAsBRSeparated(mStringQue);
        }
        mStringQueSub = mEditTextQueSub.getText().toString();
        mStringAns = mEditTextAns.getText().toString();
        mStringAnsSub = mEditTextAnsSub.getText().toString();
        
        mStringQueSub = FlashCardManager.getStringAsBRSeparated(mStringQueSub);
        mStringAns = FlashCardManager.getStringAsBRSeparated(mStringAns);
        mStringAnsSub = FlashCardManager.getStringAsBRSeparated(mStringAnsSub);
    }
    
    /**
     * True only when every current string equals its original, so any single edit makes Back ask
     * before leaving.
     */
    private boolean isInputOriginal() {
        return (mStringQue.equals(mStringQueOriginal)) &
                (mStringQueSub.equals(mStringQueSubOriginal)) &
                (mStringAns.equals(mStringAnsOriginal)) &
                (mStringAnsSub.equals(mStringAnsSubOriginal));
    }
    
    /**
     * True only when all four strings are empty; for image cards a held image string counts as
     * input.
     */
    private boolean isInputNull() {
        return (mStringQue.isEmpty()) &
                (mStringQueSub.isEmpty()) &
                (mStringAns.isEmpty()) &
                (mStringAnsSub.isEmpty());
    }
    
    @Override
    public void onNeutralClick(int requestCode, String string) {
        Log.d(TAG, "onNeutralClick");
    }
    
    @Override
    public void onPositiveClick(int requestCode, String string) {
        Log.d(TAG, "onPositiveClick");
        // The quit confirmation discards the edits and returns RESULT_CANCELED. The delete
        // confirmation returns RESULT_DELETE with the card id, so the caller knows which card to
        // remove. Any other code does nothing.
        if (requestCode == REQUEST_CODE_QUIT) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == REQUEST_CODE_DELETE_CARD) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("card_id", id);
            intent.putExtras(bundle);
            setResult(RESULT_DELETE, intent);
            finish();
        }
    }
    
    @Override
    public void onNegativeClick(int requestCode) {
        Log.d(TAG, "onNegativeClick");
    }
    
    /**
     * Confirmation dialog shared by the quit and delete flows; the request code in its arguments
     * picks the texts and is echoed back to the host's listener.
     */
    public static class SimpleAlertDialogFragment extends DialogFragment {
        private static final String TAG = "SimpleAlertDialogFragment";
        
        private OnClickButtonListener mListener;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The defaults describe the quit dialog, which is used when no arguments are set, as
            // from onBackPressed.
            int request_code = EditCardActivity.REQUEST_CODE_QUIT;
            int message = R.string.edit_card_activity_alert_back;
            int positive = R.string.edit_card_activity_alert_back_positive;
            int negative = R.string.edit_card_activity_alert_back_negative;
            
            Bundle args = getArguments();
    
            if (args != null) {
                request_code = args.getInt(REQUEST_CODE, REQUEST_CODE_QUIT);
            }
            
            switch (request_code) {
                case REQUEST_CODE_DELETE_CARD:
                    positive = R.string.dialog_delete_card_positive;
                    negative = R.string.dialog_delete_card_negative;
                    message = R.string.dialog_delete_card_content;
                    break;
                default:
                    // any other code is treated as the quit dialog
                    request_code = REQUEST_CODE_QUIT;
                    break;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Copied into a final local so the anonymous click listeners can capture it.
            final int reqCode = request_code;
            builder.setMessage(message)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onPositiveClick(reqCode, null);
                        }
                    })
                    .setNegativeButton(negative, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onNegativeClick(reqCode);
                        }
                    });
            return builder.create();
        }
        
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            try {
                // The host activity supplies the listener, and EditCardActivity implements
                // OnClickButtonListener for this; if the cast fails, the exception is only
                // printed.
                mListener = (OnClickButtonListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Opens the image picker while WRITE_EXTERNAL_STORAGE is granted, or on Android 13 and later,
     * which never grants it. Otherwise it asks for it, and a grant calls back here.
     */
    private void showGallery() {
        
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        
        if (hasPermission) {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE and an image MIME type asks for an image
            // that can be opened as a stream; the choice returns under REQUEST_CODE_IMG_CHOOSE.
            Intent intent_gallery = new Intent(Intent.ACTION_GET_CONTENT);
            intent_gallery.addCategory(Intent.CATEGORY_OPENABLE);
            intent_gallery.setType("image/*");
            startActivityForResult(intent_gallery, REQUEST_CODE_IMG_CHOOSE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_EXTERNAL_STORAGE);
        }
    }
    
    /**
     * Starts cropping of the picked image: wide cards are locked to 16:9 and square ones to 1:1,
     * while free-form cards get no aspect extras.
     */
    private void launchCropImageActivity(Uri uri) {
        Intent intent = new Intent(getApplicationContext(), CropImageActivity.class);
        intent.setData(uri);
        if (type == FlashCardManager.TYPE_IMG_WIDE) {
            intent.putExtra("aspectX", 16).putExtra("aspectY", 9);
        } else if (type == FlashCardManager.TYPE_IMG_SQUARE) {
            intent.putExtra("aspectX", 1).putExtra("aspectY", 1);
        }
        startActivityForResult(intent, REQUEST_CODE_IMG_CROP);
    }
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first result is checked, since only one permission is requested. On a grant,
        // showGallery runs again and now passes its check; a denial does nothing.
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showGallery();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancelled picker, is only logged and leaves the
        // current image and flags untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera and gallery results both continue to the cropper with the returned URI.
                case REQUEST_CODE_CAMERA_CAP:
                    Log.d(TAG, "onActivityResult: CAMERA_CAP");
                    launchCropImageActivity(data.getData());
                    break;
                case REQUEST_CODE_IMG_CHOOSE:
                    Log.d(TAG, "onActivityResult: IMG_CHOOSE");
                    launchCropImageActivity(data.getData());
                    break;
                case REQUEST_CODE_IMG_CROP:
                    Log.d(TAG, "onActivityResult: IMG_CROP");
                    // After cropping, the new image string is read from the application object and
                    // shown as the preview. It also counts as input, so Done becomes enabled.
                    mStringQue = ((InitApplication) getApplication()).getQueString();
                    Log.d(TAG, "onActivityResult: base64=" + mStringQue);
                    Bitmap bitmap = ImageUtil.convert(mStringQue, false);
                    mImageViewQue.setImageBitmap(bitmap);
                    mImageViewQue.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
                    isInputNull = false;
                    invalidateOptionsMenu();
                    break;
            }
        } else {
            Log.d(TAG, "onActivityResult: resultCode=" + resultCode);
        }
    }
}
