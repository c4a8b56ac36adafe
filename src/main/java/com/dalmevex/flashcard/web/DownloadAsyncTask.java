/*
 * Downloads one card set from the card server on a background thread and stores it as a card set.
 * doInBackground fetches the path given as the first argument and copies the body into a new
 * private app file. It then hands that file, with the set id from the second argument, to
 * FlashCardManager for conversion. onPostExecute passes the true or false outcome to the optional
 * listener on the UI thread.
 */
package com.dalmevex.flashcard.web;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmevex.flashcard.FlashCardListManager;
import com.dalmevex.flashcard.FlashCardManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAsyncTask extends AsyncTask<String,Void,Boolean> {
    private final String TAG = "DownloadAsyncTask";
    private Context mContext;
    /**
     * Set once by the constructor and passed unchanged to the conversion step.
     */
    private boolean isBundled = false;

    public DownloadAsyncTask(Context context, boolean isBundled) {
        super();
        mContext = context;
        this.isBundled = isBundled;
    }

    protected Boolean doInBackground(String... str) {
        // The cardserver.url system property overrides the server root, and str[0] is appended
        // directly, so the root needs its trailing slash.
        String BASE_URL = System.getProperty("cardserver.url", "https://cardserver.example/");
        String full_url = BASE_URL + str[0];
        String set_id = str[1];
        HttpURLConnection http = null;
        try {
            URL url = new URL(full_url);
            http = (HttpURLConnection) url.openConnection();
            http.connect();
            int status = http.getResponseCode();
            // Any other status, such as a redirect or 404, skips the copy and falls through to
            // return false.
            if (status == HttpURLConnection.HTTP_OK) { // http ok
                InputStream ins = http.getInputStream();
                DataInputStream dis = new DataInputStream(ins);
                String fn = FlashCardListManager.createNewFileName(mContext, mContext.getFilesDir());
                FileOutputStream fos = mContext.openFileOutput(fn, Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);
                byte[] buf = new byte[4096];
                int len = 0;
                // read returns -1 at end of stream, and only the len bytes actually read are
                // written, so a final chunk of 1000 out of 4096 bytes is not padded.
                while ((len = dis.read(buf)) != -1) {
                    dos.write(buf, 0, len);
                }
                dis.close();
                dos.close();
                fos.close();
                ins.close();
                FlashCardManager mng = new FlashCardManager(mContext);
                // Conversion runs only after every stream is closed, so the whole file is on disk
                // when it is found again by name.
                mng.convertDownloadedFile2FlashCardset(mng.searchFileByString(fn, ""), set_id, isBundled);
                Log.d(TAG, "doInBackground SUCCESS: file=" + fn + ", set_id=" + set_id);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        // Reached on a non-200 status or on an IOException from building the URL, connecting or
        // copying.
        return false;
    }

    public interface Listener{
        void onSuccess(Boolean b);
    }

    private DownloadAsyncTask.Listener listener;

    public void setListener(DownloadAsyncTask.Listener listener) {
        this.listener = listener;
    }
    @Override
    protected void onPostExecute(Boolean o) {
        super.onPostExecute(o);
        // The listener is optional; without one the result is dropped.
        if(listener != null){
            listener.onSuccess(o);
        }
    }
}
