// Stand-in for the Dalsarex sign-in / posting SDK: the service is not here, so nothing
// connects. startAuth opens nothing and no auth result ever arrives; the app stays "not connected".
package jp.dalsarex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Dalsarex {
    private static final String TAG = "Dalsarex";
    private static Dalsarex sInstance;

    private String mConsumerKey;
    private String mConsumerSecret;

    public Dalsarex(Context context, String consumerKey, String consumerSecret) {
        setup(consumerKey, consumerSecret);
    }

    public static synchronized Dalsarex getInstance() {
        if (sInstance == null) {
            sInstance = new Dalsarex(null, null, null);
        }
        return sInstance;
    }

    public void setup(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    // The real SDK opens the service's app for a result. Here there is no service: nothing is
    // opened and onActivityResult is never called for requestCode.
    public void startAuth(Activity activity, int requestCode) {
        Log.d(TAG, "startAuth: service not available, not connected (requestCode=" + requestCode + ")");
    }

    // Only reached after a successful startAuth, which never happens here. Nothing is stored.
    public void setAuthResult(Intent data) {
        Log.d(TAG, "setAuthResult: ignored, service not available");
    }

    public void setAuthResult(Context context, Intent data) {
        setAuthResult(data);
    }
}
