/*
 * Listener contract for a billing client, grouped by phase. Setup, query, purchase and consume
 * each report success with data, failure with a response code, or an error.
 */
package com.branolor;

import java.util.List;

public interface Callback {
    // 结算器监听器
    // connect
    void onBillingServiceDisconnected();

    void onSetupSuccess();

    void onSetupFail(int responseCode);

    void onSetupError();

    // query
    void onQuerySuccess(String itemType, List<String> list);

    void onQueryFail(int responseCode);

    void onQueryError();

    // purchase
    void onPurchaseSuccess(List<String> list);

    void onPurchaseFail(int responseCode);

    void onPurchaseError();

    // consume
    void onConsumeSuccess(String token);

    void onConsumeFail(int responseCode);

    void onConsumeError();

    // history
    void onQueryPurchaseHistoryAsyncInApp(int responseCode, List<String> list);

    void onQueryPurchaseHistoryAsyncSubs(int responseCode, List<String> list);
}
