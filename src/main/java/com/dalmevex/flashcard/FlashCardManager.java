/*
 * Loads, edits and stores flashcard sets kept as tab-separated text files in the app's private
 * files directory, where a set may also be a directory whose "abs" file holds the group's header.
 * A file's first line holds key=value settings, filtered and ordered by KEYS, and each later line
 * is one card whose columns FlashCard.getString writes and getCardFromString reads back. readFile
 * builds a fresh FlashCardSet and then starts ML Kit language identification, whose callbacks fill
 * in estimated languages later. Changes made through FlashCardSet.setKey raise isNeedOverwrite,
 * which gates saveFileAsync, and saveFile writes a temporary file that is then renamed onto the
 * target. Directory sets are joined into one bundle with a separator line and split back into a
 * new directory on download, and getCardSet ranks cards by wrong flag, answer count and accuracy
 * to pick the ones to show.
 */
package com.dalmevex.flashcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance tracks one open file or directory at a time through mFileName, mDirName and
 * mFlashCardSet, so methods that need another file create a second FlashCardManager instead of
 * switching this one.
 */
public class FlashCardManager {
    private Context mContext;
    /**
     * Replaced by readFile and createNewFlashCardSet and set to null when reading or converting
     * fails, so a caller should fetch it again through getFlashCardSet after those calls rather
     * than keep an old reference.
     */
    private FlashCardSet mFlashCardSet;
    private LanguageIdentifier mLanguageIdentifier;
    final private String TAG = "FlashCardManager";
    /**
     * Kept so that a newer saveFileAsync call can cancel a save that is still pending.
     */
    private SaveFileAsyncTask mSaveAsyncTask;
    /**
     * Header keys; only those listed in KEYS are read from or written to a file's first line.
     */
    public static final String KEY_SET_ID = "set_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LANG = "lang";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_VERSION = "version";
    public static final String KEY_IS_RANDOM = "is_random";
    public static final String KEY_IS_ARCHIVED = "is_archived";
    public static final String KEY_TEST_AMOUNT = "test_amount";
    public static final String KEY_IS_UPLOADABLE = "is_uploadable";
    public static final String KEY_IS_REVERSE = "is_reverse";
    public static final String KEY_IS_REVERSE_SUB = "is_reverse_sub";
    public static final String KEY_IS_NARROW_DOWN = "is_narrow_down";
    public static final String KEY_IS_NARROW_DOWN_MORE = "is_narrow_down_more";
    public static final String KEY_DIR_NAME = "dir_name";
    public static final String KEY_LANG_QUE_ESTIMATED = "lang_que_estimated";
    public static final String KEY_LANG_QUE_SUB_ESTIMATED = "lang_que_sub_estimated";
    public static final String KEY_LANG_ANS_ESTIMATED = "lang_ans_estimated";
    public static final String KEY_LANG_ANS_SUB_ESTIMATED = "lang_ans_sub_estimated";
    public static final String KEY_LANG_QUE_FIXED = "lang_que_fixed";
    public static final String KEY_LANG_QUE_SUB_FIXED = "lang_que_sub_fixed";
    public static final String KEY_LANG_ANS_FIXED = "lang_ans_fixed";
    public static final String KEY_LANG_ANS_SUB_FIXED = "lang_ans_sub_fixed";
    public static final String KEY_REPETITION_QUE = "lang_que_repetition";
    public static final String KEY_REPETITION_QUE_SUB = "lang_que_sub_repetition";
    public static final String KEY_REPETITION_ANS = "lang_ans_repetition";
    public static final String KEY_REPETITION_ANS_SUB = "lang_ans_sub_repetition";
    public static final String KEY_IS_CENTERING_QUE = "is_centering_que";
    public static final String KEY_IS_CENTERING_QUE_SUB = "is_centering_que_sub";
    public static final String KEY_SPEAKING_RATE_100_QUE = "speaking_rate_100_que";
    public static final String KEY_SPEAKING_RATE_100_QUE_SUB = "speaking_rate_100_que_sub";
    public static final String KEY_SPEAKING_RATE_100_ANS = "speaking_rate_100_ans";
    public static final String KEY_SPEAKING_RATE_100_ANS_SUB = "speaking_rate_100_ans_sub";
    public static final String KEY_IS_PRIORITIZING_NON_REVIEWED = "is_prioritizing_non_reviewed";

    public static final String KEY_CARD_ID = "card_id";
    public static final String KEY_CARD_QUE = "card_que";
    public static final String KEY_CARD_QUE_SUB = "card_que_sub";
    public static final String KEY_CARD_ANS = "card_ans";
    public static final String KEY_CARD_ANS_SUB = "card_ans_sub";

    /**
     * Stored as decimal text under KEY_TYPE; identifyLang checks for TYPE_DEFAULT, and
     * convertFiles2BundleFile writes TYPE_BUNDLED in place of the set's own type.
     */
    public static final int TYPE_NOT_DETERMINED = -1;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_IMG_WIDE = 1;
    public static final int TYPE_IMG_SQUARE = 2;
    public static final int TYPE_IMG_FREE = 3;
    public static final int TYPE_FOUR_CHOOSE = 4;
    public static final int TYPE_BUNDLED = 9;
    public static final int TYPE_ABS = -2;

    /**
     * Header flag values, compared as text with equals in getCardSet, so a flag is on only when
     * its stored value is exactly "1".
     */
    public static String ENABLED = "1";
    public static String DISABLED = "0";
    public static String ARCHIVED = "1";
    public static String UNARCHIVED = "0";
    /**
     * Values of KEY_IS_UPLOADABLE: saveFile(true) sets the first, while resetAdditionalKeys and
     * copyAssets set the download value.
     */
    public static String UPLOADBLE_UPLOADABLE = "u";
    public static String UPLOADBLE_ALREADY_UPLOADED = "a";
    public static String UPLOADBLE_DOWNLOAD = "d";
    public static String UPLOADBLE_DEFALUT_SAMPLE = "p";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_FILE_NAME_DEFAULT = "0000000000000000000.txt";
    /**
     * An empty mDirName means the file sits at the top of the files directory; otherwise it names
     * a subdirectory there whose header file is called "abs".
     */
    private String mFileName = "";
    private String mDirName = "";
    /**
     * Raised by FlashCardSet.setKey, including from the language identification callbacks, and
     * cleared by readFile and by the save task's onPostExecute; saveFileAsync does nothing while
     * it is false.
     */
    public boolean isNeedOverwrite = false;
    /**
     * Set by readFilesInDirByString and cleared by readFile.
     */
    public boolean isReadFromDir = false;
    /**
     * Caps how many cards identifyLang samples, so a long set costs no more than this many cards
     * of text.
     */
    private final int LANG_IDENTIFY_SIZE = 30;
    /**
     * Starts with a default-filled set so that getFlashCardSet is non-null before any file has
     * been read.
     */
    public FlashCardManager(Context context) {
        mContext = context;
        mFlashCardSet = new FlashCardSet();
        mLanguageIdentifier = LanguageIdentification.getClient();
    }
    /**
     * Both a whitelist and an order: line2Key keeps only these keys, and saveFile and
     * convertFiles2BundleFile write header pairs in this order, so saved headers do not depend on
     * HashMap iteration order.
     */
    public static final String[] KEYS = {KEY_SET_ID, KEY_TITLE, KEY_USER_ID, KEY_TYPE, KEY_LANG, KEY_DETAIL, KEY_VERSION, KEY_IS_RANDOM, KEY_TEST_AMOUNT, KEY_IS_ARCHIVED, KEY_IS_UPLOADABLE, KEY_IS_REVERSE, KEY_IS_REVERSE_SUB,KEY_IS_NARROW_DOWN, KEY_IS_NARROW_DOWN_MORE, KEY_DIR_NAME, KEY_LANG_QUE_ESTIMATED, KEY_LANG_QUE_SUB_ESTIMATED, KEY_LANG_ANS_ESTIMATED, KEY_LANG_ANS_SUB_ESTIMATED, KEY_LANG_QUE_FIXED, KEY_LANG_QUE_SUB_FIXED, KEY_LANG_ANS_FIXED, KEY_LANG_ANS_SUB_FIXED, KEY_REPETITION_QUE, KEY_REPETITION_QUE_SUB, KEY_REPETITION_ANS, KEY_REPETITION_ANS_SUB, KEY_IS_CENTERING_QUE, KEY_IS_CENTERING_QUE_SUB, KEY_SPEAKING_RATE_100_QUE, KEY_SPEAKING_RATE_100_QUE_SUB, KEY_SPEAKING_RATE_100_ANS, KEY_SPEAKING_RATE_100_ANS_SUB, KEY_IS_PRIORITIZING_NON_REVIEWED};
    /**
     * Merges the cards of every file listed for the directory into this manager's single list; the
     * header in mFlashCardSet is not read from the directory here.
     */
    public void readFilesInDirByString(String dirName){
        isReadFromDir = true;
        mFlashCardSet.mFlashCardList.clear();
        FlashCardListManager flashCardListManager = new FlashCardListManager(mContext,false,true);
        try {
            // Passing the directory name as the file name with an empty directory finds the
            // directory entry itself at the top of the files directory.
            flashCardListManager.loadListFromStorage(searchFileByString(dirName, ""));
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        // Each file is read by a fresh manager so its cards take that file's languages, type and
        // file name; ids come from each file's own setIds, so two merged cards can share an id.
        for(FlashCardListManager.FlashCardAbstract anAbstract: flashCardListManager.mFlashCardAbstracts){
            Log.d(TAG, "readFilesInDir: anAbstract dirName="+anAbstract.getDirName()+", fileName="+anAbstract.getFileName());
            String fileName = anAbstract.getFileName();
            FlashCardManager manager = new FlashCardManager(mContext);
            manager.readFileByString(fileName,dirName);
            mFlashCardSet.mFlashCardList.addAll(manager.mFlashCardSet.mFlashCardList);
        }
        for(FlashCard flashCard : mFlashCardSet.mFlashCardList){
            Log.d(TAG, "readFilesInDir: cardid="+flashCard.id+", filename="+flashCard.filename);
        }
    }
    /**
     * Order matters: setDirName writes dir_name into the current set and raises isNeedOverwrite,
     * then readFile replaces the set and clears the flag. When the file is not found, nothing is
     * read and the old set keeps that dir_name and the raised flag.
     */
    public void readFileByString(String fileName, String dirName) {
        setFileName(fileName);
        setDirName(dirName);
        File file = searchFileByString(fileName, dirName);
        if (file != null) {
            readFile(file);
        }
    }
    /**
     * Replaces the current set with defaults, then overlays the header from the first line and
     * appends a card for each later line that parses.
     */
    public void readFile(File file) {
        isNeedOverwrite = false;
        isReadFromDir = false;
        Log.d(TAG, "readFile: " + file.getName()+" path="+file.getAbsolutePath());
        mFlashCardSet = new FlashCardSet();

        String line;
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            int lineNumber = 0;
            while ((line = bufferedReader.readLine()) != null) {
                if (lineNumber == 0) {
                    line2Key(line);

                } else {
                    // Lines that yield no card, such as an empty line, are skipped without ending
                    // the read.
                    FlashCard flashCard = getCardFromString(line);
                    if(flashCard!=null) {
                        mFlashCardSet.mFlashCardList.add(flashCard);
                    }
                }
                lineNumber++;
            }
            // Runs after all lines are read so that cards stored without an id are numbered above
            // the highest stored id.
            mFlashCardSet.setIds();

            // Copies header values onto each card so a card still carries its languages, type and
            // file name after being merged into another list.
            for(FlashCard flashCard:mFlashCardSet.mFlashCardList){
                flashCard.langQueEstimated = mFlashCardSet.getKey(KEY_LANG_QUE_ESTIMATED);
                flashCard.langQuesubEstimated = mFlashCardSet.getKey(KEY_LANG_QUE_SUB_ESTIMATED);
                flashCard.langAnsEstimated = mFlashCardSet.getKey(KEY_LANG_ANS_ESTIMATED);
                flashCard.langAnssubEstimated = mFlashCardSet.getKey(KEY_LANG_ANS_SUB_ESTIMATED);

                flashCard.langQueFixed = mFlashCardSet.getKey(KEY_LANG_QUE_FIXED);
                flashCard.langQuesubFixed = mFlashCardSet.getKey(KEY_LANG_QUE_SUB_FIXED);
                flashCard.langAnsFixed = mFlashCardSet.getKey(KEY_LANG_ANS_FIXED);
                flashCard.langAnssubFixed = mFlashCardSet.getKey(KEY_LANG_ANS_SUB_FIXED);
                flashCard.filename = mFileName;
                flashCard.type = mFlashCardSet.getType();
            }
            // Returns at once; the estimated languages copied above are the stored ones until the
            // identification callbacks replace them.
            identifyLang();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read leaves the set null, so later calls through getFlashCardSet need a
            // null check.
            mFlashCardSet = null;
        }

    }
    /**
     * Parses a text made of segments joined by BUNDLE_FILE_SEPARATOR: segment 0 is a header,
     * segment 1 is an optional tab-separated extra line that is returned, and every later segment
     * is a numeric type, a tab, then one card line. Returns an empty array when readExtraLine is
     * false.
     */
    public String [] readFromPreviewHttpResult(String result, boolean readExtraLine){
        Log.d(TAG, "readFromPreviewHttpResult: "+result);
        mFlashCardSet.mFlashCardList.clear();
        // With limit 0, trailing empty segments are dropped.
        String [] resultHTTP = result.split(BUNDLE_FILE_SEPARATOR,0);
        String [] extraLineStringArray = new String[0];
        for(int i=0;i<resultHTTP.length;i++){
            if(i==0){
                line2Key(resultHTTP[i]);
            }else {
                if(i==1 & readExtraLine){
                    extraLineStringArray = resultHTTP[i].split("\t",0);
                }else {

                    // Limit 2 keeps any tabs after the first inside the card text, so the card
                    // keeps all its columns.
                    String [] array = resultHTTP[i].split("\t", 2);
                    if (array.length == 2) {
                        boolean isCorrect = true;
                        FlashCard flashCard = getCardFromString(array[1]);
                        if (flashCard == null) {
                            isCorrect = false;
                        }
                        // A card is added only when it parsed and its prefix is an integer, which
                        // then overrides the type the card would otherwise get; other segments are
                        // dropped.
                        if(isCorrect & isNumber(array[0])){
                            flashCard.type = Integer.parseInt(array[0]);
                            mFlashCardSet.mFlashCardList.add(flashCard);
                        }
                    }
                }
            }
        }
        // Cards whose line had no id columns are numbered after the highest id present.
        mFlashCardSet.setIds();
        return extraLineStringArray;
    }
    /**
     * Merges into the current keyMap rather than replacing it, so keys missing from the line keep
     * their defaults. For example "title=Verbs\tfoo=1\tbad" sets title to "Verbs", and drops foo
     * because it is not in KEYS and bad because it has no "=".
     */
    private void line2Key(String line) {
        /**
         * keysには存在しないkeyはhashmapに記録しないようにする。
         */
        String [] keysetString = line.split("\t",0);
        HashMap<String, String> keyValueHashMap = new HashMap<>();
        for(String splitKeyValue: keysetString){
            if(splitKeyValue.contains("=")) {
                // Limit 2 splits only at the first "=", so "detail=a=b" keeps the value "a=b".
                String[] array = splitKeyValue.split("=", 2);
                String key = array[0];
                String value = "";
                try {
                    value = array[1];
                }catch (Exception e){

                }
                keyValueHashMap.put(key, value);
            }
        }
        // Copying through KEYS is what filters out unknown keys.
        for(String key: KEYS){
            if(keyValueHashMap.containsKey(key)){
                mFlashCardSet.keyMap.put(key, keyValueHashMap.get(key));
            }
        }
    }
    /**
     * Parses one saved card line into a new card, or returns null for an empty line; the card is
     * not added to any list here.
     */
    public FlashCard getCardFromString(String oneLineCardString) {
        // Limit 0 drops trailing empty columns, so "dog\tinu\t\t" has two columns and takes the
        // short form below.
        String[] array = oneLineCardString.split("\t", 0);
        FlashCard flashCard = null;


        // Long form: que, que_sub, ans, then an optional ans_sub.
        if (array.length > 2) {
            String ans_sub = "";
            if (array.length > 3) {
                ans_sub = array[3];
            }
            flashCard = new FlashCard(array[0], array[1], array[2], ans_sub);
            // Id and stats are taken only when all four of columns 4 to 7 are integers. For
            // example "dog\t\tinu\t\t3\t5\t4\t0" gives id 3, show count 5, right count 4 and wrong
            // flag 0; otherwise the id stays 0 and setIds assigns one later.
            if(array.length > 7){
                if(!(isNumber(array[4]) & isNumber(array[5]) & isNumber(array[6]) & isNumber(array[7]))){
                }else {
                    flashCard.id = Integer.parseInt(array[4]);
                    flashCard.setData(Integer.parseInt(array[5]), Integer.parseInt(array[6]), Integer.parseInt(array[7]));
                }
            }
        } else {
            // In the short form the second column goes into ans, and que_sub and ans_sub stay
            // empty. For example, "word\tmeaning" becomes que "word" and ans "meaning".
            if (array.length > 0 && !array[0].isEmpty()) {

                String ans = "";
                if (array.length > 1) {
                    ans = array[1];
                }

                flashCard = new FlashCard(array[0], "", ans, "");
            }
        }
        return flashCard;
    }
    /**
     * Uses the set's own test_amount (10 when missing or not numeric) and numbers the cards for
     * the main screen.
     */
    public ArrayList<FlashCard> getCardSet() {
        return getCardSet(getFlashCardSet().getTestAmount(), true);
    }

    /**
     * Returns at most amount cards, highest priority first unless the set is random, after
     * dropping narrowed-down cards when that option is on. Each chosen card's priority_to_show is
     * overwritten, and positionMainActivity too when atMainActivity is true.
     */
    public ArrayList<FlashCard> getCardSet(int amount, boolean atMainActivity) {
        FlashCardSet flashCardSet = getFlashCardSet();
        // getKey returns "" for a missing key, so these equals calls just give false.
        boolean random = flashCardSet.getKey(KEY_IS_RANDOM).equals(ENABLED);
        boolean narrowDown = flashCardSet.getKey(KEY_IS_NARROW_DOWN).equals(ENABLED);
        /** アルゴリズムメモ
         * priorityの算出は、右間違いフラッグ＊100+1-回答回数　で行う。
         * priority_to_showは補正後。
         */

        boolean is_prioritizing_non_reviewed = flashCardSet.getKey(KEY_IS_PRIORITIZING_NON_REVIEWED).equals(ENABLED);
        ArrayList<FlashCard> priority_sorted_flashCardList = new ArrayList<>();

        //すべてをpriority_sorted_flashCardListに移す
        int total_element = getFlashCardSet().mFlashCardList.size();
        int n=0;

        // Every card's priority is recomputed on each call, so nothing from an earlier selection
        // carries over.
        for(FlashCard flashCard:getFlashCardSet().mFlashCardList){

            // Random form adds terms instead of scaling by 100: a card with flag 0, count 4 and 2
            // right gives (0+1+(1-0.5)*2-2+r/4)*10000, between 0 and 2500 for r in [0,1), so the
            // random part only reorders near-equal cards. Non-random form: the first card with
            // flag 1 and count 2 gives (100+1-2)*10000 = 990000, so any wrong-flagged card
            // outranks any right-flagged one.
            if(random){
                /**
                 * randomizeのときは倍率をたし算に変更する。
                 */

                flashCard.priority_to_show  = (int)((flashCard.getFlag()+1+(1-flashCard.getRate())*2-Math.sqrt(flashCard.getCount())+new Random().nextFloat()/4)*10000);
            }else {
                flashCard.priority_to_show  = (int)((flashCard.getFlag()*100+1-flashCard.getCount()-n++/total_element)*10000);
            }
            // Narrowed-down cards, answered with flag 0, leave the pool only when narrow down is
            // on.
            if(!(flashCard.isNarrowedDown() & narrowDown)){
                priority_sorted_flashCardList.add(flashCard);
            }
        }
        // The pool may be smaller than amount after narrowing, so N is capped by what is left.
        int itemAmountAdjustedN= Math.min(amount, priority_sorted_flashCardList.size());
        // Integer arithmetic: with N = 10 up to 7 unanswered cards get boosted below, and with N =
        // 1 the result is 0; prioritizing non-reviewed cards lifts the cap to all N.
        int repeatAmount = itemAmountAdjustedN*7/10;
        if(is_prioritizing_non_reviewed){
            repeatAmount = itemAmountAdjustedN;
        }
        //だんだん小さい順。つまりflagが大きい順・回答数が少ない順・　1208 1207 1106 1105 0102 0004 0003 0001 0000 という風に並んでいる　具合的な数字はこんな感じ
        Collections.sort(priority_sorted_flashCardList);
        // Walks the sorted pool from the top and multiplies the priority of unanswered cards by
        // 10000 until repeatAmount of them are boosted, so those cards move ahead of answered ones
        // in the second sort. With repeatAmount 0 the walk stops after the first card.
        n=0;
        for(FlashCard flashCard:priority_sorted_flashCardList){
            if(flashCard.getCount()==0){
                flashCard.priority_to_show = flashCard.priority_to_show*10000;
                n++;
            }
            if(n>=repeatAmount){
                break;
            }
        }
        /**
         * 未回答の問題のpriorityを上げた後に再度ソート
         */
        Collections.sort(priority_sorted_flashCardList);
        // Copies the top N so the result does not share storage with the sorted pool.
        priority_sorted_flashCardList = new ArrayList<>(priority_sorted_flashCardList.subList(0, itemAmountAdjustedN));
        // Shuffling only changes the order shown; which cards are chosen was already decided by
        // priority.
        if (random) {
            Collections.shuffle(priority_sorted_flashCardList);
        }
        // Labels read like "3/10", counted from 1 against N.
        if(atMainActivity){
            for (int p = 0; p < priority_sorted_flashCardList.size(); p++) {
                priority_sorted_flashCardList.get(p).positionMainActivity = String.valueOf(p+1)+"/"+String.valueOf(itemAmountAdjustedN);
            }
        }
        return priority_sorted_flashCardList;
    }

    /**
     * Does nothing unless isNeedOverwrite is set, then runs saveFile on a background task with the
     * given auto-upload choice.
     */
    public void saveFileAsync(boolean isAutoUpload) {
        if(isNeedOverwrite) {
            Log.d(TAG, "saveFileAsync");
            // A cancelled AsyncTask skips onPostExecute, so only the newest task clears
            // isNeedOverwrite.
            if (mSaveAsyncTask != null) {
                mSaveAsyncTask.cancel(true);
            }
            mSaveAsyncTask = new SaveFileAsyncTask();
            mSaveAsyncTask.execute(isAutoUpload);
        }
    }

    /**
     * Must sit on a line of its own: convertDownloadedFile2FlashCardset compares whole lines with
     * it, and readFromPreviewHttpResult splits on it.
     */
    private static final String BUNDLE_FILE_SEPARATOR = "=---===---=";
    /**
     * Builds one bundle file from a directory set, laid out as the header line with type 9, a
     * separator line, then each card file's bytes followed by a separator line. Returns the file
     * in the files directory, or null when this manager does not hold an "abs" file or writing
     * fails.
     */
    public File convertFiles2BundleFile() {
        String fileNameForSave = "tmp_integrated_bundle";
        if (mFileName.equals("abs")) {
            Log.d(TAG, "createBundleIntegratedFile: " + mDirName);
            FlashCardListManager flashCardListManager = new FlashCardListManager(mContext, false, true);
            flashCardListManager.loadListFromStorage(searchFileByString(mDirName, ""));
            try (FileOutputStream outputStream = mContext.openFileOutput(fileNameForSave, Context.MODE_PRIVATE)) {
                StringBuilder string = new StringBuilder();
                for(String keyGot: KEYS){
                    if(mFlashCardSet.keyMap.containsKey(keyGot)){
                        // The bundle's header gets TYPE_BUNDLED in place of the set's own type;
                        // every other key is written as stored.
                        String combined = keyGot+"="+(keyGot.equals(KEY_TYPE)?TYPE_BUNDLED:mFlashCardSet.keyMap.get(keyGot));
                        if(string.length()==0) {
                            string = new StringBuilder(combined);
                        }else {
                            string.append("\t").append(combined);
                        }
                    }
                }
                string.append("\n").append(BUNDLE_FILE_SEPARATOR).append("\n");
                outputStream.write(string.toString().getBytes());
                for (FlashCardListManager.FlashCardAbstract flashCardAbstract : flashCardListManager.mFlashCardAbstracts) {
                    Log.d(TAG, "convertFiles2BundleFile: filename=" + flashCardAbstract.getFileName());
                    // The directory's own header has already been written as the first line, so it
                    // is not copied again.
                    if (flashCardAbstract.getFileName().equals("abs")) {
                        continue;
                    }
                    // Card files are copied byte for byte, so their headers and card lines reach
                    // the bundle unchanged.
                    try (InputStream inputStream = new FileInputStream(searchFileByString(flashCardAbstract.getFileName(), mDirName))) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.write((BUNDLE_FILE_SEPARATOR+"\n").getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The same fixed name is reused each time, so a later call writes over the
                // previous bundle.
                return new File(mContext.getFilesDir(), fileNameForSave);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Splits a downloaded file into card files, one per run of lines between separator lines. For
     * a bundle they go into a newly created directory whose first line becomes its "abs" file;
     * otherwise into the top of the files directory. Each result is then renamed or stamped and
     * saved with download settings and the given set id.
     */
    public void convertDownloadedFile2FlashCardset(File bundleFileTemporaryDownloaded, String setId, boolean isBundle){
        try {
            InputStream inputStream = new FileInputStream(bundleFileTemporaryDownloaded);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";

            OutputStream outputStream = null;

            //isBundledでdirNameの宣言を先にしなくてはならない
            File downloadFolder = mContext.getFilesDir();
            String fileName = "";
            String dirName = "";
            if(isBundle){
                // createDir sets mDirName to the new name, which is why the next line can build
                // the folder from mDirName.
                dirName = FlashCardListManager.createNewDirName(mContext);
                createDir(dirName);
                downloadFolder = new File(downloadFolder, mDirName);
                outputStream = new FileOutputStream(new File(downloadFolder, "abs"));
                fileName = "abs";
                // The bundle's first line is its header and becomes the directory's "abs" file,
                // written over the default one createDir saved.
                line = bufferedReader.readLine();
                outputStream.write(line.getBytes());
                outputStream.close();
                outputStream = null;
            }

            // A separator closes the current output; the next other line opens a new file, so
            // consecutive separators never create empty files.
            while ((line = bufferedReader.readLine()) != null) {
                if (outputStream == null && !line.equals(BUNDLE_FILE_SEPARATOR)) {
                    fileName = FlashCardListManager.createNewFileName(mContext,downloadFolder);
                    outputStream = new FileOutputStream(new File(downloadFolder, fileName));
                }
                if (line.equals(BUNDLE_FILE_SEPARATOR)) {
                    if (outputStream != null) outputStream.close();
                    outputStream = null;
                } else {
                    outputStream.write((line + "\n").getBytes());
                }
            }
            if (outputStream != null) outputStream.close();
            bufferedReader.close();
            inputStream.close();
            /**
             * ダウンロードした一時ファイルを消す
             */
            bundleFileTemporaryDownloaded.delete();

            /**
             * converted各ファイルにたいして
             * fileNameの変更
             * uploadableをd
             * ユーザidを変更
             * setIdはabsまたは単独ファイルに追記
             */
            FlashCardManager flashCardManager = new FlashCardManager(mContext);
            if(isBundle){
                FlashCardListManager flashCardListManager = new FlashCardListManager(mContext, true, true);
                flashCardListManager.loadListFromStorage(downloadFolder);
                // The counter starts at 10001 and is printed with five digits, so names look like
                // the 14-digit timestamp followed by 10001.txt, 10002.txt and so on, sorting in
                // listing order.
                int i=10000;
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                String date = simpleDateFormat.format(calendar.getTime());
                for(int j=0;j<flashCardListManager.mFlashCardAbstracts.size();j++){
                    i++;
                    String fileNameNew = date+String.format(Locale.ENGLISH,"%05d",i)+".txt";
                    String fileNameOld = flashCardListManager.mFlashCardAbstracts.get(j).getFileName();
                    Log.d(TAG, "convertDownloadedFile2FlashCardset: renameFrom "+fileNameOld+" renameTo "+fileNameNew);
                    // Renames each listed file in place, then reads it back under its new name so
                    // the reset keys below are saved into it.
                    searchFileByString(fileNameOld,dirName).renameTo(new File(downloadFolder,fileNameNew));

                    flashCardManager.readFileByString(fileNameNew,dirName);
                    flashCardManager.resetAdditionalKeys();
                    flashCardManager.saveFile(false);
                }
                // The directory's "abs" file is handled last and is the only one in a bundle that
                // receives the set id.
                flashCardManager.readFileByString("abs",dirName);
                flashCardManager.resetAdditionalKeys();
                flashCardManager.getFlashCardSet().setKey(KEY_SET_ID,setId);
                flashCardManager.saveFile(false);

            }else {
                // fileName holds the last file created by the split loop and dirName is empty, so
                // this reads that file from the top of the files directory.
                flashCardManager.readFileByString(fileName,dirName);
                flashCardManager.resetAdditionalKeys();
                flashCardManager.getFlashCardSet().setKey(KEY_SET_ID,setId);
                flashCardManager.saveFile(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mFlashCardSet = null;
        }
    }
    /**
     * Prepares a downloaded set for this user: marks it as downloaded, takes the stored user id
     * ("" when none), unarchives it, turns the study options off and zeros every card's progress.
     * Each setKey raises isNeedOverwrite.
     */
    private void resetAdditionalKeys() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("pref",Context.MODE_PRIVATE);
        String userid = sharedPreferences.getString(RootActivity.KEY_USER_ID_PREF,"");
        getFlashCardSet().setKey(KEY_IS_UPLOADABLE,UPLOADBLE_DOWNLOAD);
        getFlashCardSet().setKey(KEY_USER_ID, userid);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_ARCHIVED, UNARCHIVED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_RANDOM, DISABLED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_PRIORITIZING_NON_REVIEWED, DISABLED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_REVERSE, DISABLED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_REVERSE_SUB, DISABLED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_NARROW_DOWN, DISABLED);
        getFlashCardSet().setKey(FlashCardManager.KEY_IS_NARROW_DOWN_MORE, DISABLED);
        initializeProgress();
    }
    /**
     * Writes the header and cards to a temporary file, then renames it to the file in mDirName, or
     * at the top of the files directory when mDirName is empty. With isAutoUpload it also marks
     * the set as uploadable.
     */
    public void saveFile(boolean isAutoUpload) {
        Log.d(TAG, "saveFile: file_name=" + mFileName+", dir_name="+mDirName);
        if(isAutoUpload){
            getFlashCardSet().setKey(KEY_IS_UPLOADABLE,UPLOADBLE_UPLOADABLE);
            //single file
            boolean isDirNameOpen = mDirName!=null;
            // A card file inside a directory also marks the directory's "abs" file as uploadable;
            // saving "abs" itself stops this from recursing further.
            if(!mDirName.isEmpty() & isDirNameOpen & !mFileName.equals("abs")){
                FlashCardManager flashCardManager = new FlashCardManager(mContext);
                flashCardManager.readFileByString("abs", mDirName);
                flashCardManager.saveFile(true);
            }
        }

        // Writing to a temporary file first means the target is replaced only by the rename after
        // the writes succeed.
        String fileNameForSave = "tmp";
        try (FileOutputStream outputStream = mContext.openFileOutput(fileNameForSave, Context.MODE_PRIVATE)) {
            StringBuilder string = new StringBuilder();
            for(String keyGot: KEYS){
                if(mFlashCardSet.keyMap.containsKey(keyGot)){
                    String combined = keyGot+"="+mFlashCardSet.keyMap.get(keyGot);
                    if(string.length()==0) {
                        string = new StringBuilder(combined);
                    }else {
                        string.append("\t").append(combined);
                    }
                }
            }
            string.append("\n");
            outputStream.write(string.toString().getBytes());
            // getString(true) adds id and stats, giving the eight-column form getCardFromString
            // reads back.
            for (FlashCard flashCard : mFlashCardSet.mFlashCardList) {
                byte[] bytes = flashCard.getString(true).getBytes();
                outputStream.write(bytes);
                String line = "\n";
                byte[] bytesLine = line.getBytes();
                outputStream.write(bytesLine);
            }
            Log.d(TAG, "saveFile: end writing");
            File downloadFolder = mContext.getFilesDir();

            File folder = downloadFolder;
            if(mDirName!=null) {
                if (!mDirName.isEmpty()) {
                    folder = new File(downloadFolder, mDirName);
                }
            }
            File fileToDownloadFile = new File(folder, mFileName);

            File tmpFile = new File(mContext.getFilesDir(), fileNameForSave);
            // The temporary file and the target both sit under the files directory, and the rename
            // puts the new content in place as one step.
            tmpFile.renameTo(fileToDownloadFile);
            Log.d(TAG, "saveFile: end rename");
        } catch (IOException e) {
            e.printStackTrace();
            // saveFileAsync runs this on a background thread, so the toast is shown on the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, e.getMessage() + " : " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Inner class holding one file's header in keyMap and its cards in mFlashCardList; setKey
     * raises the outer manager's isNeedOverwrite.
     */
    public class FlashCardSet {
        private final String TAG = "FlashCardSet";
        HashMap<String, String> keyMap;
        ArrayList<FlashCard> mFlashCardList;

        /**
         * Fills every default so getKey gives a usable value before any file is read; needs the
         * outer manager's context for the localized title and detail.
         */
        FlashCardSet() {
            keyMap = new HashMap<>();
            mFlashCardList = new ArrayList<>();
            keyMap.clear();
            keyMap.put(KEY_SET_ID, "0");
            keyMap.put(KEY_TITLE, mContext.getString(R.string.no_title));
            keyMap.put(KEY_USER_ID, "0");
            keyMap.put(KEY_TYPE, String.valueOf(TYPE_DEFAULT));
            keyMap.put(KEY_LANG, InitApplication.getLang());
            keyMap.put(KEY_DETAIL, mContext.getString(R.string.no_detail));
            keyMap.put(KEY_VERSION, String.valueOf(0));
            keyMap.put(KEY_IS_RANDOM, DISABLED);
            keyMap.put(KEY_IS_ARCHIVED, UNARCHIVED);
            keyMap.put(KEY_TEST_AMOUNT, "10");
            keyMap.put(KEY_IS_UPLOADABLE, UPLOADBLE_UPLOADABLE);
            keyMap.put(KEY_IS_REVERSE, DISABLED);
            keyMap.put(KEY_IS_REVERSE_SUB, DISABLED);
            keyMap.put(KEY_IS_NARROW_DOWN, DISABLED);
            keyMap.put(KEY_IS_NARROW_DOWN_MORE, DISABLED);
            keyMap.put(KEY_IS_CENTERING_QUE, ENABLED);
            keyMap.put(KEY_IS_CENTERING_QUE_SUB, ENABLED);
            keyMap.put(KEY_LANG_QUE_ESTIMATED, "");
            keyMap.put(KEY_LANG_QUE_SUB_ESTIMATED, "");
            keyMap.put(KEY_LANG_ANS_ESTIMATED, "");
            keyMap.put(KEY_LANG_ANS_SUB_ESTIMATED, "");
            keyMap.put(KEY_LANG_QUE_FIXED, "");
            keyMap.put(KEY_LANG_QUE_SUB_FIXED, "");
            keyMap.put(KEY_LANG_ANS_FIXED, "");
            keyMap.put(KEY_LANG_ANS_SUB_FIXED, "");
            keyMap.put(KEY_SPEAKING_RATE_100_QUE, "100");
            keyMap.put(KEY_SPEAKING_RATE_100_QUE_SUB, "100");
            keyMap.put(KEY_SPEAKING_RATE_100_ANS, "100");
            keyMap.put(KEY_SPEAKING_RATE_100_ANS_SUB, "100");
            keyMap.put(KEY_IS_PRIORITIZING_NON_REVIEWED, DISABLED);
        }

        /**
         * Only cards with id 0 are numbered, from one above the current maximum: ids [4, 0, 0]
         * become [4, 5, 6], and in a list with no ids numbering starts at 1.
         */
        public void setIds(){
            int max_id = getMaxId(mFlashCardList);
            for(FlashCard flashCard: mFlashCardList){
                if(flashCard.id==0) {
                    flashCard.id = ++max_id;
                }
            }
        }

        /**
         * Any write raises isNeedOverwrite, even when the value is unchanged.
         */
        public void setKey(String key, String value) {
            if (keyMap.containsKey(key)) {
                Log.d(TAG, "setKey: fromValue="+keyMap.get(key)+", toValue="+value);
            }
            keyMap.put(key, value);
            isNeedOverwrite = true;
        }

        /**
         * Missing keys read as "", so callers can compare without a null check.
         */
        public String getKey(String key) {
            if (keyMap.containsKey(key)) {
                return keyMap.get(key);
            } else {
                return "";
            }
        }

        /**
         * Logs the header in HashMap order, which need not match the order saveFile writes.
         */
        public void getTxtLog() {
            String txt = "";
            for (Map.Entry<String,String> entry: keyMap.entrySet()){
                if(txt.equals("")){
                    txt = entry.getKey()+"="+entry.getValue();
                }else {
                    txt = txt + "\t" +entry.getKey()+"="+entry.getValue();
                }
            }
            Log.d(TAG, "getTxt: "+txt);
        }

        /**
         * Updates the text of the card with the same id, or appends the given card with the set's
         * type when no card matches; this does not set isNeedOverwrite.
         */
        public void addCardQA(FlashCard TmpFlashCard) {
            int id = TmpFlashCard.id;
            FlashCard flashCard = getCardById(mFlashCardList, id);
            boolean isExist = flashCard != null;
            if (isExist) {
                flashCard.setQA(TmpFlashCard.que, TmpFlashCard.que_sub, TmpFlashCard.ans, TmpFlashCard.ans_sub);
            } else {
                TmpFlashCard.type = getType();
                mFlashCardList.add(TmpFlashCard);
            }
        }

        /**
         * Records one answer into the stored card with the same id: count becomes the given count
         * plus 1, and right count rises by 1 when the given flag is 0. For example given count 3,
         * right 2, flag 0 gives 4, 3, 0; an unknown id is ignored.
         */
        public void addCardData(FlashCard TmpFlashCard) {
            int id = TmpFlashCard.id;
            FlashCard flashCard = getCardById(mFlashCardList, id);
            boolean isExist = flashCard != null;
            if (isExist) {
                int flag = TmpFlashCard.latest_wrong_flag;
                int count = TmpFlashCard.show_count;
                int right_count = TmpFlashCard.right_count;
                if (TmpFlashCard.latest_wrong_flag == 0) {
                    right_count++;
                }
                flashCard.setData(count + 1, right_count, flag);
            }
        }

        /**
         * Removes every card with that id; a non-numeric string removes nothing.
         */
        public void removeCard(String idStr) {
            if (isNumber(idStr)) {
                int id = Integer.parseInt(idStr);
                Iterator<FlashCard> iterator = mFlashCardList.iterator();
                while (iterator.hasNext()) {
                    FlashCard flashCard = iterator.next();
                    if (flashCard.id == id) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * newPos counts positions after the removal, so moving 0 to 2 in [a, b, c] gives [b, c,
         * a].
         */
        public void moveCard(int previousPos, int newPos) {
            FlashCard flashCard = mFlashCardList.get(previousPos);
            mFlashCardList.remove(previousPos);
            mFlashCardList.add(newPos, flashCard);
        }

        /**
         * Falls back to 10 when the key is missing or not an integer.
         */
        public int getTestAmount() {
            String amount_str = keyMap.get(KEY_TEST_AMOUNT);
            int amount = 10;
            if (amount_str != null & isNumber(amount_str)) {
                amount = Integer.parseInt(amount_str);
            }
            return amount;
        }

        /**
         * Falls back to 0, the default type, when the key is missing or not an integer.
         */
        public int getType() {
            String type_str = keyMap.get(KEY_TYPE);
            int type = 0;
            if (type_str != null & isNumber(type_str)) {
                type = Integer.parseInt(type_str);
            }
            return type;
        }
        /**
         * langNum 0 to 3 selects que, que_sub, ans or ans_sub; a fixed language wins over the
         * estimated one, and a number outside that range gives "".
         */
        public String getLang(int langNum) {
            try {

                String [] keyArrayEstimated = {KEY_LANG_QUE_ESTIMATED, KEY_LANG_QUE_SUB_ESTIMATED, KEY_LANG_ANS_ESTIMATED, KEY_LANG_ANS_SUB_ESTIMATED};
                String [] keyArrayFixed = {KEY_LANG_QUE_FIXED, KEY_LANG_QUE_SUB_FIXED, KEY_LANG_ANS_FIXED, KEY_LANG_ANS_SUB_FIXED};
                String langEstimated = getKey(keyArrayEstimated[langNum]);
                String langFixed = getKey(keyArrayFixed[langNum]);
                if(!"".equals(langFixed)){
                    return langFixed;
                }
                return langEstimated;
            }catch (Exception e){
                return "";
            }
        }
        /**
         * Stores the fixed language in the header and on every card; unlike getLang, a langNum
         * outside 0 to 3 throws here.
         */
        public void setLangFixed(int langNum, String lang){
            String [] keyArrayFixed = {KEY_LANG_QUE_FIXED, KEY_LANG_QUE_SUB_FIXED, KEY_LANG_ANS_FIXED, KEY_LANG_ANS_SUB_FIXED};
            String key = keyArrayFixed[langNum];
            Log.d(TAG, "setLangFixed: "+key+"="+lang);
            setKey(key,lang);
            for(FlashCard flashCard:mFlashCardList){
                switch (langNum) {
                    case 0:
                        flashCard.langQueFixed = lang;
                        break;
                    case 1:
                        flashCard.langQuesubFixed = lang;
                        break;
                    case 2:
                        flashCard.langAnsFixed = lang;
                        break;
                    case 3:
                        flashCard.langAnssubFixed = lang;
                        break;
                }
            }
        }

        public int getCardAmount() {
            return mFlashCardList.size();
        }

        /**
         * Returns the list itself, so changes made by the caller change the set.
         */
        public ArrayList<FlashCard> getAllFlashCards() {
            return mFlashCardList;
        }

        /**
         * detailにハッシュタグがあるかどうか
         */
        public boolean hasHashtag(){
            // Matches "#" or a full-width "＃" followed by at least one character other than a
            // space, an ideographic space, an underscore or the listed punctuation, so "#verbs"
            // matches while "# verbs" and "#_x" do not.
            String detail = keyMap.get(KEY_DETAIL);
            // Define the regex pattern to match hashtags
            String regex = "[#＃][^ 　_,.、。，．・]+";

            // Compile the regex pattern
            Pattern pattern = Pattern.compile(regex);

            // Create a matcher object
            Matcher matcher = pattern.matcher(detail);

            // Find hashtags in the detail string
            Log.d(TAG, "hasHashtag: "+detail+" filename="+mFileName);
            // True as soon as one hashtag is found anywhere in the detail.
            return matcher.find();
        }

    }

    /**
     * One card: four text fields, study stats kept private and changed through setData and
     * setFlag, plus per-card copies of the header's languages, type and file name.
     */
    public class FlashCard implements Comparable<FlashCard> {
        public int id;
        public String que, que_sub, ans, ans_sub, positionMainActivity = "";
        public boolean isAnsShownMainActivity = false;
        public boolean isSelectedAtFlashCardSetDetailActivity = false;

        /**
         * Recomputed by getCardSet on every call and used only for its sorting.
         */
        public int priority_to_show = 0;
        public int type = TYPE_DEFAULT;
        public String title = "";
        public String langQueEstimated = "";
        public String langQuesubEstimated = "";
        public String langAnsEstimated = "";
        public String langAnssubEstimated = "";
        public String langQueFixed = "";
        public String langQuesubFixed = "";
        public String langAnsFixed = "";
        public String langAnssubFixed = "";
        public int speakingRate100Que = 100;
        public int speakingRate100Quesub = 100;
        public int speakingRate100Ans = 100;
        public int speakingRate100Anssub = 100;
        /**
         * Written to and read from columns 5 to 7 of a saved line; all zero for a new card.
         */
        private int show_count = 0;
        private int right_count = 0;
        private int latest_wrong_flag = 0;
        public String filename="";

        FlashCard(String que, String que_sub, String ans, String ans_sub) {
            this.que = que;
            this.que_sub = que_sub;
            this.ans = ans;
            this.ans_sub = ans_sub;
        }

        public void setData(int show_count, int right_count, int latest_wrong_flag) {
            this.show_count = show_count;
            this.right_count = right_count;
            this.latest_wrong_flag = latest_wrong_flag;
        }

        public void setQA(String que, String que_sub, String ans, String ans_sub) {
            this.que = que;
            this.que_sub = que_sub;
            this.ans = ans;
            this.ans_sub = ans_sub;
        }

        public void setFlag(int next_wrong_flag) {
            latest_wrong_flag = next_wrong_flag;
        }

        public int getFlag() {
            return latest_wrong_flag;
        }

        public int getCount() {
            return show_count;
        }

        public int getRightCount() {
            return right_count;
        }

        /**
         * An unanswered card counts as half right; 3 right out of 4 gives 0.75.
         */
        public float getRate() {
            if(show_count==0){
                return 0.5f;
            }
            return (float) right_count / show_count;
        }
        /**
         * True when the card has been answered and its last answer left the wrong flag at 0;
         * getCardSet drops such cards when narrowing down.
         */
        public boolean isNarrowedDown(){
            return getFlag()==0&getCount()>0;
        }
        /**
         * Text fields have tabs turned into spaces and line breaks into "<br>", so each card stays
         * on one line with four columns; saving adds id and stats for eight.
         */
        public String getString(boolean saving) {
            String base = getStringAsBRSeparated(que) + "\t" +
                    getStringAsBRSeparated(que_sub) + "\t" +
                    getStringAsBRSeparated(ans) + "\t" +
                    getStringAsBRSeparated(ans_sub);

            if(saving){
                base +="\t"+ id + "\t" +  show_count + "\t" + right_count + "\t" + latest_wrong_flag;
            }
            return base;
        }

        /**
         * Used by Collections.sort in getCardSet, which puts the highest priority first.
         */
        @Override
        public int compareTo(FlashCard other) {
            // descending order of priority_to_show
            return other.priority_to_show - this.priority_to_show;
        }
    }

    /**
     * Runs saveFile off the main thread; started only by saveFileAsync.
     */
    private class SaveFileAsyncTask extends AsyncTask<Boolean, String, String> {
        private final String TAG = "FlashCardManagerSave";

        @Override
        protected String doInBackground(Boolean... booleanArray) {
            Log.d(TAG, "doInBackground");
            // Checks the flag again because it may have been cleared after the task was queued.
            if (isNeedOverwrite) {
                saveFile(booleanArray[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute");
            // Runs on the main thread after the save, so a change made during the save is also
            // marked saved.
            isNeedOverwrite = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Starts an empty set with defaults under the given file name, taking the stored user id when
     * there is one. Writes go straight into keyMap, so isNeedOverwrite is not raised and nothing
     * is written to storage.
     */
    void createNewFlashCardSet(String fileName) {
        Log.d(TAG, "createFile: " + fileName);
        mFlashCardSet = new FlashCardSet();
        mFileName = fileName;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("pref",Context.MODE_PRIVATE);
        String userid = sharedPreferences.getString(RootActivity.KEY_USER_ID_PREF,"");
        /**
         * user idもuplaodableと同じように、空の場合はセットしない(最初からhashmapに0としてはいっているので)
         */
        if(!userid.isEmpty()) {
            mFlashCardSet.keyMap.put(KEY_USER_ID, userid);
        }
    }
    /**
     * Sets mDirName even when nothing is created; the header file is made only when mkdir
     * succeeds, so an existing directory keeps its own "abs".
     */
    public void createDir(String dirName) {
        mDirName = dirName;
        Log.d(TAG, "createDir: " + mDirName);
        // The new "abs" is saved with auto-upload on, so it starts out marked as uploadable.
        if (new File(mContext.getFilesDir(), mDirName).mkdir()) {
            createNewFlashCardSet("abs");
            mFlashCardSet.setKey(FlashCardManager.KEY_DIR_NAME, dirName);
            saveFile(true);
        }
    }


    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * Zeros count, right count and wrong flag on every card; ids and text stay.
     */
    public void initializeProgress() {
        Log.d(TAG, "initializeProgress");
        for (FlashCard flashCard : mFlashCardSet.mFlashCardList) {
            flashCard.setData(0,0,0);
        }
    }
    /**
     * Writes straight into keyMap, so unlike setKey it does not raise isNeedOverwrite.
     */
    public void setAbstract(String title, String detail) {
        mFlashCardSet.keyMap.put(KEY_TITLE, title);
        mFlashCardSet.keyMap.put(KEY_DETAIL, detail);
    }

    /**
     * Goes through setKey, so the current set gets dir_name and isNeedOverwrite is raised.
     */
    public void setDirName(String dirName) {
        mDirName = dirName;
        mFlashCardSet.setKey(KEY_DIR_NAME,dirName);
    }
    String getFileName() {
        return mFileName;
    }

    String getDirName() {
        return mDirName;
    }

    public FlashCardSet getFlashCardSet() {
        return mFlashCardSet;
    }


    /**
     * Copies the sample set for the app language, or the English one for any other language, into
     * a new top-level file, then rereads it, marks it downloaded, tags the language, sets the user
     * id, zeros progress and saves.
     */
    public void copyAssets() {
        String fileName = FlashCardListManager.createNewFileName(mContext, mContext.getFilesDir());
        String lang = InitApplication.getLang();
        Log.d(TAG, "copyAssets: lang="+lang);
        String asset = "en.txt";
        switch (lang) {
            case "ar":
                asset = "ar.txt";
                break;
            case "de":
                asset = "de.txt";
                break;
            case "es":
                asset = "es.txt";
                break;
            case "fr":
                asset = "fr.txt";
                break;
            case "it":
                asset = "it.txt";
                break;
            case "ja":
                asset = "ja.txt";
                break;
            case "ko":
                asset = "ko.txt";
                break;
            case "nl":
                asset = "nl.txt";
                break;
            case "ru":
                asset = "ru.txt";
                break;
            case "vi":
                asset = "vi.txt";
                break;
            case "zhs":
                asset = "zhs.txt";
                break;
            case "zht":
                asset = "zht.txt";
                break;
        }

        try {
            InputStream in = mContext.getResources().getAssets().open(asset);
            OutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();
            // Reading back gives a parsed set with ids assigned and language identification
            // started before the keys below are changed.
            readFileByString(fileName,"");
            getFlashCardSet().setKey(KEY_IS_UPLOADABLE, UPLOADBLE_DOWNLOAD);
            getFlashCardSet().setKey(KEY_LANG, lang);
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("pref",Context.MODE_PRIVATE);
            // Defaults to "0", so when no user id is stored the header still gets "0".
            String userid = sharedPreferences.getString(RootActivity.KEY_USER_ID_PREF,"0");
                /**
                 * user idもuplaodableと同じように、空の場合はセットしない(最初からhashmapに0としてはいっているので)
                 */
            if(!userid.isEmpty()) {
                mFlashCardSet.keyMap.put(KEY_USER_ID, userid);
            }
            initializeProgress();
            // Saves without auto-upload, so the download marking set above is kept.
            saveFile(false);

        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fileName, e);
        }
    }

    /**
     * Turns the saved "<br>" form back into line breaks for display and for language
     * identification.
     */
    @NonNull
    public static String getStringAsNSeparated(String s) {
        return s.replace("\t", " ").replace("<br>", "\n");
    }


    /**
     * Used when saving so that a card's text cannot add columns or lines.
     */
    @NonNull
    public static String getStringAsBRSeparated(String s) {
        return s.replace("\t", " ").replace("\n", "<br>");
    }

    @NonNull
    public static String getStringAsSpaceSeparated(String s) {
        return s.replace("\t", " ").replace("\n"," ");
    }

    /**
     * True for text Integer.parseInt accepts, such as "12" or "-3"; "1.5", "" and values beyond
     * the int range give false.
     */
    public static boolean isNumber(String stringNumber) {
        try {
            Integer.parseInt(stringNumber);
            return true;
        } catch (NumberFormatException e) {

        }
        return false;
    }

    /**
     * Builds a card with the given id and zeroed stats without adding it to any list.
     */
    public FlashCard createFlashCard(int id, String que, String quesub, String ans, String ansSub) {

        FlashCard flashCard = new FlashCard(que, quesub, ans, ansSub);
        flashCard.id = id;
        flashCard.setData(0,0,0);
        return flashCard;
    }

    /**
     * Linear scan returning the first card with the id, or null when none matches or the list is
     * empty.
     */
    public static FlashCardManager.FlashCard getCardById(ArrayList<FlashCardManager.FlashCard> flashCardList, int id) {

        if (flashCardList.size() > 0) {
            for (FlashCard flashCard : flashCardList) {
                if(flashCard.id==id){
                    return flashCard;
                }
            }
        }
        return null;
    }

    /**
     * 0 for an empty list, so setIds then numbers from 1.
     */
    public static int getMaxId(ArrayList<FlashCardManager.FlashCard> flashCardList) {
        int max_id = 0;
        for (FlashCard flashCard : flashCardList) {
            max_id = Math.max(max_id,flashCard.id);
        }
        return max_id;
    }
    /**
     * With an empty dirName searches the top of the files directory; otherwise finds the first
     * subdirectory with that name and searches only inside it. Returns null when nothing matches.
     */
    public File searchFileByString(String fileName, String dirName) {
        File downloadFolder = mContext.getFilesDir();
        File targetFile = null;
        if (dirName.isEmpty()) {
            File [] fileArray = downloadFolder.listFiles();
            for(File file:fileArray){
                if(file.getName().equals(fileName)){
                    targetFile = file;
                    break;
                }
            }
        } else {

            for(File file:downloadFolder.listFiles()){
                if(file.isDirectory() & file.getName().equals(dirName)){
                    for(File fileInFolder:file.listFiles()){
                        if(fileInFolder.getName().equals(fileName)){
                            targetFile = fileInFolder;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return targetFile;
    }
    /**
     * Sends text from up to LANG_IDENTIFY_SIZE cards, one card per line, to ML Kit for each of the
     * four fields; each result arrives later and is stored as that field's estimated language in
     * the header and on every card.
     */
    void identifyLang(){
        StringBuilder strQue = new StringBuilder();
        StringBuilder strQuesub = new StringBuilder();
        StringBuilder strAns = new StringBuilder();
        StringBuilder strAnssub = new StringBuilder();

        for(int i=0;i<Math.min(mFlashCardSet.mFlashCardList.size(),LANG_IDENTIFY_SIZE);i++){
            FlashCard flashCard = mFlashCardSet.mFlashCardList.get(i);
            // Question text is sampled only for the default type, so other types send empty text
            // for it.
            if(mFlashCardSet.getType()==TYPE_DEFAULT){
                strQue.append("\n").append(getStringAsNSeparated(flashCard.que));
            }
            strQuesub.append("\n").append(getStringAsNSeparated(flashCard.que_sub));
            strAns.append("\n").append(getStringAsNSeparated(flashCard.ans));
            strAnssub.append("\n").append(getStringAsNSeparated(flashCard.ans_sub));
        }

        // Each success goes through setKey, which raises isNeedOverwrite, so the next
        // saveFileAsync stores the estimate; failures are not handled and leave the stored value.
        mLanguageIdentifier.identifyLanguage(strQue.toString())
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable String langQue) {
                                Log.d(TAG, "onSuccess: langQue: "+langQue);
                                mFlashCardSet.setKey(KEY_LANG_QUE_ESTIMATED,langQue);
                                for(FlashCard flashCard:mFlashCardSet.mFlashCardList){
                                    flashCard.langQueEstimated = langQue;
                                }
                            }
                        });
        mLanguageIdentifier.identifyLanguage(strQuesub.toString())
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable String langQuesub) {
                                Log.d(TAG, "onSuccess: langQueSub: "+langQuesub);
                                mFlashCardSet.setKey(KEY_LANG_QUE_SUB_ESTIMATED,langQuesub);
                                for(FlashCard flashCard:mFlashCardSet.mFlashCardList){
                                    flashCard.langQuesubEstimated = langQuesub;
                                }
                            }
                        });
        mLanguageIdentifier.identifyLanguage(strAns.toString())
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable String langAns) {
                                Log.d(TAG, "onSuccess: langAns: "+langAns);
                                mFlashCardSet.setKey(KEY_LANG_ANS_ESTIMATED,langAns);
                                for(FlashCard flashCard:mFlashCardSet.mFlashCardList){
                                    flashCard.langAnsEstimated = langAns;
                                }
                            }
                        });
        mLanguageIdentifier.identifyLanguage(strAnssub.toString())
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable String langAnssub) {
                                Log.d(TAG, "onSuccess: langAnsSub: "+langAnssub);
                                mFlashCardSet.setKey(KEY_LANG_ANS_SUB_ESTIMATED,langAnssub);
                                for(FlashCard flashCard:mFlashCardSet.mFlashCardList){
                                    flashCard.langAnssubEstimated = langAnssub;
                                }
                            }
                        });
    }
}
