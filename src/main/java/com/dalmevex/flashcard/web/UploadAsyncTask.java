/*
 * Uploads a card file, or a bundle built from several files, to the card server as a multipart
 * POST and reports the server's reply. doInBackground loads the file through FlashCardManager and
 * sends its name and bytes. On HTTP 200 it returns the reply text; otherwise it returns an empty
 * string. The listener from createUploadAsyncListener checks that this reply is numeric and uses
 * it as a set id in a search request through HttpPostAsync. It then opens DownloadPreviewActivity
 * for the first match, or shows a failure toast.
 */
package com.dalmevex.flashcard.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalmevex.flashcard.DownloadPreviewActivity;
import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.FlashCardManager;
import com.dalmevex.flashcard.R;
import com.dalmevex.flashcard.RootActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadAsyncTask extends AsyncTask<String,Void,String> {
    private static final String TAG = "UploadAsyncTask";
    private final String TMP_FILE_UPLOAD = "tmp_file_upload";
    private Context mContext;

    public UploadAsyncTask(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected String doInBackground(String... str) {
        String fn = str[0];
        // Arguments are the file name, an optional directory (empty by default), then optionally
        // class id and password. Those two are sent only when there are four or more arguments.
        String dir = (str.length > 1) ? str[1] : "";
        String param = "";
        String uploadUrl = System.getProperty("cardserver.url", "https://cardserver.example/") + "upload_v2.php";
        if(str.length > 3) {
            // Both values are URL-encoded with Uri.encode and travel as query parameters, not in
            // the multipart body.
            param = "?class_id=" + Uri.encode(str[2]) + "&pw=" + Uri.encode(str[3]);
        }
        String url = uploadUrl + param;
        Log.d(TAG, "doInBackground: url=" + uploadUrl + ", dirName=" + dir + ", fileName=" + fn);
        String response = "";
        FlashCardManager mng = new FlashCardManager(mContext);
        // The file is read into the manager first so that its card set can be marked and saved
        // after the upload.
        mng.readFileByString(fn, dir);
        File file = mng.searchFileByString(fn, dir);
        boolean is_temp_file = false;
        // The name "abs" uploads a bundle built from several files instead. That temporary file is
        // deleted after the upload, whether it succeeded or not.
        if(fn.equals("abs")) {
            file = mng.convertFiles2BundleFile();
            is_temp_file = true;
        }
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Connection", "Keep-Alive");
            // The boundary is the fixed string *****, so each part below opens with --***** and
            // the body closes with --*****--, as multipart/form-data requires.
            http.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            http.setRequestProperty("Accept-Charset", "UTF-8");
            http.setUseCaches(false);
            DataOutputStream dos = new DataOutputStream(http.getOutputStream());
            dos.writeBytes("--*****\r\n");
            // First part: a field named filename whose value is the bare file name.
            dos.writeBytes("Content-Disposition: form-data; name='filename';\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(fn);
            dos.writeBytes("\r\n");
            dos.writeBytes("--*****\r\n");
            // Second part: the file contents under the field upfile, labelled with the same name.
            dos.writeBytes("Content-Disposition: form-data; name='upfile';filename='"+fn+"'\r\n");
            dos.writeBytes("\r\n");
            // A null array from getByteCode makes the loop throw, which the catch below turns into
            // an empty result and which also skips the is_uploadable update.
            byte[] data = getByteCode(file);
            for(int i=0;i<data.length;i++){
                dos.writeByte(data[i]);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--*****--\r\n");
            http.connect();
            InputStream is = http.getInputStream(); // response from server.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder result = new StringBuilder();
            // Lines are concatenated without separators, so a multi-line reply comes back as a
            // single line.
            for( String line = br.readLine(); line != null; line = br.readLine()) {
                result.append(line);
            }
            is.close();
            br.close();
            // An error status of 400 or above already makes getInputStream throw into the catch;
            // this check keeps any other non-200 reply out of the result.
            int status = http.getResponseCode();
            Log.d(TAG, "status=" + status);
            if (status == HttpURLConnection.HTTP_OK) {
                response = result.toString();
                Log.d(TAG, "HTTP_OK objStr="+response);
            }
            // Reached only when no exception occurred; marks the loaded set as already uploaded
            // and writes it back through the manager.
            mng.getFlashCardSet().setKey("is_uploadable", FlashCardManager.UPLOADBLE_ALREADY_UPLOADED);
            mng.saveFile(false);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Only the bundle built for "abs" is deleted; a normal card file stays in place.
            if(is_temp_file && file != null) {
                file.delete();
            }
            if (http != null) {
                http.disconnect();
            }
        }
        Log.d(TAG,"result="+response);
        return response;
    }

    /**
     * Allocates an array sized from file.length() cast to int. Returns null if the file cannot be
     * read, so the upload fails instead of sending an empty file.
     */
    private static byte[] getByteCode(File file) {
        FileInputStream fis = null;
        byte[] code = null;
        try {
            int len = (int) file.length();
            code = new byte[len];
            fis = new FileInputStream(file);
            fis.read(code);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null file whose length() call throws, is reported as a null
            // array.
            code = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return code;
    }
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the UI thread with the reply text, or an empty string on failure.
        if(listener != null){
            listener.onSuccess(s);
        }
    }

    public interface Listener{
        void onSuccess(String result);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setListener(Activity activity, String user_id, String lang){
        // Class id and password are passed as empty strings, which the listener treats as absent.
        setListener(createUploadAsyncListener(activity,user_id,lang,"",""));
    }
    public void setListener(Activity activity, String user_id, String lang, String class_id, String pw){
        setListener(createUploadAsyncListener(activity,user_id,lang,class_id,pw));
    }

    /**
     * Builds the listener that runs after an upload. A reply that FlashCardManager.isNumber
     * accepts is taken as the new set id and searched for; any other reply shows the upload-failed
     * toast.
     */
    public static Listener createUploadAsyncListener(Activity activity, String user_id, String lang, String class_id, String pw){
        return new Listener() {
            @Override
            public void onSuccess(String set_id) {
                Log.d(TAG, "createUploadAsyncListener onSuccess: set_id=" + set_id);
                if (FlashCardManager.isNumber(set_id)) {
                    HttpPostAsync post_async = new HttpPostAsync();
                    String[] param = new String[]{
                            HttpPostAsync.URL_SEARCH,
                            "user_id=" + user_id + "&type=9&set_id=" + set_id + "&lang=" + lang};

                        // Class credentials are added only when both are non-empty and are
                        // URL-encoded, while user_id, set_id and lang go in as given.
                        if (!class_id.isEmpty() &!pw.isEmpty()) {
                            param[1] += "&class_id=" + Uri.encode(class_id) + "&pw=" + Uri.encode(pw);
                        }

                    post_async.setListener(new HttpPostAsync.Listener() {
                        @Override
                        public void onSuccess(String s) {
                            Log.d(TAG, "createSearchAsyncListener onSuccess: " + s);
                            FlashCardListManager mng = new FlashCardListManager(activity, false, false);
                            mng.loadListFromHttpResult(s);
                            FlashCardListManager.FlashCardAbstract flashCardAbstract;
                            // Only the first search result is used; with no results, nothing opens
                            // and no toast appears.
                            if (mng.mFlashCardAbstracts.size() > 0) {
                                Intent intent = new Intent(activity, DownloadPreviewActivity.class);
                                flashCardAbstract = mng.mFlashCardAbstracts.get(0);
                                String title = flashCardAbstract.getTitle();
                                String detail = flashCardAbstract.getDetail();
                                String[] search_data = flashCardAbstract.getSearchData();
                                // A non-numeric id is sent to the preview as 0.
                                intent.putExtra("search_set_id", FlashCardManager.isNumber(search_data[0]) ?
                                        Integer.parseInt(search_data[0]) : 0);
                                intent.putExtra("search_title", title);
                                intent.putExtra("search_detail", detail);
                                intent.putExtra("search_url", search_data[1]);
                                intent.putExtra("search_count_que", search_data[4]);
                                intent.putExtra("search_is_your_uploaded", flashCardAbstract.isYourUploaded());
                                intent.putExtra("search_is_bundled", flashCardAbstract.isBundleDir());
                                // The calling activity receives the result under REQUEST_CODE_ADD_CARDSET.
                                activity.startActivityForResult(intent, RootActivity.REQUEST_CODE_ADD_CARDSET);
                                // The success toast appears only once the preview activity has
                                // been started.
                                Toast.makeText(activity, activity.getText(R.string.result_upload_success), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Starts the search; its reply reaches the listener above on the UI thread.
                    post_async.execute(param);
                } else {
                    Toast.makeText(activity, activity.getText(R.string.result_upload_failed), Toast.LENGTH_LONG).show();
                }
            }
        };
    }
}
