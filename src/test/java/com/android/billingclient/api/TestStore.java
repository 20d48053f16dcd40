package com.android.billingclient.api;

import java.util.List;

/** Test-only control of the stand-in store: what the stand-in itself never does. */
public final class TestStore {

    private TestStore() {
    }

    public static void reset() {
        StoreConsole.products.clear();
        StoreConsole.owned.clear();
        StoreConsole.history.clear();
        StoreConsole.client = null;
    }

    /** The user pays for the product in a purchase flow; the store answers the connected client. */
    public static Purchase pay(String sku) throws Exception {
        String token = "token-" + sku;
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.zenbevio.camera\",\"productId\":\""
                + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"autoRenewing\":false}", "signature-" + sku);
        StoreConsole.owned.add(purchase);
        StoreConsole.history.add(purchase);
        StoreConsole.client.listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(purchase));
        return purchase;
    }

    public static void loseConnection() {
        StoreConsole.client.connected = false;
        StoreConsole.client.stateListener.onBillingServiceDisconnected();
    }
}
