/*
 * Builds the account tab. Its rate row opens the store listing on tap and DebugActivity on long
 * press, its theme switch restarts the host activity, and it has two SNS switches. onCreateView
 * reads the stored flags and wires the listeners, onResume rereads the connected flag, and
 * onActivityResult stores true after a successful auth. Turning connect on only starts auth, so
 * the stored flag changes later, while turning it off clears both flags at once.
 */
package com.dalmevex.flashcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import jp.dalsarex.android.sdk.Dalsarex;

/**
 * Account tab. It holds the rate-us row, a night mode switch shown only below API 29, and the
 * Dalsarex connect and auto-post switches. Those switches are stored in the default
 * SharedPreferences.
 */
public class RootAccountFragment extends Fragment {

    final String TAG = "RootAccountFragment";

    private RootViewModel accountRootViewModel;

    private RelativeLayout mRelativeLayoutRateUs;
    private RelativeLayout mRelativeLayoutNightMode;
    private Switch mSwitchNightMode;
    /**
     * In-memory copies of the two stored flags, written back to SharedPreferences whenever a
     * listener changes them.
     */
    private boolean is_auto_post_dalsarex = false;
    private boolean is_connected_dalsarex = false;
    private Switch mSwitchConnectDalsarex;
    private Switch mSwitchAutoPostDalsarex;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        Log.d(TAG, "onCreateView");

        accountRootViewModel =
                ViewModelProviders.of(this).get(RootViewModel.class);

        final View root = inflater.inflate(R.layout.fragment_root_account, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.root_activity_title_account);

        mRelativeLayoutRateUs = root.findViewById(R.id.relative_layout_rate_us);
        // A tap sends a view intent pinned by setPackage to the store app's package.
        mRelativeLayoutRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open google play intent
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dalmevex.flashcard"));
                i.setPackage("com.android.vending");
                startActivity(i);
            }
        });
        // Returning true consumes the long press, so the tap action does not also run.
        mRelativeLayoutRateUs.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent i = new Intent(RootAccountFragment.this.getActivity(), DebugActivity.class);
                startActivity(i);
                return true;
            }
        });
        mRelativeLayoutRateUs.setLongClickable( true );

        mRelativeLayoutNightMode = root.findViewById(R.id.relative_layout_dark_theme);
        mSwitchNightMode = root.findViewById(R.id.switch_dark_theme);

        // Check Android Version, hide this dark mode button if version is greater than 28
        // because Setting show it better.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Checked only when the stored mode equals MODE_NIGHT_YES, and set before the listener
            // is attached, so restoring the state does not restart the activity.
            mSwitchNightMode.setChecked(InitApplication.getInstance().getThemeMode() == AppCompatDelegate.MODE_NIGHT_YES);
            mSwitchNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Stores 2 when checked and 0 otherwise, then restarts the host activity with
                    // its own intent so that the new theme is applied.
                    InitApplication.getInstance().setTheme(isChecked ? 2 : 0);

                    // Trick for recreate Activity
                    Intent refresh = RootAccountFragment.this.getActivity().getIntent();
                    // overridePendingTransition(0,0) runs before finish and again before
                    // startActivity, along with FLAG_ACTIVITY_NO_ANIMATION, so the restart shows
                    // no transition.
                    RootAccountFragment.this.getActivity().overridePendingTransition(0,0);
                    refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    RootAccountFragment.this.getActivity().finish();
                    RootAccountFragment.this.getActivity().overridePendingTransition(0,0);
                    RootAccountFragment.this.getActivity().startActivity(refresh);
                }
            });
        }
        else{
            // Disable it because Android Q and over has its own night mode button on Setting
            Log.d(TAG, "onCreate: Here comes Android Q or over");
            // On API 29 and above the whole row is hidden, and the switch is never given a
            // listener.
            mRelativeLayoutNightMode.setVisibility(View.GONE);
        }



        // Need for preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        // Dalsarex SNS function
        is_connected_dalsarex = sharedPreferences.getBoolean("is_connected_dalsarex", false);
        is_auto_post_dalsarex = sharedPreferences.getBoolean("is_auto_post_dalsarex", false);
        // The SDK singleton gets the app's consumer key and secret each time the view is created,
        // before any startAuth call from the switch can run.
        Dalsarex.getInstance().setup( getString(R.string.consumer_key), getString(R.string.consumer_secret) );
        mSwitchConnectDalsarex = root.findViewById(R.id.switch_connect_sns_dalsarex);
        mSwitchAutoPostDalsarex = root.findViewById(R.id.switch_auto_post_sns_dalsarex);
        // Set before the listener is attached, so restoring the stored state neither starts auth
        // nor clears the preferences.
        mSwitchConnectDalsarex.setChecked( is_connected_dalsarex );
        mSwitchConnectDalsarex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking writes no preference here; the connected flag becomes true only in
                // onActivityResult after auth succeeds.
                if(b)
                {
                    try{
                        PackageManager pm = RootAccountFragment.this.getActivity().getPackageManager();
                        // A launch intent exists only when the Dalsarex app is installed. Without
                        // it, the user is sent to its Play Store page.
                        Intent launchIntent = pm.getLaunchIntentForPackage("jp.dalsarex.android.app");
                        if( launchIntent !=null ){
                            // The request code passed here is the one onActivityResult below
                            // checks for.
                            Dalsarex.getInstance().startAuth( RootAccountFragment.this.getActivity(), RootActivity.REQUEST_CODE_DALSAREX_AUTH);
                        }
                        else{
                            // open google play intent
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.dalsarex.android.app"));
                            i.setPackage("com.android.vending");
                            startActivity(i);
                        }

                    }catch (ActivityNotFoundException e){
                        e.printStackTrace();
                        // If startAuth or the store intent finds no activity, a toast reports it;
                        // the switch stays checked until onResume rereads the stored flag.
                        Toast.makeText(RootAccountFragment.this.getActivity(), "Need for Dalsarex 5.+", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Disconnecting clears both flags in memory and in preferences, then unchecks
                    // and disables auto-post, since auto-post depends on a connection.
                    is_connected_dalsarex = false;
                    is_auto_post_dalsarex = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RootAccountFragment.this.getActivity()).edit();
                    editor.putBoolean("is_connected_dalsarex", is_connected_dalsarex);
                    editor.putBoolean("is_auto_post_dalsarex", is_auto_post_dalsarex);
                    editor.apply();
                    // setChecked(false) also runs the auto-post listener, which writes false to
                    // the same key again.
                    mSwitchAutoPostDalsarex.setChecked( false );
                    // is_connected_dalsarex was just set to false, so this line always disables
                    // the switch.
                    mSwitchAutoPostDalsarex.setEnabled(is_connected_dalsarex);
                }
            }
        });
        // Auto-post is checked from preferences here, but it is enabled or disabled only in
        // onResume and in the disconnect branch.
        mSwitchAutoPostDalsarex.setChecked( is_auto_post_dalsarex );
        mSwitchAutoPostDalsarex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is stored at once through apply, which writes in the background.
                is_auto_post_dalsarex = b;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RootAccountFragment.this.getActivity()).edit();
                editor.putBoolean("is_auto_post_dalsarex", is_auto_post_dalsarex);
                editor.apply();
            }
        });


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // Rereads the connected flag, which onActivityResult may have changed. If the switch was
        // checked but the flag is false, for example after auth was cancelled, setChecked(false)
        // runs the connect listener's disconnect branch and clears both flags.
        is_connected_dalsarex = PreferenceManager.getDefaultSharedPreferences(this.getActivity() ).getBoolean("is_connected_dalsarex", false);
        mSwitchConnectDalsarex.setChecked( is_connected_dalsarex );
        mSwitchAutoPostDalsarex.setEnabled(is_connected_dalsarex);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ){
        super.onActivityResult(requestCode, resultCode, data );
        Log.d( TAG, "onActivityResult: resultCode="+resultCode );

        // Only an OK result for the auth request code counts; any other code or a cancelled result
        // leaves the preferences as they are.
        if( requestCode==RootActivity.REQUEST_CODE_DALSAREX_AUTH && resultCode==Activity.RESULT_OK ){
            // The returned intent goes to the SDK before the connected flag is stored.
            Dalsarex.getInstance().setAuthResult( RootAccountFragment.this.getActivity(), data );

            // Success
            Toast.makeText(RootAccountFragment.this.getActivity(), "Success", Toast.LENGTH_LONG).show();
            is_connected_dalsarex = true;

            // Only the connected flag is written; the switches are updated from it in onResume,
            // which follows this callback.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
            editor.putBoolean("is_connected_dalsarex", is_connected_dalsarex);
            editor.apply();
        }
    }
}
