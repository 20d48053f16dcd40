/*
 * Base class with an empty method for each GoogleBillingUtil outcome, so a receiver overrides only
 * the ones it needs. isLogEnable repeats GoogleBillingUtil's logging switch.
 */
package com.branolor;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives GoogleBillingUtil's results. Each method does nothing unless overridden.
 */
public class OnGoogleBillingListener {

    public void onQuerySuccess(String skuType, List<SkuDetails> list, boolean isLogEnable) {
    }

    public void onPurchaseSuccess(List<Purchase> list, boolean isLogEnable) {
    }

    public void onSetupSuccess(boolean isLogEnable) {
    }

    public void onBillingServiceDisconnected() {
    }

    public void onConsumeSuccess(String purchaseToken, boolean isLogEnable) {
    }

    /**
     * responseCode is the store's answer; onError below has none, because GoogleBillingUtil raises
     * it only when not connected.
     */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isLogEnable) {
    }

    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isLogEnable) {
    }
}
