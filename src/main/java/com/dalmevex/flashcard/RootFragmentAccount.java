/*
 * Builds the account tab's settings screen and keeps the Dalsarex connection switches in step with
 * the default SharedPreferences. onCreateView inflates the layout and wires the rate, premium and
 * theme rows. It also fills the theme label from the LIGHT_MODE and NIGHT_MODE flags and hides
 * rows the device cannot use. Turning the connect switch on starts Dalsarex authorization or opens
 * its store page, and a successful result in onActivityResult stores is_connected_dalsarex.
 * onResume re-reads that flag to set the connect switch and to enable the auto-post switch, so the
 * stored flags, not the fields, decide what the user sees on return.
 */
package com.dalmevex.flashcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.dalsarex.android.sdk.Dalsarex;

/**
 * Account tab: theme choice, store rating, premium upgrade and the Dalsarex link. The Dalsarex
 * state is kept in default SharedPreferences under "is_connected_dalsarex" and
 * "is_auto_post_dalsarex".
 */
public class RootFragmentAccount extends Fragment {
    final String TAG = "RootAccountFragment";
    /**
     * Kept so onResume can re-check the Dalsarex section's visibility after the view has been
     * built.
     */
    private View root;

    private Switch mSwitchNightMode;
    private RelativeLayout mRelativeLayoutNightMode;
    private Switch mSwitchConnectDalsarex;
    private Switch mSwitchAutoPostDalsarex;
    /**
     * Created in onCreateView, then used both to start authorization and, in onActivityResult, to
     * take the returned intent.
     */
    private Dalsarex instance;
    /**
     * These two fields mirror the stored preferences; both are re-read from SharedPreferences in
     * onCreateView, and the connection flag again in onResume.
     */
    private boolean is_auto_post_dalsarex = false;
    private boolean is_connected_dalsarex = false;
    public TextView mTextTheme;

    private RootViewModel accountRootViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        accountRootViewModel = new ViewModelProvider(this).get(RootViewModel.class);

        root = inflater.inflate(R.layout.fragment_root_account, container,false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.root_activity_title_account);
        
        root.findViewById(R.id.relative_layout_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: relative_layout_rate_us");
                Intent hp_intent = new Intent(Intent.ACTION_VIEW);
                hp_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dalmevex.flashcard"));
                // Setting the package makes the store app, rather than a browser, handle the link.
                hp_intent.setPackage("com.android.vending");
                startActivity(hp_intent);
            }
        });

        root.findViewById(R.id.relative_layout_premium_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity or its billing manager is null, the NullPointerException is
                // caught and only its stack trace is printed.
                try {
                    ((RootActivity) getActivity()).mBillingManager.purchasePremiumUpgrade();
                } catch ( java.lang.NullPointerException e ) { e.printStackTrace(); }
            }
        });

        // Starts false, so a null activity or billing manager leaves the already-owned marker
        // hidden.
        boolean isPremUp = false;
        try {
            isPremUp = ((RootActivity) getActivity()).mBillingManager.getPremiumUpgradePurchased();
        } catch ( java.lang.NullPointerException e ) { e.printStackTrace(); }
        root.findViewById(R.id.premium_upgrade_already_owned).setVisibility(isPremUp? View.VISIBLE : View.GONE);

        mRelativeLayoutNightMode = root.findViewById(R.id.relative_layout_dark_theme);

        mRelativeLayoutNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RootActivity.ThemeChoiceDialogFragment themeChoiceDialogFragment = new RootActivity.ThemeChoiceDialogFragment();
                themeChoiceDialogFragment.show(getChildFragmentManager(), themeChoiceDialogFragment.getTag());
            }
        });
        mTextTheme = root.findViewById(R.id.text_theme);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Maps the stored theme flags to an index into theme_list. LIGHT_MODE true gives 1
        // (light), otherwise NIGHT_MODE true gives 2 (dark), and neither gives 0 (default);
        // LIGHT_MODE wins if both are set.
        int pos = 0;
        if (pref.getBoolean("LIGHT_MODE", false)) {
            pos = 1;
        } else if (pref.getBoolean("NIGHT_MODE", false)) {
            pos = 2;
        }
        final int[] theme_list = {R.string.dialog_select_theme_default, R.string.dialog_select_theme_light, R.string.dialog_select_theme_dark};
        mTextTheme.setText(theme_list[pos]);

        is_connected_dalsarex = pref.getBoolean("is_connected_dalsarex", false);
        is_auto_post_dalsarex = pref.getBoolean("is_auto_post_dalsarex", false);
        // A new client is built each time the view is created, from the consumer_key and
        // consumer_secret string resources.
        instance = new Dalsarex(getActivity(), getString(R.string.consumer_key), getString(R.string.consumer_secret));
        mSwitchConnectDalsarex = root.findViewById(R.id.switch_connect_sns_dalsarex);
        mSwitchAutoPostDalsarex = root.findViewById(R.id.switch_auto_post_sns_dalsarex);

        // The Dalsarex section is shown only when the Dalsarex app has a launch intent, that is,
        // when it is installed.
        boolean installed_dalsarex = (getActivity().getPackageManager().getLaunchIntentForPackage("jp.dalsarex.android.app") != null);

        final View dalsarex_layout = root.findViewById(R.id.root_layout_dalsarex);
        dalsarex_layout.setVisibility(installed_dalsarex?View.VISIBLE:View.GONE);
        // Set before the listener is attached, so restoring the stored state here neither starts
        // authorization nor clears the flags.
        mSwitchConnectDalsarex.setChecked(is_connected_dalsarex);
        mSwitchConnectDalsarex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Checking the switch does not store is_connected_dalsarex; that flag is only
                // written true after a successful result in onActivityResult.
                if(b) {
                    try {

                        Log.d(TAG, "onCheckedChanged: " + b);
                        // Installation is checked again at tap time rather than taken from
                        // onCreateView; when the app has no launch intent, its store page opens
                        // instead.
                        boolean installed_dalsarex = (getActivity().getPackageManager().getLaunchIntentForPackage("jp.dalsarex.android.app") != null);
                        if (installed_dalsarex) {
                            instance.startAuth(getActivity(), RootActivity.REQUEST_CODE_DALSAREX_AUTH);
                        } else {
                            Intent hp_intent = new Intent(Intent.ACTION_VIEW);
                            hp_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.dalsarex.android.app"));
                            hp_intent.setPackage("com.android.vending");
                            startActivity(hp_intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        // No Activity found at this Schema
                        e.printStackTrace();
                        // Reached when either startAuth or the store intent finds no activity to
                        // handle it; the user gets a long toast instead.
                        Toast.makeText(getActivity(), "Need for Dalsarex 5.+", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Disconnecting clears both flags in one apply and disables the auto-post
                    // switch until a later onResume sees a connection.
                    is_connected_dalsarex = false;
                    is_auto_post_dalsarex = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("is_connected_dalsarex", is_connected_dalsarex);
                    editor.putBoolean("is_auto_post_dalsarex", is_auto_post_dalsarex);
                    editor.apply();

                    // setChecked(false) also fires the auto-post listener when that switch was on,
                    // which writes false a second time.
                    mSwitchAutoPostDalsarex.setChecked(false);
                    mSwitchAutoPostDalsarex.setEnabled(false);
                }
            }
        });

        mSwitchAutoPostDalsarex.setChecked(is_auto_post_dalsarex);
        // Each toggle is written straight to storage; whether the switch can be toggled is set in
        // onResume and when disconnecting.
        mSwitchAutoPostDalsarex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                is_auto_post_dalsarex = b;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("is_auto_post_dalsarex", is_auto_post_dalsarex);
                editor.apply();
            }
        });

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS counts as unavailable, and the rate and premium rows are
        // hidden together with their dividers.
        boolean isGoogleServiceNotAvailable = !(googleApiAvailability.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
        if(isGoogleServiceNotAvailable) {
            root.findViewById(R.id.relative_layout_rate_us).setVisibility(View.GONE);
            root.findViewById(R.id.div_rate_us).setVisibility(View.GONE);
            root.findViewById(R.id.relative_layout_premium_upgrade).setVisibility(View.GONE);
            root.findViewById(R.id.div_upgrade).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        is_connected_dalsarex = pref.getBoolean("is_connected_dalsarex", false);
        // setChecked fires the connect listener when the state changes. A connection stored by
        // onActivityResult checks the switch here, and a stored false unchecks it, clearing both
        // flags through the listener.
        mSwitchConnectDalsarex.setChecked(is_connected_dalsarex);
        mSwitchAutoPostDalsarex.setEnabled(is_connected_dalsarex);

        boolean installed_dalsarex = (getActivity().getPackageManager().getLaunchIntentForPackage("jp.dalsarex.android.app") != null);
        // Visibility is evaluated again so that installing or removing the app while away from
        // this tab takes effect on return.
        if(root != null) {
            root.findViewById(R.id.root_layout_dalsarex).setVisibility(installed_dalsarex?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: resultCode=" + resultCode);

        // A cancelled or failed authorization leaves the stored flag false. The next onResume then
        // unchecks the connect switch, and its listener clears both flags.
        if(requestCode == RootActivity.REQUEST_CODE_DALSAREX_AUTH && resultCode == Activity.RESULT_OK){
            instance.setAuthResult(data);
            Toast.makeText(getActivity(), "Success" ,Toast.LENGTH_LONG).show();

            is_connected_dalsarex = true;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("is_connected_dalsarex", is_connected_dalsarex);
            editor.apply();
        }
    }
}
