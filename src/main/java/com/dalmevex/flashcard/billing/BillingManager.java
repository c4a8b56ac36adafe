/*
 * Sells and tracks a single one-time premium upgrade through Google Play Billing. The constructor
 * opens the billing connection, and once setup succeeds, onBillingSetupFinished restores ownership
 * from purchase history and loads the product details that purchasePremiumUpgrade needs to launch
 * the purchase screen. Purchase results come back through onPurchasesUpdated, which acknowledges
 * new purchases. The outcome is stored as a boolean in the default shared preferences, where the
 * static getter can read it without an instance. purchasePremiumUpgrade only works after the
 * details query has succeeded; before that it shows a try-later toast.
 */
package com.dalmevex.flashcard.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalmevex.flashcard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for purchase updates, connection state and acknowledgements, so every
 * billing callback lands in this one object.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener,
        AcknowledgePurchaseResponseListener {

    private final String TAG = "BillingManager";
    public final static String BILLING_NEVER_OFFER = "billing_never_offer";
    private Activity mActivity;

    // Billing variables
    private BillingClient mBillingClient;
    private static final String BILLING_PREMIUM_UPGRADE_SKU = "premium_upgrade";
    /**
     * Preference key for the stored ownership flag; only setPremiumUpgradePurchased writes it and
     * the getters read it.
     */
    private static final String IS_PURCHASED_PREMIUM_UPGRADE = "is_purchased_premium_upgrade";
    /**
     * Stays null until the details query returns this product; purchasePremiumUpgrade will not
     * launch while it is null.
     */
    private BillingFlowParams mFlowParamsPremiumUpgrade;
    /**
     * Stays empty until the details query succeeds, so getPriceUpgrade returns an empty string
     * before then or if the query fails.
     */
    private String mPriceUpgrade = "";

    public BillingManager(Activity activity){
        mActivity = activity;
        // Billing connection
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases().setListener(this).build();
        // Connecting is asynchronous; no query or purchase can run until onBillingSetupFinished
        // reports OK.
        mBillingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: debugMessage=" + billingResult.getDebugMessage());
        // On any other setup result nothing further is queried, so the price stays empty and the
        // flow params stay null.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // if success
            Log.d(TAG, "onBillingSetupFinished: BillingClient.BillingResponseCode.OK");
            // History is queried with the in-app product type, the same type the details query
            // below uses.
            mBillingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                    // get purchase history
                    Log.d(TAG, "onPurchaseHistoryResponse: getDebugMessage=" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                        for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                            // A record naming the upgrade sets the flag to true; the history never
                            // sets it to false, so an earlier stored value is kept when no record
                            // matches.
                            if (purchase.getSkus().contains(BILLING_PREMIUM_UPGRADE_SKU)) {
                                Log.d(TAG, "onPurchaseHistoryResponse: BILLING_PREMIUM_UPGRADE_SKU");
                                setPremiumUpgradePurchased(true);
                            }
                        }
                    }
                }
            });

            // retrieve price for premium upgrade
            List<String> skuList = new ArrayList<>();
            skuList.add(BILLING_PREMIUM_UPGRADE_SKU);
            SkuDetailsParams.Builder parameters = SkuDetailsParams.newBuilder();
            parameters.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            SkuDetailsParams params = parameters.build();
            // Both queries are started without waiting for each other, so their callbacks may
            // arrive in either order.
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    Log.d(TAG, "onSkuDetailsResponse: getDebugMessage=" + billingResult.getDebugMessage());
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
                        for (SkuDetails skuDetails : skuDetailsList){
                            String sku = skuDetails.getSku();
                            if(BILLING_PREMIUM_UPGRADE_SKU.equals(sku)){
                                // The flow params wrap the returned details object, which
                                // launching the billing flow requires.
                                mFlowParamsPremiumUpgrade = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails).build();
                                mPriceUpgrade = skuDetails.getPrice();
                                Log.d(TAG, "onSkuDetailsResponse: BILLING_PREMIUM_UPGRADE_SKU: price=" + mPriceUpgrade);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here; a later purchasePremiumUpgrade call reaches the toast branch
        // only when isReady reports false.
        Log.d(TAG, "onBillingServiceDisconnected: ");
    }

    public void purchasePremiumUpgrade(){
        // Both checks are needed: a ready client without loaded details cannot start a purchase,
        // and loaded details are of no use without a ready client.
        if (mBillingClient.isReady() && mFlowParamsPremiumUpgrade != null) {
            Log.d(TAG, "billingPremiumUpgrade: client is ready");
            mBillingClient.launchBillingFlow(mActivity, mFlowParamsPremiumUpgrade);
        }else{
            Log.d(TAG, "billingPremiumUpgrade: client is NOT ready");
            // The toast is all the user sees here; the result of a launched flow arrives later in
            // onPurchasesUpdated.
            Toast.makeText(mActivity, R.string.error_try_later, Toast.LENGTH_LONG).show();
        }
    }

    public String getPriceUpgrade(){
        return mPriceUpgrade;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated: handle");
                // Pending purchases are skipped and the flag is left as it is; only completed
                // purchases are handled.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "onPurchasesUpdated: purchase state=" + purchase.getPurchaseState());
                    continue;
                }
                // An already acknowledged purchase is owned, so the flag is set at once and no
                // second acknowledgement is sent.
                if (purchase.isAcknowledged()) {
                    setPremiumUpgradePurchased(true);
                    continue;
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Acknowledgement is asynchronous; the flag is set only when
                // onAcknowledgePurchaseResponse gets OK, so a failed acknowledgement leaves it
                // unchanged.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // The item has already been purchased.
            Log.d(TAG, "onPurchasesUpdated() response: Already owned");
            Toast.makeText(mActivity, R.string.already_owned_premium_upgrade, Toast.LENGTH_LONG).show();
            // Owning the item already counts as purchased, so the flag is stored as true even
            // though no purchase list came with this result.
            setPremiumUpgradePurchased(true);
        }else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            // Handle an error caused by a user canceling the purchase flow.
            Log.d(TAG, "onPurchasesUpdated() response: User cancelled" + responseCode);
            // Cancelling stores false and replaces whatever value was stored before.
            setPremiumUpgradePurchased(false);
        }else{
            Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        }
    }

    private void setPremiumUpgradePurchased(boolean isPurchased){
        Log.d(TAG, "setPremiumUpgradePurchased: " + isPurchased);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_PURCHASED_PREMIUM_UPGRADE, isPurchased);
        // apply writes to disk in the background, but later reads of the same preferences see the
        // new value at once.
        editor.apply();
    }

    /**
     * Static so other code can check ownership with any context; returns false when the flag was
     * never written.
     */
    public static boolean getPremiumUpgradePurchased(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(IS_PURCHASED_PREMIUM_UPGRADE, false);
    }
    public boolean getPremiumUpgradePurchased(){
        return getPremiumUpgradePurchased(mActivity);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) setPremiumUpgradePurchased(true);
    }

}
