/*
 * Builds the list of study-set summaries that screens display, either from a directory in the
 * app's storage or from the text of a search response. loadListFromStorage reads the header line
 * of each plain file and of the abs file inside each bundle directory, filters by archive state
 * and sorts. loadListFromHttpResult fills the same list from parsed remote records instead. Both
 * loaders clear and refill mFlashCardAbstracts in place, so an adapter holding that list sees
 * every reload. The static name helpers only compute unused timestamp names and create nothing on
 * disk.
 */
package com.dalmevex.flashcard;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class FlashCardListManager {
    private static final String TAG = "FlashCardListManager";

    static final String FILE_NAME_TMP = "tmp";
    static final String FILE_NAME_TMP_INTEGRATED_BUNDLE = "tmp_integrated_bundle";

    /**
     * A directory is read as a bundle only if its name contains this text; createNewDirName uses
     * it as the prefix of new bundle names.
     */
    static final String FILE_NAME_DIR = "bundle_dir_";
    /**
     * Name of the header file inside each bundle directory; a file with this name at the scanned
     * level is skipped.
     */
    public static final String FILE_NAME_DIR_ABS = "abs";

    /**
     * show_archived picks which archive state is listed; show_both also admits plain files of the
     * other state but never applies to bundle directories.
     */
    private boolean show_archived = false;
    private boolean show_both = false;

    private Context mContext;
    /**
     * Handed out directly, so callers such as list adapters keep a reference to this same object
     * across reloads.
     */
    public ArrayList<FlashCardAbstract> mFlashCardAbstracts;

    /**
     * Counter limit for the name helpers: suffixes 00000 to 00099 are tried within one second.
     */
    private static final int FILE_NO_SIZE = 100;

    public FlashCardListManager(Context context, boolean show_archived, boolean show_both) {
        mContext = context;
        this.show_archived = show_archived;
        this.show_both = show_both;
        mFlashCardAbstracts = new ArrayList<>();
    }

    /**
     * Bundle directories must match show_archived exactly, while plain files also pass when
     * show_both is set. Clearing first means nothing from an earlier directory or search remains.
     */
    public void loadListFromStorage(File dirList) {
        mFlashCardAbstracts.clear();
        for(File file : dirList.listFiles()) {
            if(file.isDirectory()) {
                Log.d(TAG, "loadListFromStorage: dir=" + file.getName());
                if(file.getName().contains(FILE_NAME_DIR)) {
                    FlashCardAbstract fca = getAbstractFromDir(file);
                    if(fca != null && show_archived == fca.isArchived()) {
                        mFlashCardAbstracts.add(fca);
                    }
                }
            } else {
                Log.d(TAG, "loadListFromStorage: file=" + file.getName());
                if(!FILE_NAME_DIR_ABS.equals(file.getName())) {
                    FlashCardAbstract fca = getAbstractFromFile(file);
                    if(fca != null && (show_both || show_archived == fca.isArchived())) {
                        mFlashCardAbstracts.add(fca);
                    }
                }
            }
        }
        Collections.sort(mFlashCardAbstracts);
    }

    /**
     * Only the abs file is read. The summary is marked as a bundle, named abs and given the
     * directory name, which compareTo and getAbstractFromFileName rely on. Returns null if no
     * readable abs header is found.
     */
    private FlashCardAbstract getAbstractFromDir(File dir) {
        // Directories have FlashCardAbstract, named abs
        for(File f : dir.listFiles()) {
            if(FILE_NAME_DIR_ABS.equals(f.getName())) {
                FlashCardAbstract fca = getAbstractFromFile(f);
                if(fca != null) {
                    fca.setIsBundleDir(true);
                    fca.setFileName(FILE_NAME_DIR_ABS);
                    fca.setDirName(dir.getName());
                    return fca;
                }
            }
        }
        return null;
    }

    /**
     * Only the first line is read: tab-separated pieces, each split at its first '=', so
     * "title=a=b" gives key title and value "a=b". Pieces without '=' are dropped and a repeated
     * key keeps its last value. Returns null for the tmp file, an empty file, a header without
     * title or detail, or a read failure.
     */
    public FlashCardAbstract getAbstractFromFile(File file) {
        // takes first line of a text file as a header of the file
        String line = "";
        try {
            String fileName = file.getName();
            if(FILE_NAME_TMP.equals(fileName)) return null; // ignore temporary file

            FlashCardAbstract fca = new FlashCardAbstract(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file.getAbsolutePath())));
            line = br.readLine();
            br.close();

            if(line == null) {
                return null;
            }
            String[] elements = line.split("\t", 0);
            HashMap<String, String> hashMap = new HashMap<>();
            for(String e : elements) {
                if(e.contains("=")) {
                    String[] keyValue = e.split("=", 2);
                    String key = keyValue[0];
                    String value = "";

                    try {
                        value = keyValue[1]; // only key exists; value=""
                    } catch (Exception ex) {
                        // ignored
                    }

                    hashMap.put(key, value);
                }
            }

            // Either key alone is enough; the absent one is replaced by a resource string below.
            if(!hashMap.containsKey("title") & !hashMap.containsKey("detail")) {
                return null;
            }
            String title = hashMap.containsKey("title") ? hashMap.get("title") : mContext.getString(R.string.no_title);
            String detail = hashMap.containsKey("detail") ? hashMap.get("detail") : mContext.getString(R.string.no_detail);
            // A missing type falls back to TYPE_NOT_DETERMINED; a value isNumber rejects becomes 0
            // on the next line.
            String type_str = hashMap.containsKey("type") ? hashMap.get("type") : String.valueOf(FlashCardManager.TYPE_NOT_DETERMINED);
            fca.setAbstract(title, detail);
            fca.setType(FlashCardManager.isNumber(type_str) ? Integer.parseInt(type_str) : 0);

            if(hashMap.containsKey("is_archived")) {
                fca.setIsArchived(hashMap.get("is_archived"));
            }

            return fca;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records are separated by "=---===---=" and fields by tabs; a record is kept only with at
     * least ten fields and a numeric first field, so fragments such as an empty tail are dropped.
     * Field order is set id, title, detail, url, install count, example question, example answer,
     * question count, uploaded-by-you flag, type, and further fields are ignored. The set id also
     * serves as the summary's file name.
     */
    public void loadListFromHttpResult(String result) {
        mFlashCardAbstracts.clear();
        String[] sets = result.split("=---===---=", 0);
        for(String s : sets) {
            String[] elements = s.split("\t", 0);
            if(elements.length <= 9 | !FlashCardManager.isNumber(elements[0])) {
                continue;
            }
            String set_id = elements[0];
            String title = elements[1];
            String detail = elements[2];
            String url = elements[3];
            String install_count = elements[4];
            String example_que = elements[5];
            String example_ans = elements[6];
            String que_count = elements[7];
            String is_your_uploaded = elements[8];
            String typeStr = elements[9];
            Log.d(TAG, "loadListFromHttpResult: set_id=" + set_id + ", title=" + title + ", detail=" + detail + ", is_your_upload=" + is_your_uploaded);
            FlashCardAbstract fca = new FlashCardAbstract(set_id);
            fca.setAbstract(title, detail);
            fca.setSearchData(set_id, url, example_que, example_ans, que_count, install_count, is_your_uploaded, typeStr);
            mFlashCardAbstracts.add(fca);
        }
    }

    public void logTitles() {
        for(FlashCardAbstract fca : mFlashCardAbstracts) {
            Log.d(TAG, "logTitles: " + fca.getTitle());
        }
    }

    /**
     * Returns the first match or null. Every bundle carries the file name abs, so looking up abs
     * gives the first bundle in sort order; a bundle's directory name finds that bundle.
     */
    public FlashCardAbstract getAbstractFromFileName(String fileName) {
        FlashCardAbstract fca = null;

        for(int i=0; i < mFlashCardAbstracts.size(); i++) {
            if(mFlashCardAbstracts.get(i).getFileName().equals(fileName) || fileName.equals(mFlashCardAbstracts.get(i).getDirName())) {
                fca = mFlashCardAbstracts.get(i);
                break;
            }
        }
        return fca;
    }

    /**
     * Each candidate is compared with every name from dir.list() and the first one not present is
     * returned.
     */
    public static String createNewFileName(Context context, File dir) {
        String newFileName = "";
        boolean exist_files = true;
        int count = 0;
        String[] fileList = dir.list();

        // TODO: You should check not only ".txt" also if the directory with the same name exists.

        Calendar cl = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String date = sdf.format(cl.getTime());

        while(exist_files) { // maximum file number is FILE_NO_SIZE for the same timestamp.
            // 14 timestamp digits plus a five-digit counter, so counter 0 gives 19 digits ending
            // in 00000 followed by ".txt", the same shape as FlashCardAbstract's default file
            // name.
            newFileName = date + String.format(Locale.ENGLISH, "%05d", count) + ".txt";
            boolean f = false;
            for(String s : fileList) {
                f |= s.equals(newFileName);
            }
            exist_files = f;
            count ++;

            // After FILE_NO_SIZE candidates the loop ends and the last tried name, counter 00099,
            // is returned.
            if(count >= FILE_NO_SIZE) {
                break;
            }
        }
        return newFileName;
    }

    /**
     * Same scheme as createNewFileName but with the bundle_dir_ prefix and no extension, checked
     * against context.fileList(), the names in the app's private files directory; the result is a
     * name loadListFromStorage treats as a bundle.
     */
    public static String createNewDirName(Context context) {
        // Just create the name. Never create a file or a directory
        String newDirName = "";
        boolean exist_files = true;
        int count = 0;
        String[] fileList = context.fileList();

        Calendar cl = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String date = sdf.format(cl.getTime());

        while(exist_files) { // maximum file number is FILE_NO_SIZE for the same timestamp.
            newDirName = FILE_NAME_DIR + date + String.format(Locale.ENGLISH, "%05d", count);
            boolean f = false;
            for(String s : fileList) {
                f |= s.equals(newDirName);
            }
            exist_files = f;
            count ++;

            if(count >= FILE_NO_SIZE) {
                break;
            }
        }
        return newDirName;
    }

    /**
     * One list entry: header fields for local sets, plus search fields that only setSearchData
     * fills for remote results.
     */
    public static class FlashCardAbstract implements Comparable<FlashCardAbstract> {
        private String title = "";
        private String detail = "";
        /**
         * Nineteen zeros, matching the length of generated names; the constructor replaces it.
         */
        private String fileName = "0000000000000000000.txt";
        private String dirName = "";
        /**
         * Raw header text; isArchived() compares it with FlashCardManager.ARCHIVED.
         */
        private String isArchived = "0";
        private int type = 0;
        // Search URL related
        private String set_id = "";
        private String url = "";
        private String example_que = "";
        private String example_ans = "";
        private String que_count = "";
        private String install_count = "";
        /**
         * "1" means the set was uploaded by this user, as isYourUploaded checks.
         */
        private String is_your_uploaded = "0";
        private boolean isBundleDir = false;

        public FlashCardAbstract(String fileName) {
            this.fileName = fileName;
        }

        void setAbstract(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        void setType(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }

        void setIsArchived(String isArchived) {
            this.isArchived = isArchived;
        }

        public String getDetail() {
            return detail;
        }

        public String getTitle() {
            return title;
        }

        public String getFileName() {
            return fileName;
        }

        public String getDirName() {
            return dirName;
        }

        public void setDirName(String dirName) {
            this.dirName = dirName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public boolean isArchived() {
            return isArchived.equals(FlashCardManager.ARCHIVED);
        }

        public boolean isYourUploaded() { return "1".equals(is_your_uploaded); }

        public void setIsBundleDir(boolean bundleDir) {
            this.isBundleDir = bundleDir;
        }

        public boolean isBundleDir() {
            return isBundleDir;
        }

        /**
         * Order is set_id, url, example_que, example_ans, que_count, install_count; the uploaded
         * flag and type are left out.
         */
        public String[] getSearchData() {
            return new String[]{set_id, url, example_que, example_ans, que_count, install_count};
        }

        /**
         * type_str feeds two fields: a non-numeric value gives type 0 and isBundleDir false.
         */
        void setSearchData(String set_id, String url, String example_que, String example_ans, String que_count, String install_count, String is_your_uploaded, String type_str) {
            this.set_id = set_id;
            this.url = url;
            this.example_que = example_que;
            this.example_ans = example_ans;
            this.que_count = que_count;
            this.install_count = install_count;
            this.is_your_uploaded = is_your_uploaded;
            this.type = FlashCardManager.isNumber(type_str) ? Integer.parseInt(type_str) : 0;
            // type 9 marks a bundle directory
            this.isBundleDir = type_str.equals(String.valueOf(FlashCardManager.TYPE_BUNDLED));
        }

        /**
         * Bundle entries carry the file name abs, so their directory name is compared instead.
         * Returning other versus this gives descending order: "bundle_dir_…" sorts ahead of
         * "2….txt" because 'b' is greater than '2', and a later timestamp comes before an earlier
         * one.
         */
        @Override
        public int compareTo(FlashCardAbstract other) {
            String otherName = other.getFileName();
            if(otherName.equals(FILE_NAME_DIR_ABS)) {
                otherName = other.getDirName();
            }
            String thisName = getFileName();
            if(thisName.equals(FILE_NAME_DIR_ABS)) {
                thisName = getDirName();
            }
            return otherName.compareTo(thisName);
        }
    }
}
