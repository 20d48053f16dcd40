// Stand-in for the Play Billing library's client, which needs Google Play: it plays the store from
// StoreConsole. It connects at once, answers every purchase flow unpaid and owns what the store owns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    final PurchasesUpdatedListener listener;
    BillingClientStateListener stateListener;
    boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        connected = true;
        StoreConsole.client = this;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return connected;
    }

    /**
     * The answer comes with OK before this method returns, even if startConnection was never
     * called. The library answers asynchronously and gives SERVICE_DISCONNECTED while not
     * connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails product : StoreConsole.products) {
            if (product.getType().equals(params.type) && params.skus.contains(product.getSku())) {
                details.add(product);
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    /** The user always leaves the flow without paying. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    /**
     * The response comes before this method returns, unlike the library's asynchronous callback.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
        for (Purchase purchase : StoreConsole.owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                StoreConsole.owned.remove(purchase);
                responseListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, StoreConsole.ofType(StoreConsole.owned, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(BillingResponse.OK, StoreConsole.ofType(StoreConsole.history, skuType));
    }
}
