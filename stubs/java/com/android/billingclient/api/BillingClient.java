/*
 * Stand-in for Google Play's billing library 1.x (com.android.billingclient:billing), which no
 * registry here serves, and for the Play store behind it. Only what ProductManager calls is here.
 * It answers unpaid: nothing is owned, no product is listed and a purchase flow ends as
 * USER_CANCELED. Only a test's own call to Store may list a product, pay for the next flow of one,
 * or make setup fail. Answers arrive on the main looper, as the real library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is dropped in this stub; the real Builder keeps it to bind to the billing
     * service.
     */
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

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int response = Store.setupResponse;
        if (response == BillingResponse.OK && !ready) {
            ready = true;
            Store.connections++;
        }
        handler.post(() -> stateListener.onBillingSetupFinished(response));
    }

    public void endConnection() {
        if (ready) {
            ready = false;
            Store.connections--;
        }
    }

    /**
     * This stub has no readiness check and lists products even when not connected, while the real
     * client answers SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = Store.products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        String sku = params.getSku();
        final int response;
        final List<Purchase> purchases;
        if (!Store.products.containsKey(sku)) {
            response = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        } else if (Store.ownedSku(sku) != null) {
            response = BillingResponse.ITEM_ALREADY_OWNED;
            purchases = Collections.singletonList(Store.ownedSku(sku));
        } else if (Store.paidNext.remove(sku)) {
            response = BillingResponse.OK;
            purchases = Collections.singletonList(Store.buy(sku));
        } else {
            response = BillingResponse.USER_CANCELED;
            purchases = null;
        }
        handler.post(() -> listener.onPurchasesUpdated(response, purchases));
        return response;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        // skuType is ignored here, so all owned purchases come back; the real call returns only
        // purchases of the type asked for.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(Store.owned.values()));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int response = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : Store.owned.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(() -> consumeListener.onConsumeResponse(response, purchaseToken));
    }
}
