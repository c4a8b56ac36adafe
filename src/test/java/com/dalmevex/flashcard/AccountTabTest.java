package com.dalmevex.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalmevex.flashcard.billing.BillingManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
    private static final String PLAY_SERVICES = "com.google.android.gms";
    private static final String SIGN_IN_APP = "jp.dalsarex.android.app";

    // The host's part: an installed app with a launcher activity.
    private static void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    // Activities of earlier tests in this sandbox stay registered with AppCompatDelegate, and a
    // theme change would recreate them too.
    @Before
    public void forgetActivitiesOfEarlierTests() {
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    private static ActivityController<RootActivity> start() {
        return Robolectric.buildActivity(RootActivity.class).setup();
    }

    private static void selectTab(RootActivity activity, int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String themeText(RootActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_theme)).getText().toString();
    }

    @Test
    public void themeChoiceIsSavedAppliedAndKeptAtTheNextStart() {
        ActivityController<RootActivity> controller = start();
        selectTab(controller.get(), R.id.nav_account);
        assertEquals("System default", themeText(controller.get()));

        // Light, default, then Dark: after each recreate the Account tab is still shown under its selected item.
        String[] labels = {"System default", "Light", "Dark"};
        for (int choice : new int[]{1, 0, 2}) {
            click(controller.get(), R.id.relative_layout_dark_theme);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(choice);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RootActivity shown = controller.get();
            assertEquals(R.id.nav_account, ((BottomNavigationView) shown.findViewById(R.id.nav_view)).getSelectedItemId());
            assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof RootFragmentAccount);
            assertEquals(labels[choice], themeText(shown));
        }

        RootActivity recreated = controller.get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        controller.pause().stop().destroy();

        // Next start of the app: a fresh InitApplication reads the saved choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        InitApplication restarted = new InitApplication();
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        RootActivity next = start().get();
        selectTab(next, R.id.nav_account);
        assertEquals("Dark", themeText(next));
    }

    @Test
    public void themeModesMapAndReplaceEachOther() {
        InitApplication app = InitApplication.getInstance();
        int[] expected = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        String[] labels = {"Dark", "Light", "System default"};
        for (int i = 0; i < 3; i++) {
            int choice = 2 - i;
            app.setTheme(choice);
            assertEquals(expected[i], app.getThemeMode());
            assertEquals(expected[i], AppCompatDelegate.getDefaultNightMode());
            assertEquals(choice == 2, prefs().getBoolean(InitApplication.NIGHT_MODE, false));
            assertEquals(choice == 1, prefs().getBoolean(InitApplication.LIGHT_MODE, false));
            // The dialog opens on the saved choice, and the tab shows its name.
            RootActivity activity = start().get();
            selectTab(activity, R.id.nav_account);
            assertEquals(labels[i], themeText(activity));
            click(activity, R.id.relative_layout_dark_theme);
            assertEquals(choice, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void premiumUpgradeWithoutBillingShowsTryLaterAndStaysUnpaid() {
        install(PLAY_SERVICES);
        RootActivity activity = start().get();
        selectTab(activity, R.id.nav_account);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_layout_premium_upgrade).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.premium_upgrade_already_owned).getVisibility());

        click(activity, R.id.relative_layout_premium_upgrade);
        assertEquals(activity.getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.mBillingManager.getPremiumUpgradePurchased());
    }

    private static Purchase purchase(int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"premium_upgrade\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"token\"}", "");
    }

    private static void purchasesUpdated(RootActivity activity, int code, Purchase purchase) {
        activity.mBillingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(),
                purchase == null ? null : Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void premiumStateFollowsOnlyCompletedPurchases() throws Exception {
        install(PLAY_SERVICES);
        RootActivity activity = start().get();
        // A pending purchase, or one the unavailable billing service cannot acknowledge, is not paid.
        purchasesUpdated(activity, BillingClient.BillingResponseCode.OK, purchase(4, true));
        purchasesUpdated(activity, BillingClient.BillingResponseCode.OK, purchase(0, false));
        purchasesUpdated(activity, BillingClient.BillingResponseCode.ERROR, null);
        assertFalse(BillingManager.getPremiumUpgradePurchased(activity));

        purchasesUpdated(activity, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals(activity.getString(R.string.already_owned_premium_upgrade), ShadowToast.getTextOfLatestToast());
        assertTrue(BillingManager.getPremiumUpgradePurchased(activity));
        selectTab(activity, R.id.nav_account);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_upgrade_already_owned).getVisibility());

        purchasesUpdated(activity, BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertFalse(BillingManager.getPremiumUpgradePurchased(activity));
        purchasesUpdated(activity, BillingClient.BillingResponseCode.OK, purchase(0, true));
        assertTrue(BillingManager.getPremiumUpgradePurchased(activity));
    }

    @Test
    public void rateUsOpensTheStorePageFromAccountTabAndHomeMenu() {
        install(PLAY_SERVICES);
        RootActivity activity = start().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_rate_us, 0);
        selectTab(activity, R.id.nav_account);
        click(activity, R.id.relative_layout_rate_us);
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.dalmevex.flashcard", intent.getDataString());
            assertEquals("com.android.vending", intent.getPackage());
        }
    }

    @Test
    public void withoutPlayServicesOrTheSignInAppTheirRowsAreHidden() {
        RootActivity activity = start().get();
        selectTab(activity, R.id.nav_account);
        for (int id : new int[]{R.id.relative_layout_rate_us, R.id.relative_layout_premium_upgrade, R.id.root_layout_dalsarex}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private static void returnFromSignIn(ActivityController<RootActivity> controller, int resultCode) {
        controller.pause();
        controller.get().onActivityResult(RootActivity.REQUEST_CODE_DALSAREX_AUTH, resultCode, new Intent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInServiceConnectsAndTheAutoPostSwitchIsSaved() {
        install(SIGN_IN_APP);
        ActivityController<RootActivity> controller = start();
        RootActivity activity = controller.get();
        selectTab(activity, R.id.nav_account);
        Switch connect = activity.findViewById(R.id.switch_connect_sns_dalsarex);
        Switch autoPost = activity.findViewById(R.id.switch_auto_post_sns_dalsarex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_layout_dalsarex).getVisibility());
        assertFalse(autoPost.isEnabled());

        // A cancelled sign-in leaves it unconnected.
        click(activity, R.id.switch_connect_sns_dalsarex);
        returnFromSignIn(controller, Activity.RESULT_CANCELED);
        assertFalse(connect.isChecked());
        assertFalse(autoPost.isEnabled());

        click(activity, R.id.switch_connect_sns_dalsarex);
        returnFromSignIn(controller, Activity.RESULT_OK);
        assertTrue(connect.isChecked());
        assertTrue(autoPost.isEnabled());
        click(activity, R.id.switch_auto_post_sns_dalsarex);
        assertTrue(prefs().getBoolean(RootActivity.IS_AUTO_POST_DALSAREX, false));

        click(activity, R.id.switch_connect_sns_dalsarex);
        assertFalse(autoPost.isChecked());
        assertFalse(autoPost.isEnabled());
        assertFalse(prefs().getBoolean(RootActivity.IS_CONNECTED_DALSAREX, true));
        assertFalse(prefs().getBoolean(RootActivity.IS_AUTO_POST_DALSAREX, true));
    }
}
