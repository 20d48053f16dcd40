// Part of the stand-in for the Play Billing library: the store's product list, filled as a store's
// console would, and what the user owns and has bought. Nothing here can make a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class StoreConsole {
    static final List<SkuDetails> products = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> history = new ArrayList<>();
    /** The client that connected last; the store answers it. */
    static BillingClient client;

    private StoreConsole() {
    }

    public static void addProduct(String sku, String type, String title, String description,
                                  long priceAmountMicros, String priceCurrencyCode) throws JSONException {
        JSONObject json = new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("title", title)
                .put("description", description)
                .put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, priceCurrencyCode))
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", priceCurrencyCode)
                .put("skuDetailsToken", UUID.randomUUID().toString());
        products.add(new SkuDetails(json.toString()));
    }

    /** The purchases among the given ones whose product is of that type. */
    static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (SkuDetails product : products) {
                if (product.getSku().equals(purchase.getSku()) && product.getType().equals(skuType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }
}
