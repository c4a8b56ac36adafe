/*
 * Imports cards from a text file chosen by Uri into the card set that the app holds. Each
 * non-empty line is parsed twice, once split on commas and once on tabs, and the results go into
 * two separate managers. Both managers first load the card file named by the intent extras. The
 * format is picked automatically during parsing and can be switched from the menu, which only
 * swaps the previewed list. The preview is a horizontal snapping list. Done appends the chosen
 * cards to the application's manager and finishes with RESULT_OK.
 */
package com.dalmevex.flashcard;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmevex.flashcard.ui.RecyclerViewAdapterPreview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadCsvActivity extends AppCompatActivity {

    /**
     * These are the separators for the two parsing passes run on every line, and DEFAULT_QUOTE
     * wraps quoted fields in both passes.
     */
    private static final char DEFAULT_SEPARATOR_COMMA = ',';
    private static final char DEFAULT_SEPARATOR_TAB = '\t';
    private static final char DEFAULT_QUOTE = '"';
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewAdapterPreview mAdapterPreview;
    private MenuItem csvBtn;
    private MenuItem tsvBtn;
    /**
     * True while the comma-parsed cards are the ones previewed and imported. Parsing sets it false
     * once any line splits into two or more tab fields, and the menu toggles it afterwards.
     */
    private boolean isCsv = true;
    /**
     * Holds the uiMode at creation, which onConfigurationChanged compares to decide whether to
     * recreate.
     */
    private int mUiMode;
    private final String TAG = "ReadCsvActivity";
    /**
     * Two managers hold the same rows parsed two ways, so switching between comma and tab swaps
     * lists without reading the file again.
     */
    FlashCardManager cardManagerCSV;
    FlashCardManager cardManagerTSV;
    public static final String KEY_IMPORT_URL = "import_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiMode = getResources().getConfiguration().uiMode;
        setContentView(R.layout.activity_read_csv);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getDrawable(R.drawable.ic_outline_close);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(
            R.attr.colorToolbarIcon,
            typedValue,
            true);
        upArrow.setTint(typedValue.data);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // These extras are required. The Uri names the file to import, and file_name and dir_name
        // name an existing card file that both managers load before parsed rows are added.
        Uri importUri = extras.getParcelable(KEY_IMPORT_URL);
        String fileName =
            extras.getString("file_name", "0000000000000000000.txt");
        String dirName = extras.getString("dir_name", "");

        cardManagerCSV = new FlashCardManager(this);
        cardManagerTSV = new FlashCardManager(this);

        cardManagerCSV.readFileByString(fileName, dirName);
        cardManagerTSV.readFileByString(fileName, dirName);

        Log.d(TAG, "getFileFromUri: "
            + importUri.getPath());
        try {
            // getEncoding reads the whole stream and closes it, so the Uri is opened a second time
            // for the line reader.
            String encoding = getEncoding(
                getContentResolver().openInputStream(importUri));
            InputStream is = getContentResolver().openInputStream(importUri);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, encoding));
            String line;
            int id = 0;
            // Blank lines are skipped without using an id, so ids count only non-empty lines,
            // starting at 0.
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                List<String> strings =
                    parseLine(line, DEFAULT_SEPARATOR_COMMA, DEFAULT_QUOTE);
                String range = "";
                String question = "";
                String answer = "";
                String def = "";
                // Three or more fields map to range, question, answer and an optional fourth field
                // def, and any later fields are dropped. One or two fields give range and answer,
                // with question left empty, so the comma line cat,neko gives range cat and answer
                // neko.
                if (strings.size() > 2) {
                    range = strings.get(0);
                    question = strings.get(1);
                    answer = strings.get(2);
                    if (strings.size() >= 4)
                        def = strings.get(3);
                } else if (strings.size() > 0) {
                    range = strings.get(0);
                    if (strings.size() > 1)
                        answer = strings.get(1);
                }
                // Tabs are stripped from every field because the comma pass keeps them inside
                // field text.
                range = range.replace("\t", "");
                question = question.replace("\t", "");
                answer = answer.replace("\t", "");
                def = def.replace("\t", "");
                cardManagerCSV
                    .getFlashCardSet()
                    .addCardQA(
                        cardManagerCSV.createFlashCard(
                            id,
                            range,
                            question,
                            answer,
                            def));

                // The same line is parsed again with tab as the separator and mapped the same way
                // for the TSV manager.
                strings =
                    parseLine(
                        line,
                        DEFAULT_SEPARATOR_TAB,
                        DEFAULT_QUOTE);
                range = "";
                question = "";
                answer = "";
                def = "";
                if (strings.size() > 2) {
                    range = strings.get(0);
                    question = strings.get(1);
                    answer = strings.get(2);
                    if (strings.size() >= 4)
                        def = strings.get(3);
                } else if (strings.size() > 0) {
                    range = strings.get(0);
                    if (strings.size() > 1)
                        answer = strings.get(1);
                }
                // isCsv stays true only if every non-empty line splits into fewer than two tab
                // fields. A single line a<TAB>b gives two fields and switches the preview to TSV
                // for good.
                isCsv &= strings.size() < 2;
                range = range.replace("\t", "");
                question = question.replace("\t", "");
                answer = answer.replace("\t", "");
                def = def.replace("\t", "");
                cardManagerTSV
                    .getFlashCardSet()
                    .addCardQA(
                        cardManagerTSV.createFlashCard(
                            id,
                            range,
                            question,
                            answer,
                            def));
                id++;
            }
            reader.close();
            cardManagerCSV.identifyLang();
            cardManagerTSV.identifyLang();
        } catch (IOException e) {
            // IO and null pointer failures are printed, and the screen still opens with whatever
            // rows were added before the failure.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Each card gets a label of its 1-based index over the list size. A three-card list is
        // labeled 1/3, 2/3 and 3/3.
        int i = 0;
        for (FlashCardManager.FlashCard card
            : cardManagerCSV.getFlashCardSet().mFlashCardList) {
            card.positionMainActivity =
                String.valueOf(++i)
                    .concat("/")
                    .concat(String.valueOf(
                        cardManagerCSV
                            .getFlashCardSet()
                            .mFlashCardList
                            .size()));
        }
        i = 0;
        for (FlashCardManager.FlashCard card
            : cardManagerTSV.getFlashCardSet().mFlashCardList) {
            card.positionMainActivity =
                String.valueOf(++i)
                    .concat("/")
                    .concat(String.valueOf(
                        cardManagerTSV
                            .getFlashCardSet()
                            .mFlashCardList
                            .size()));
        }

        mRecyclerView =
            findViewById(R.id.activity_read_csv_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        int width = mLayoutManager.getWidth();
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = width * 80 / 100;
        mLayoutManager.generateLayoutParams(params);
        ((LinearLayoutManager) mLayoutManager)
            .setOrientation(LinearLayoutManager.HORIZONTAL);
        // Cards are laid out in a horizontal list, and the snap helper settles scrolling on one
        // card at a time.
        mRecyclerView.setLayoutManager(mLayoutManager);
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        mAdapterPreview =
            new RecyclerViewAdapterPreview(this, true);
        // The preview title comes from the TSV manager, which loaded the same file as the CSV one.
        // invalidateOptionsMenu makes onPrepareOptionsMenu check the format chosen during parsing.
        mAdapterPreview.setTitle(cardManagerTSV.getFlashCardSet().getKey("title"));
        invalidateOptionsMenu();
        mAdapterPreview.setCards(
            (isCsv ?
                cardManagerCSV :
                cardManagerTSV
            ).getFlashCardSet().mFlashCardList);
        mRecyclerView.setAdapter(mAdapterPreview);

        // This dialog has a single OK button and shows each time onCreate runs, including after a
        // recreate.
        new AlertDialog.Builder
            (ReadCsvActivity.this)
            .setTitle(R.string.dialog_import_title)
            .setMessage(R.string.dialog_import_content)
            .setPositiveButton(R.string.dialog_ok, null)
            .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        int newUiMode = newConfig.uiMode;
        // Only a change of uiMode, such as switching night mode, recreates the activity.
        // Recreating reads and parses the imported file again.
        if (mUiMode != newUiMode) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_csv, menu);
        csvBtn = menu.findItem(R.id.action_read_csv);
        tsvBtn = menu.findItem(R.id.action_read_tsv);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the item for the current format. It relies on csvBtn and tsvBtn having been found
        // in onCreateOptionsMenu.
        if (isCsv) {
            csvBtn.setChecked(true);
        } else {
            tsvBtn.setChecked(true);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_read_csv:
                // Switching only swaps the adapter's list between the two sets already parsed and
                // updates the checked item. Choosing the format already shown does nothing.
                if(!isCsv) {
                    isCsv = true;
                    tsvBtn.setChecked(false);
                    csvBtn.setChecked(true);
                    invalidateOptionsMenu();
                    mAdapterPreview.setCards(
                        cardManagerCSV
                            .getFlashCardSet().mFlashCardList);
                    mAdapterPreview.notifyDataSetChanged();
                }
                break;
            case R.id.action_read_tsv:
                if(isCsv) {
                    isCsv = false;
                    invalidateOptionsMenu();
                    mAdapterPreview.setCards(
                        cardManagerTSV
                            .getFlashCardSet().mFlashCardList);
                    mAdapterPreview.notifyDataSetChanged();
                }
                break;
            case R.id.action_done:
                // Done appends each card of the chosen format to the application-wide manager and
                // calls its identifyLang. It also marks that manager as needing an overwrite and
                // returns RESULT_OK.
                for (FlashCardManager.FlashCard card :
                    (isCsv ?
                        cardManagerCSV :
                        cardManagerTSV
                    ).getFlashCardSet().mFlashCardList) {
                    ((InitApplication) getApplication())
                        .mFlashCardManager
                        .getFlashCardSet()
                        .addCardQA(card);
                }
                ((InitApplication) getApplication())
                    .mFlashCardManager.identifyLang();
                ((InitApplication) getApplication()).mFlashCardManager.isNeedOverwrite = true;
                setResult(RESULT_OK);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Splits one line into fields at the separator, keeping separators inside quoted text. With a
     * comma, a,"b,c",d gives a, b,c and d. A trailing separator adds an empty last field, and a
     * line with no separator gives one field.
     */
    private static List<String> parseLine(
        String cvsLine,
        char separators,
        char customQuote
    ) {

        List<String> result = new ArrayList<>();

        //if empty, return!
        if (cvsLine == null && cvsLine.isEmpty()) {
            return result;
        }

        // A space passed as the quote or the separator is replaced by the default, so a space
        // never acts as either.
        if (customQuote == ' ') {
            customQuote = DEFAULT_QUOTE;
        }

        if (separators == ' ') {
            separators = DEFAULT_SEPARATOR_COMMA;
        }

        StringBuffer curVal = new StringBuffer();
        boolean inQuotes = false;
        boolean startCollectChar = false;
        boolean doubleQuotesInColumn = false;

        char[] chars = cvsLine.toCharArray();

        for (char ch : chars) {
            // Inside quotes every character but the closing quote is kept. startCollectChar
            // records that the current field already holds quoted content.
            if (inQuotes) {
                startCollectChar = true;
                if (ch == customQuote) {
                    inQuotes = false;
                    doubleQuotesInColumn = false;
                } else {

                    // allow "" inside a quoted value
                    if (ch == '\"') {
                        if (!doubleQuotesInColumn) {
                            curVal.append(ch);
                            doubleQuotesInColumn = true;
                        }
                    } else {
                        curVal.append(ch);
                    }

                }
            } else {
                // An opening quote after quoted content in the same field is a doubled quote, so
                // one quote is appended. For example, "a""b" becomes a"b.
                if (ch == customQuote) {

                    inQuotes = true;

                    //double quotes in column will hit this!
                    if (startCollectChar) {
                        curVal.append('"');
                    }
                } else if (ch == separators) {
                    // A separator outside quotes ends the field and clears startCollectChar for
                    // the next field.
                    result.add(curVal.toString());

                    curVal = new StringBuffer();
                    startCollectChar = false;
                } else if (ch == '\r') {
                    //ignore CR characters
                    continue;
                } else if (ch == '\n') {
                    //the end, break!
                    break;
                } else {
                    curVal.append(ch);
                }
            }
        }

        // The last field is added after the loop, so a non-null empty line still yields one empty
        // field.
        result.add(curVal.toString());

        return result;
    }

    /**
     * Returns the first candidate, in array order, whose decode and re-encode reproduces the input
     * bytes exactly. If none does, it returns the first entry, and the whole stream is read into
     * memory first.
     */
    private String getEncoding(InputStream inputStream) {

        final String encode[] = {
            "Shift_JIS",
            "UTF8",
            "EUC_JP",
            "UNICODE",
            "ISO_8859_1"
        };

        //InputStreamを読み込み
        byte[] buf = getBytes(inputStream);

        //各エンコードで文字化けしないかチェック。

        for (String enc : encode) {
            try {
                Log.d(TAG, "getEncoding: try=".concat(enc));
                if (Arrays.equals(new String(buf, enc).getBytes(enc), buf)) {
                    return enc;
                }
            } catch (UnsupportedEncodingException ignored) {}
        }
        return encode[0];
    }

    //InputStreamからbyte配列を取得
    private byte[] getBytes(InputStream inputStream) {
        // Copies the stream into memory one byte at a time and closes it. Any exception returns an
        // empty array instead.
        try {
            ByteArrayOutputStream bis = new ByteArrayOutputStream();
            int i = inputStream.read();
            while (i != -1) {
                bis.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            return bis.toByteArray();
        } catch (Exception e) {
            return new byte[]{};
        }
    }
}
