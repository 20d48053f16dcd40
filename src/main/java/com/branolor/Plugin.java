/*
 * Bridges a Unity game to Google Play Billing by forwarding each public call to the shared
 * GoogleBillingUtil, passing along the Unity activity that getActivity finds through reflection.
 * Object arrays from the caller are copied into String arrays first. Results come back in two
 * ways. Synchronous queries return lists of JSON strings. Billing events go to the inner listener,
 * which flattens SkuDetails and Purchase objects into JSON strings and hands them to the one
 * static Callback. setCallback should run before initSDK, because initSDK registers that listener
 * and every listener method dereferences mCallback.
 */
package com.branolor;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Plugin {

    protected static final String TAG = "UnityIAB";
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    private Activity _activity;

    /**
     * Created lazily by getInstance; the constructor is private, so this holds the only Plugin.
     */
    private static Plugin instance;
    /**
     * First set in getInstance, then replaced in initSDK with the result of build, so calls made
     * before initSDK go to the object that GoogleBillingUtil.getInstance() returned.
     */
    private static GoogleBillingUtil googleBillingUtil;
    /**
     * Static and read only when an event or history response arrives, so it must already hold a
     * non-null Callback by then.
     */
    private static Callback mCallback;

    public static Plugin getInstance() {
        // Also seeds googleBillingUtil, so forwarding methods have a target even before initSDK
        // runs.
        if (instance == null) {
            instance = new Plugin();
            googleBillingUtil = GoogleBillingUtil.getInstance();
        }
        return instance;
    }

    private Plugin() {
    }

    // Resolves the current Unity activity through reflection, once.
    private Activity getActivity() {
        // Only a non-null activity is cached. If the Unity class or field cannot be found or read,
        // the exception is swallowed, null is returned, and the lookup is retried on the next
        // call.
        if (_activity == null) {
            try {
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = playerClass.getDeclaredField("currentActivity");
                // currentActivity is a static field, so the object passed to get is ignored.
                _activity = (Activity) activityField.get(playerClass);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            }
        }
        return _activity;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void initSDK() {
        // getActivity is evaluated twice here. After one successful lookup both arguments are the
        // same cached activity; if the first lookup fails, the second one tries again.
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener(getActivity(), new OnMyGoogleBillingListener()).build(getActivity());
    }

    public void setSkus(@Nullable Object[] inapp, @Nullable Object[] subs) {
        // Arrays.asList(...).toArray(new String[n]) copies each element into a String array, for
        // example Object[]{"a","b"} becomes String[]{"a","b"}. A non-String element raises
        // ArrayStoreException. A null array is forwarded as null, not as an empty array.
        String[] inAppSkus = inapp != null ? Arrays.asList(inapp).toArray(new String[inapp.length]) : null;
        String[] subsSkus = subs != null ? Arrays.asList(subs).toArray(new String[subs.length]) : null;
        // Called statically, so it does not depend on googleBillingUtil or on initSDK having run.
        GoogleBillingUtil.setSkus(inAppSkus, subsSkus);
    }

    public void setInAppSKUS(@Nullable Object[] inapp) {
        String[] inAppSkus = inapp != null ? Arrays.asList(inapp).toArray(new String[inapp.length]) : null;
        GoogleBillingUtil.setInAppSKUS(inAppSkus);
    }

    public void setSubsSKUS(@Nullable Object[] subs) {
        String[] subsSkus = subs != null ? Arrays.asList(subs).toArray(new String[subs.length]) : null;
        GoogleBillingUtil.setSubsSKUS(subsSkus);
    }

    public void queryInventoryInApp() {
        googleBillingUtil.queryInventoryInApp(getActivity());
    }

    public void queryInventorySubs() {
        googleBillingUtil.queryInventorySubs(getActivity());
    }

    public void purchaseInApp(String sku) {
        googleBillingUtil.purchaseInApp(getActivity(), sku);
    }

    public void purchaseSubs(String sku) {
        googleBillingUtil.purchaseSubs(getActivity(), sku);
    }

    public void consumeAsync(String token) {
        googleBillingUtil.consumeAsync(getActivity(), token);
    }

    public void consumeAsyncInApp(@Nullable Object[] tokens) {
        // A null array is ignored completely, whereas the SKU setters forward null.
        if (tokens != null) {
            String[] purchaseTokens = Arrays.asList(tokens).toArray(new String[tokens.length]);
            googleBillingUtil.consumeAsyncInApp(getActivity(), purchaseTokens);
        }
    }

    public List<String> queryPurchasesInApp() {
        List<Purchase> purchases = googleBillingUtil.queryPurchasesInApp(getActivity());
        // A null from the utility is passed through as null, while an empty purchase list gives an
        // empty list. Otherwise each purchase becomes one JSON string, in the same order.
        if (purchases == null) {
            return null;
        } else {
            List<String> arr = new ArrayList<>();
            for (int i = 0; i < purchases.size(); i++) {
                arr.add(getPurchaseJSONObject(purchases.get(i)).toString());
            }
            return arr;
        }
    }

    public List<String> queryPurchasesSubs() {
        // Same conversion as queryPurchasesInApp, applied to subscription purchases.
        List<Purchase> purchases = googleBillingUtil.queryPurchasesSubs(getActivity());
        if (purchases == null) {
            return null;
        } else {
            List<String> arr = new ArrayList<>();
            for (int i = 0; i < purchases.size(); i++) {
                arr.add(getPurchaseJSONObject(purchases.get(i)).toString());
            }
            return arr;
        }
    }

    public void queryPurchaseHistoryAsyncInApp() {
        googleBillingUtil.queryPurchaseHistoryAsyncInApp(new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseHistoryRecordList) {
                // A null record list is forwarded as null together with the response code.
                // Otherwise each record becomes a JSON string with only the five history keys.
                if (purchaseHistoryRecordList == null) {
                    mCallback.onQueryPurchaseHistoryAsyncInApp(responseCode, null);
                } else {
                    List<String> arr = new ArrayList<>();
                    for (Purchase purchase : purchaseHistoryRecordList) {
                        arr.add(getHistoryPurchaseJSONObject(purchase).toString());
                    }
                    mCallback.onQueryPurchaseHistoryAsyncInApp(responseCode, arr);
                }
            }
        });
    }

    public void queryPurchaseHistoryAsyncSubs() {
        googleBillingUtil.queryPurchaseHistoryAsyncSubs(new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseHistoryRecordList) {
                // Same handling as the in-app history listener, but the result goes to the
                // subscription callback method.
                if (purchaseHistoryRecordList == null) {
                    mCallback.onQueryPurchaseHistoryAsyncSubs(responseCode, null);
                } else {
                    List<String> arr = new ArrayList<>();
                    for (Purchase purchase : purchaseHistoryRecordList) {
                        arr.add(getHistoryPurchaseJSONObject(purchase).toString());
                    }
                    mCallback.onQueryPurchaseHistoryAsyncSubs(responseCode, arr);
                }
            }
        });
    }

    public int getPurchasesSizeSubs() {
        return googleBillingUtil.getPurchasesSizeSubs(getActivity());
    }

    public int getSubsPositionBySku(String SKU) {
        return googleBillingUtil.getSubsPositionBySku(SKU);
    }

    public int getInAppPositionBySku(String SKU) {
        return googleBillingUtil.getInAppPositionBySku(SKU);
    }

    public String getSubsSkuByPosition(int position) {
        return googleBillingUtil.getSubsSkuByPosition(position);
    }

    public String getInAppSkuByPosition(int position) {
        return googleBillingUtil.getInAppSkuByPosition(position);
    }

    public String getSkuType(String SKU) {
        return googleBillingUtil.getSkuType(SKU);
    }

    public boolean isReady() {
        return GoogleBillingUtil.isReady();
    }

    public void setIsAutoConsumeAsync(boolean autoConsume) {
        GoogleBillingUtil.setIsAutoConsumeAsync(autoConsume);
    }

    public void DebugLog(String msg) {
        Log.d(TAG, msg);
    }

    ////helper method
    private JSONObject getPurchaseJSONObject(Purchase purchase) {
        // An empty JSONObject is returned even on failure, so callers always get a string and
        // never null.
        JSONObject obj = new JSONObject();
        try {
            // The raw JSON is parsed before any key is put, so malformed JSON leaves obj empty. If
            // only purchaseState is missing, getString throws after the other seven keys are set.
            // The partly filled object is still returned, because the exception is only logged.
            JSONObject originalJson = new JSONObject(purchase.getOriginalJson());
            obj.put("OrderId", purchase.getOrderId());
            obj.put("PackageName", purchase.getPackageName());
            obj.put("PurchaseToken", purchase.getPurchaseToken());
            obj.put("Signature", purchase.getSignature());
            obj.put("Sku", purchase.getSku());
            obj.put("isAutoRenewing", purchase.isAutoRenewing());
            obj.put("PurchaseTime", purchase.getPurchaseTime());
            // The state is read as a string from the raw purchase JSON, not from a Purchase
            // getter.
            obj.put("PurchaseState", originalJson.getString("purchaseState"));
        } catch (JSONException e) {
            Log.d("Error", "DefaultListItem.toString JSONException: " + e.getMessage());
        }
        return obj;
    }

    private JSONObject getSkuDetailsJSONObject(SkuDetails skuDetails) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject originalJson = new JSONObject(skuDetails.getOriginalJson());
            obj.put("Description", skuDetails.getDescription());
            obj.put("Price", skuDetails.getPrice());
            obj.put("PriceCurrencyCode", skuDetails.getPriceCurrencyCode());
            obj.put("Sku", skuDetails.getSku());
            obj.put("Title", skuDetails.getTitle());
            obj.put("Type", skuDetails.getType());
            // The price is in micro-units of PriceCurrencyCode, for example 1990000 for a price of
            // 1.99.
            obj.put("PriceAmountMicros", skuDetails.getPriceAmountMicros());
            obj.put("isRewarded", skuDetails.isRewarded());
            // skuDetailsToken is put last, so if the raw JSON lacks it, every earlier key is still
            // in the returned object.
            obj.put("skuDetailsToken", originalJson.getString("skuDetailsToken"));
        } catch (JSONException e) {
            Log.d("Error", "DefaultListItem.toString JSONException: " + e.getMessage());
        }
        return obj;
    }

    /**
     * Holds only five keys, with no OrderId, PackageName or PurchaseState. Consumers of history
     * strings must not expect the fields built by getPurchaseJSONObject.
     */
    private JSONObject getHistoryPurchaseJSONObject(Purchase purchase) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("PurchaseTime", purchase.getPurchaseTime());
            obj.put("isAutoRenewing", purchase.isAutoRenewing());
            obj.put("Sku", purchase.getSku());
            obj.put("Signature", purchase.getSignature());
            obj.put("PurchaseToken", purchase.getPurchaseToken());
        } catch (JSONException e) {
            Log.d("Error", "DefaultListItem.toString JSONException: " + e.getMessage());
        }
        return obj;
    }

    private JSONObject StringToJSONObject(String name, String content) {
        JSONObject object = new JSONObject();
        try {
            object.put(name, content);
        } catch (JSONException e) {
            Log.i("Error", "failed to create JSON packet: " + e.getMessage());
        }
        return object;
    }

    /**
     * Receives billing events once initSDK registers it and reshapes them for Callback. The
     * isLogEnable flag passed to each method is not used.
     */
    private final class OnMyGoogleBillingListener extends OnGoogleBillingListener {
        @Override
        public void onQuerySuccess(String itemType, List<SkuDetails> inventoryDetails, boolean isLogEnable) {
            List<String> arr = new ArrayList<>();
            // Each SkuDetails becomes one JSON string in list order, and itemType is passed
            // through unchanged so the callback can tell in-app results from subscription results.
            for (int i = 0; i < inventoryDetails.size(); i++) {
                arr.add(getSkuDetailsJSONObject(inventoryDetails.get(i)).toString());
            }
            mCallback.onQuerySuccess(itemType, arr);
        }

        @Override
        public void onPurchaseSuccess(List<Purchase> purchases, boolean isLogEnable) {
            List<String> arr = new ArrayList<>();
            // Every purchase in the batch is converted and delivered in one call, so a multi-item
            // result reaches the callback as a single list.
            for (int i = 0; i < purchases.size(); i++) {
                arr.add(getPurchaseJSONObject(purchases.get(i)).toString());
            }
            mCallback.onPurchaseSuccess(arr);
        }

        @Override
        public void onSetupSuccess(boolean isLogEnable) {
            mCallback.onSetupSuccess();
        }

        @Override
        public void onBillingServiceDisconnected() {
            mCallback.onBillingServiceDisconnected();
        }

        @Override
        public void onConsumeSuccess(String purchaseToken, boolean isLogEnable) {
            // Only the token is forwarded, so the callback must match it against purchases it
            // received earlier.
            mCallback.onConsumeSuccess(purchaseToken);
        }

        @Override
        public void onFail(GoogleBillingUtil.GoogleBillingListenerTag googleBillingListenerTag, int responseCode, boolean isLogEnable) {
            // Each of the four tags maps to one Callback failure method that receives the response
            // code. Any other tag falls to default and is dropped without notifying the callback.
            switch (googleBillingListenerTag) {
                case SETUP:
                    mCallback.onSetupFail(responseCode);
                    break;
                case QUERY:
                    mCallback.onQueryFail(responseCode);
                    break;
                case PURCHASE:
                    mCallback.onPurchaseFail(responseCode);
                    break;
                case COMSUME:
                    mCallback.onConsumeFail(responseCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(GoogleBillingUtil.GoogleBillingListenerTag googleBillingListenerTag, boolean isLogEnable) {
            // Uses the same tag mapping as onFail, but the error methods carry no response code,
            // so the callback cannot tell one error cause from another.
            switch (googleBillingListenerTag) {
                case SETUP:
                    mCallback.onSetupError();
                    break;
                case QUERY:
                    mCallback.onQueryError();
                    break;
                case PURCHASE:
                    mCallback.onPurchaseError();
                    break;
                case COMSUME:
                    mCallback.onConsumeError();
                    break;
                default:
                    break;
            }
        }
    }

}
