/*
 * The Play store behind the billing stand-in (see BillingClient). It starts empty and unpaid; only
 * a test's own call lists a product, pays for the next purchase flow of one, lists an owned
 * purchase, or makes setup fail.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {

    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static final Set<String> paidNext = new HashSet<>();
    static int setupResponse = BillingClient.BillingResponse.OK;
    static int connections;

    private Store() {
    }

    /** Lists an in-app product, e.g. ("coin_480", "¥480", 480000000L, "JPY"). */
    public static void addProduct(String sku, String price, long priceAmountMicros, String currency) {
        try {
            products.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", BillingClient.SkuType.INAPP)
                    .put("price", price).put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currency).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next purchase flow for this product is paid for and completes. */
    public static void payNext(String sku) {
        paidNext.add(sku);
    }

    /** Lists a purchase as owned and not consumed, as one left over from an earlier run. */
    public static Purchase addPurchase(String originalJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    /** Setup answers this response code from now on. */
    public static void failSetup(int responseCode) {
        setupResponse = responseCode;
    }

    /** Purchases made and not consumed yet. */
    public static Map<String, Purchase> owned() {
        return owned;
    }

    /** Connections started and not ended. */
    public static int connections() {
        return connections;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        paidNext.clear();
        setupResponse = BillingClient.BillingResponse.OK;
        connections = 0;
    }

    static Purchase ownedSku(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    static Purchase buy(String sku) {
        String token = UUID.randomUUID().toString();
        try {
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", token).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.put(token, purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
