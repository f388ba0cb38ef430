/*
 * Exercises the purchase bridge of the web screen against the billing store; each test sets or
 * reads its products, pending payments, owned purchases and connection count. A paid purchase must
 * be receipt-checked by the server, consumed and reported to the page, and an unpaid one
 * cancelled. Malformed requests, unknown products and a failed setup must be reported as errors,
 * and purchases left owned at setup resent.
 */
package com.zalrinia.meikoidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends AppTestCase {

    private ActivityController<WebActivity> controller;
    private WebView webView;

    /**
     * Each call builds a new web screen and replaces controller and webView. The bridge returned
     * is the object registered under the name "android", the one the page's scripts call.
     */
    private WebActivity.UserContentController open() {
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        webView = controller.get().findViewById(R.id.web_view);
        return (WebActivity.UserContentController) shadowOf(webView).getJavascriptInterface("android");
    }

    @Test
    public void paidPurchaseIsCheckedConsumedAndReported() {
        // The amount 480000000 is 480 in millionths, matching the "¥480" label.
        Store.addProduct("coin_480", "¥480", 480000000L, "JPY");
        Store.payNext("coin_480");
        WebActivity.UserContentController bridge = open();
        // Opening the screen opens exactly one billing connection; destroying it at the end must
        // bring the count back to zero.
        assertEquals(1, Store.connections());
        bridge.purchase("{\"productid\":\"coin_480\"}");
        waitForScript(webView, "window.purchaseSuccess(\"coin_480\")");
        waitForDialog(controller.get(), "dialog_purchase_success");
        assertEquals(1, server.calls("/shop/receipt-check"));
        // Nothing left owned means the purchase was consumed after the server accepted the
        // receipt.
        assertTrue(Store.owned().isEmpty());

        controller.pause().stop().destroy();
        assertEquals(0, Store.connections());
    }

    @Test
    public void unpaidFlowIsCancelled() {
        Store.addProduct("coin_480", "¥480", 480000000L, "JPY");
        open().purchase("{\"productid\":\"coin_480\"}");
        waitForScript(webView, "window.purchaseCancel()");
        waitForDialog(controller.get(), "dialog_purchase_error");
        assertEquals(0, server.calls("/shop/receipt-check"));
    }

    @Test
    public void badRequestsUnknownProductsAndFailedSetupAreErrors() {
        String[] requests = {"not json", "{\"name\":\"coin_480\"}", "{\"productid\":\"coin_9999\"}"};
        WebActivity.UserContentController bridge = open();
        for (String request : requests) {
            // Evaluating an empty script resets the last evaluated one, so the wait below needs a
            // fresh purchaseError call for each request rather than matching the previous one.
            webView.evaluateJavascript("", null);
            bridge.purchase(request);
            waitForScript(webView, "window.purchaseError()");
        }
        Store.failSetup(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        open();
        waitForScript(webView, "window.purchaseError()");
        waitForDialog(controller.get(), "dialog_purchase_error");
    }

    @Test
    public void leftoverPurchasesAreResentAtSetup() throws Exception {
        // a receipt the server can't read stays owned and goes again at the next setup
        Store.addPurchase("{\"productId\":\"coin_480\",\"purchaseToken\":\"t1\"}", "sig");
        open();
        waitForScript(webView, "window.purchaseError()");
        assertTrue(Store.owned().containsKey("t1"));
        controller.pause().stop().destroy();
        open();
        // The second setup resends the same receipt, so the server sees two checks while the
        // purchase stays owned.
        waitFor(() -> server.calls("/shop/receipt-check") == 2);
        assertTrue(Store.owned().containsKey("t1"));
        controller.pause().stop().destroy();
        Store.owned().clear();

        // one the server has seen already is only logged, then consumed
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coin_480\",\"purchaseToken\":\"t2\"}";
        Store.addPurchase(json, "sig");
        open();
        waitForScript(webView, "window.purchaseSuccess(\"coin_480\")");
        controller.pause().stop().destroy();
        // The same order again: the server has recorded it already, yet the page still hears of
        // success and the purchase ends up consumed.
        Store.addPurchase(json, "sig");
        open();
        waitForScript(webView, "window.purchaseSuccess(\"coin_480\")");
        assertTrue(Store.owned().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ProductManager").stream().anyMatch(l -> l.msg.equals("課金レコードが重複しています。")));
    }
}
