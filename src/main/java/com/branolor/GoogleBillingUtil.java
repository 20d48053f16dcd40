package com.branolor;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps the Play Billing client: one client, one connection, and the SKU lists of the game.
 * Every result goes to the listener given in addOnGoogleBillingListener.
 */
public class GoogleBillingUtil {

    /**
     * Passed to every listener method as isLogEnable, and gates log().
     */
    private static final String TAG = "GoogleBillingUtil";
    private static final boolean isLogEnable = true;

    /**
     * Static, so every caller shares the lists. Both start empty, so lookups give -1 or null
     * before setSkus rather than throwing.
     */
    private static String[] inAppSKUS = new String[]{};
    private static String[] subsSKUS = new String[]{};
    /**
     * Read only in MyPurchasesUpdatedListener; off means purchases stay owned until consumeAsync
     * is called.
     */
    private static boolean isAutoConsumeAsync = false;

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static final GoogleBillingUtil mGoogleBillingUtil = new GoogleBillingUtil();
    /**
     * Static and made once in build; it keeps the PurchasesUpdatedListener it was built with for
     * its whole life.
     */
    private static BillingClient mBillingClient;
    /**
     * The default receiver ignores everything, so results that arrive before
     * addOnGoogleBillingListener are dropped.
     */
    private OnGoogleBillingListener mListener = new OnGoogleBillingListener();

    public enum GoogleBillingListenerTag {
        /**
         * Names the operation in onFail and onError; COMSUME is the spelling that callers compare
         * against.
         */
        SETUP, QUERY, PURCHASE, COMSUME
    }

    private GoogleBillingUtil() {
    }

    public static GoogleBillingUtil getInstance() {
        return mGoogleBillingUtil;
    }

    /**
     * The activity is ignored. A new listener replaces the old one, so only one receiver gets
     * results at a time.
     */
    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Makes the client once, then connects it unless it is connected already.
     */
    public GoogleBillingUtil build(Activity activity) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity).setListener(new MyPurchasesUpdatedListener()).build();
        }
        // Connects only when not ready, so calling build again after a disconnect reconnects the
        // same client.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        log("connected");
                        mListener.onSetupSuccess(isLogEnable);
                    } else {
                        fail(GoogleBillingListenerTag.SETUP, responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    log("disconnected");
                    // After this, isReady is false, and every query, purchase and consume reports
                    // an error until build connects again.
                    mListener.onBillingServiceDisconnected();
                }
            });
        }
        return this;
    }

    public static boolean isReady() {
        // The null check covers calls made before build.
        return mBillingClient != null && mBillingClient.isReady();
    }

    public static void setSkus(String[] inAppSKUS, String[] subsSKUS) {
        setInAppSKUS(inAppSKUS);
        setSubsSKUS(subsSKUS);
    }

    public static void setInAppSKUS(String[] inAppSKUS) {
        // A null list leaves the current one in place; PluginTest's setInAppSKUS(null) keeps
        // ["gem", "coin"].
        if (inAppSKUS != null) {
            GoogleBillingUtil.inAppSKUS = inAppSKUS;
        }
    }

    public static void setSubsSKUS(String[] subsSKUS) {
        if (subsSKUS != null) {
            GoogleBillingUtil.subsSKUS = subsSKUS;
        }
    }

    public static void setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        GoogleBillingUtil.isAutoConsumeAsync = isAutoConsumeAsync;
    }

    public int getInAppPositionBySku(String sku) {
        // Uses equals, so the match is case-sensitive; an absent sku gives -1.
        return Arrays.asList(inAppSKUS).indexOf(sku);
    }

    public int getSubsPositionBySku(String sku) {
        return Arrays.asList(subsSKUS).indexOf(sku);
    }

    public String getInAppSkuByPosition(int position) {
        // Out-of-range positions give null instead of throwing; with two SKUs, position 2 or -1
        // gives null.
        return position >= 0 && position < inAppSKUS.length ? inAppSKUS[position] : null;
    }

    public String getSubsSkuByPosition(int position) {
        return position >= 0 && position < subsSKUS.length ? subsSKUS[position] : null;
    }

    public String getSkuType(String sku) {
        // The in-app list is checked first, so a sku in both lists reports INAPP; a sku in neither
        // gives null.
        if (getInAppPositionBySku(sku) != -1) {
            return BillingClient.SkuType.INAPP;
        } else if (getSubsPositionBySku(sku) != -1) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    public void queryInventoryInApp(Activity activity) {
        queryInventory(BillingClient.SkuType.INAPP, inAppSKUS);
    }

    public void queryInventorySubs(Activity activity) {
        queryInventory(BillingClient.SkuType.SUBS, subsSKUS);
    }

    private void queryInventory(final String skuType, String[] skus) {
        if (!isReady()) {
            error(GoogleBillingListenerTag.QUERY);
            return;
        }
        // Asks only for the listed SKUs of this type, so other store products never appear in the
        // result.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> {
            if (responseCode == BillingClient.BillingResponse.OK) {
                mListener.onQuerySuccess(skuType, skuDetailsList, isLogEnable);
            } else {
                fail(GoogleBillingListenerTag.QUERY, responseCode);
            }
        });
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.INAPP);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.SUBS);
    }

    /** The result comes to MyPurchasesUpdatedListener. */
    private void purchase(Activity activity, String sku, String skuType) {
        if (!isReady()) {
            error(GoogleBillingListenerTag.PURCHASE);
            return;
        }
        // Success or failure is not returned here; the client reports it later to
        // MyPurchasesUpdatedListener.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        mBillingClient.launchBillingFlow(activity, params);
    }

    public void consumeAsync(Activity activity, String purchaseToken) {
        if (!isReady()) {
            error(GoogleBillingListenerTag.COMSUME);
            return;
        }
        mBillingClient.consumeAsync(purchaseToken, (responseCode, token) -> {
            if (responseCode == BillingClient.BillingResponse.OK) {
                mListener.onConsumeSuccess(token, isLogEnable);
            } else {
                fail(GoogleBillingListenerTag.COMSUME, responseCode);
            }
        });
    }

    public void consumeAsyncInApp(Activity activity, String[] purchaseTokens) {
        // One request per token with no deduplication, so a repeated token gives one success and
        // then onFail, as PluginTest expects.
        for (String purchaseToken : purchaseTokens) {
            consumeAsync(activity, purchaseToken);
        }
    }

    public List<Purchase> queryPurchasesInApp(Activity activity) {
        return queryPurchases(BillingClient.SkuType.INAPP);
    }

    public List<Purchase> queryPurchasesSubs(Activity activity) {
        return queryPurchases(BillingClient.SkuType.SUBS);
    }

    /** Null when not connected or when the query fails. */
    private List<Purchase> queryPurchases(String skuType) {
        if (!isReady()) {
            return null;
        }
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
        // Null marks "not connected or failed", which is kept apart from an empty list meaning
        // nothing is owned.
        return result.getResponseCode() == BillingClient.BillingResponse.OK ? result.getPurchasesList() : null;
    }

    public int getPurchasesSizeSubs(Activity activity) {
        List<Purchase> purchases = queryPurchasesSubs(activity);
        // -1 means the query gave null; 0 means connected with no subscriptions.
        return purchases == null ? -1 : purchases.size();
    }

    public void queryPurchaseHistoryAsyncInApp(PurchaseHistoryResponseListener listener) {
        queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
    }

    public void queryPurchaseHistoryAsyncSubs(PurchaseHistoryResponseListener listener) {
        queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
    }

    private void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            // When not connected, the caller's own listener is answered at once with
            // SERVICE_DISCONNECTED and a null list, and onError is not called.
            listener.onPurchaseHistoryResponse(BillingClient.BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Used when the store answered with a non-OK code; error() below is used only when no
     * connection exists.
     */
    private void fail(GoogleBillingListenerTag tag, int responseCode) {
        log(tag + " failed: " + responseCode);
        mListener.onFail(tag, responseCode, isLogEnable);
    }

    private void error(GoogleBillingListenerTag tag) {
        log(tag + " error: not connected");
        mListener.onError(tag, isLogEnable);
    }

    private static void log(String msg) {
        if (isLogEnable) {
            Log.d(TAG, msg);
        }
    }

    private class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            // An OK code with a null list falls to the else branch and is reported as onFail with
            // code OK.
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                mListener.onPurchaseSuccess(purchases, isLogEnable);
                // Runs after onPurchaseSuccess, so the receiver sees the purchase before any
                // consume result.
                if (isAutoConsumeAsync) {
                    for (Purchase purchase : purchases) {
                        // Only SKUs in the in-app list are consumed. Subscriptions and unlisted
                        // SKUs stay owned, and the null activity is never used by consumeAsync.
                        if (BillingClient.SkuType.INAPP.equals(getSkuType(purchase.getSku()))) {
                            consumeAsync(null, purchase.getPurchaseToken());
                        }
                    }
                }
            } else {
                fail(GoogleBillingListenerTag.PURCHASE, responseCode);
            }
        }
    }
}
