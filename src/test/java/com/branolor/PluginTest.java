/*
 * Tests Plugin's billing calls end to end against the store that StoreConsole and TestStore drive.
 * A dynamic-proxy Callback records each callback as text, so assertions compare the exact
 * sequence. setUp clears every static the classes keep, registers four products, then sets the
 * SKUs and connects, so each test starts after one recorded onSetupSuccess.
 */
package com.branolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.StoreConsole;
import com.android.billingclient.api.TestStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /** Each callback as "method [args]", the way Unity's AndroidJavaProxy would receive it. */
    private final List<String> calls = new ArrayList<>();
    private Plugin plugin;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test in the same JVM, so the plugin, client, SKU lists, auto-consume
        // flag and store data are reset before each test.
        ReflectionHelpers.setStaticField(Plugin.class, "instance", null);
        ReflectionHelpers.setStaticField(GoogleBillingUtil.class, "mBillingClient", null);
        ReflectionHelpers.setStaticField(GoogleBillingUtil.class, "inAppSKUS", new String[]{});
        ReflectionHelpers.setStaticField(GoogleBillingUtil.class, "subsSKUS", new String[]{});
        GoogleBillingUtil.setIsAutoConsumeAsync(false);
        TestStore.reset();
        StoreConsole.addProduct("gem", "inapp", "Gem", "A gem", 990000, "USD");
        StoreConsole.addProduct("coin", "inapp", "Coin", "A coin", 1990000, "USD");
        // In the store but in neither SKU list, so inventory results can be checked to leave it
        // out.
        StoreConsole.addProduct("hidden", "inapp", "Hidden", "Not asked for", 1000000, "USD");
        // Priced in EUR, so the currency code is seen to pass through unchanged.
        StoreConsole.addProduct("vip", "subs", "VIP", "Monthly", 4990000, "EUR");

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = Plugin.getInstance();
        plugin.setCallback((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class<?>[]{Callback.class},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)))));
        plugin.setSkus(new Object[]{"gem", "coin"}, new Object[]{"vip"});
        // SKUs are set before connecting, matching the order a game uses.
        plugin.initSDK();
    }

    /** The one JSON object in a call's arguments. */
    private static JSONObject json(String call) throws Exception {
        // Spans from the first '{' to the last '}', so it parses only a call that carries exactly
        // one object.
        return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
    }

    @Test
    public void initConnects() {
        // Only the setup callback so far, so later tests find their own callbacks from index 1.
        assertEquals(List.of("onSetupSuccess"), calls);
        assertTrue(plugin.isReady());
    }

    @Test
    public void lookupsFollowTheSkuLists() {
        plugin.setInAppSKUS(null);
        assertEquals(1, plugin.getInAppPositionBySku("coin"));
        assertEquals(0, plugin.getSubsPositionBySku("vip"));
        assertEquals(-1, plugin.getInAppPositionBySku("vip"));
        assertEquals("gem", plugin.getInAppSkuByPosition(0));
        assertNull(plugin.getInAppSkuByPosition(2));
        assertNull(plugin.getSubsSkuByPosition(-1));
        assertEquals("inapp", plugin.getSkuType("gem"));
        assertEquals("subs", plugin.getSkuType("vip"));
        assertNull(plugin.getSkuType("hidden"));
    }

    @Test
    public void inventoryGivesTheAskedProductsOfThatType() throws Exception {
        plugin.queryInventorySubs();
        JSONObject vip = json(calls.get(calls.size() - 1));
        assertEquals("vip", vip.getString("Sku"));
        assertEquals("subs", vip.getString("Type"));
        // Micros: 4990000 is 4.99 in the given currency.
        assertEquals(4990000, vip.getLong("PriceAmountMicros"));
        assertEquals("EUR", vip.getString("PriceCurrencyCode"));
        assertFalse(vip.getString("skuDetailsToken").isEmpty());

        plugin.queryInventoryInApp();
        String inApp = calls.get(calls.size() - 1);
        assertTrue(inApp.startsWith("onQuerySuccess [inapp, [{"));
        assertTrue(inApp.contains("\"Sku\":\"gem\"") && inApp.contains("\"Sku\":\"coin\"") && !inApp.contains("hidden"));
    }

    @Test
    public void unpaidPurchaseFails() {
        plugin.purchaseInApp("gem");
        // Without TestStore.pay, the flow ends with code 1, the library's USER_CANCELED.
        assertEquals("onPurchaseFail [1]", calls.get(1));
    }

    @Test
    public void paidPurchaseIsReportedThenAutoConsumed() throws Exception {
        plugin.setIsAutoConsumeAsync(true);
        // pay answers the client's purchase listener at once, so the purchase success is calls[1]
        // and the automatic consume is calls[2].
        TestStore.pay("gem");

        assertTrue(calls.get(1).startsWith("onPurchaseSuccess [[{"));
        JSONObject gem = json(calls.get(1));
        assertEquals("gem", gem.getString("Sku"));
        assertEquals("GPA.1", gem.getString("OrderId"));
        // The purchaseState of 0 in pay's JSON comes back as the string "0".
        assertEquals("0", gem.getString("PurchaseState"));
        assertEquals("onConsumeSuccess [token-gem]", calls.get(2));
        // The consumed gem is no longer owned: the result is an empty list, not null.
        assertEquals(List.of(), plugin.queryPurchasesInApp());
    }

    @Test
    public void paidSubscriptionStaysOwned() throws Exception {
        plugin.setIsAutoConsumeAsync(true);
        TestStore.pay("vip");

        // Subscriptions are never consumed automatically, so only setup and the purchase success
        // are recorded.
        assertEquals(2, calls.size());
        JSONObject owned = new JSONObject(plugin.queryPurchasesSubs().get(0));
        assertEquals("vip", owned.getString("Sku"));
        assertEquals("signature-vip", owned.getString("Signature"));
        assertEquals(1, plugin.getPurchasesSizeSubs());
        assertEquals(List.of(), plugin.queryPurchasesInApp());
    }

    @Test
    public void consumeOfATokenNotOwnedFails() throws Exception {
        plugin.consumeAsync("nobody");
        // 8 is the library's ITEM_NOT_OWNED.
        assertEquals("onConsumeFail [8]", calls.get(1));

        TestStore.pay("coin");
        plugin.consumeAsyncInApp(new Object[]{"token-coin", "token-coin"});
        // Index 2 is the coin purchase. The first consume of the token succeeds; the second finds
        // it already consumed.
        assertEquals(List.of("onConsumeSuccess [token-coin]", "onConsumeFail [8]"), calls.subList(3, 5));
    }

    @Test
    public void historyKeepsConsumedPurchasesOfThatType() throws Exception {
        TestStore.pay("coin");
        plugin.consumeAsync("token-coin");
        plugin.queryPurchaseHistoryAsyncSubs();
        plugin.queryPurchaseHistoryAsyncInApp();

        // Calls run setup, purchase, consume, then the two history queries. The subscription
        // history is empty with code 0, while the in-app history keeps the consumed coin.
        assertEquals("onQueryPurchaseHistoryAsyncSubs [0, []]", calls.get(3));
        assertTrue(calls.get(4).startsWith("onQueryPurchaseHistoryAsyncInApp [0, [{"));
        JSONObject coin = json(calls.get(calls.size() - 1));
        assertEquals("token-coin", coin.getString("PurchaseToken"));
        // History records carry no order id, unlike the purchase reported when it was made.
        assertFalse(coin.has("OrderId"));
    }

    @Test
    public void lostConnectionMakesEveryCallAnError() {
        // Fires onBillingServiceDisconnected, after which no call reaches the store.
        TestStore.loseConnection();
        plugin.queryInventoryInApp();
        plugin.purchaseSubs("vip");
        plugin.consumeAsync("token");
        plugin.queryPurchaseHistoryAsyncInApp();

        assertEquals(List.of("onSetupSuccess", "onBillingServiceDisconnected", "onQueryError", "onPurchaseError",
                "onConsumeError", "onQueryPurchaseHistoryAsyncInApp [-1, null]"), calls);
        assertFalse(plugin.isReady());
        assertNull(plugin.queryPurchasesInApp());
        assertEquals(-1, plugin.getPurchasesSizeSubs());
    }
}
