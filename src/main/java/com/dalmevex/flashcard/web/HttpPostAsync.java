/*
 * Sends one form-encoded POST to the card server off the UI thread and hands the response text to
 * an optional listener. doInBackground takes a script name (one of the URL_ constants) and an
 * already-encoded body, writes the body as UTF-8 and, on HTTP 200, joins the response lines with
 * newlines. A non-200 status or a connection failure yields the empty string. If writing the body
 * failed, the result starts with POST_ERROR instead.
 */
package com.dalmevex.flashcard.web;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostAsync extends AsyncTask<String,Void,String> {
    private final String TAG = "HttpPostAsync";
    public static final String URL_SEARCH = "search.php";
    public static final String URL_POST_DATA = "postdata.php";
    public static final String URL_DELETE = "delete.php";

    protected String doInBackground(String... param) {
        String target, data, ret;
        String BASE_URL = System.getProperty("cardserver.url", "https://cardserver.example/");
        target = BASE_URL + param[0];
        data = param[1];
        // stays empty unless sending the POST data fails
        ret = "";
        Log.d(TAG, "" + target);
        URL url = null;
        HttpURLConnection con = null;
        OutputStream os = null;
        try {
            url = new URL(target);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply counts as a non-200 status and yields no
            // body.
            con.setInstanceFollowRedirects(false);
            con.setDoOutput(true);
            // Read timeout is 10 s and connect timeout 20 s; a timeout surfaces as an IOException
            // caught by the outer handler.
            con.setReadTimeout(10000);
            con.setConnectTimeout(20000);
            con.connect();

            try {// send POST data
                os = con.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.flush();
                Log.d(TAG, "flush");
            } catch (IOException e) { // getOutputStream error
                ret = "POST_ERROR";
                e.printStackTrace();
                Log.d(TAG, "" + ret);
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) { // OK
                Log.d(TAG, "HTTP_OK");
                InputStream is = null;
                try {
                    is = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Lines are joined with a newline, so "a" and "b" give "a\nb". Because the
                        // test is on emptiness, leading blank lines are dropped ("" then "x" gives
                        // "x"), and after POST_ERROR the body follows it on a new line.
                        if ("".equals(ret)) {
                            ret = line;
                        } else {
                            ret += "\n" + line;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } else { // not OK
                Log.d(TAG, "status=" + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        Log.d(TAG, "result=" + ret);
        return ret;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the UI thread; without a listener the result is discarded.
        if(listener != null){
            listener.onSuccess(s);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onSuccess(String result);
    }

    private Listener listener;
}
