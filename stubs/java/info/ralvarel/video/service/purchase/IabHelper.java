/*
 * Stand-in for the Google Play in-app billing client, which is not rebuilt here. It answers
 * unpaid: setup succeeds, the inventory holds nothing, and every purchase flow finishes with a
 * failure result (billing unavailable). Only the members the app calls (AudioActivity,
 * PurchActivity) are present, and every answer is delivered synchronously, before the call returns.
 *
 * Tests only: IabHelper.setTestPurchaseResult(true) makes the following purchase flows finish with
 * success and a new Purchase, until a call with false. Nothing in the app, its start or its
 * settings calls it.
 */
package info.ralvarel.video.service.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Billing helper: setup, inventory query, purchase flow and consumption.
 */
public class IabHelper {

    private static volatile boolean sTestPurchaseSucceeds = false;

    /**
     * For tests only: true makes purchase flows succeed, false (the default) makes them fail.
     */
    public static void setTestPurchaseResult(boolean succeeds) {
        sTestPurchaseSucceeds = succeeds;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is not used: there is no billing service to check signatures from.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Nothing is logged.
     */
    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    /**
     * Starts no activity: the listener gets a failure, or, after a test's
     * setTestPurchaseResult(true), a success with a new Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (sTestPurchaseSucceeds) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase());
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable"), null);
        }
    }

    /**
     * No purchase activity is ever started, so no result is ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Nothing runs in the background, so there is nothing to end.
     */
    public void flagEndAsync() {
    }

    /**
     * In this stub the purchase is not checked and consumption succeeds even before startSetup,
     * while the billing sample's helper throws IllegalStateException when setup has not finished.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume"));
    }
}
