/*
 * Runs in-app purchases through the Play Billing client and reports every outcome to a
 * ProductManagerListener. setupBillingClient connects and, once the client is ready, consumes
 * receipts stored locally under "receipts" and replays purchases that are still owned.
 * purchase(json) then looks up the product's details and launches the billing flow. Completed
 * purchases arrive in onPurchasesUpdated, are posted to the server's receipt-check endpoint by
 * sendReceipt, and are consumed only after the server answers. The listener must be set first,
 * since most paths call it unguarded, and skuDetails is shared between the details query and the
 * receipt callback.
 */
package com.zalrinia.meikoidate.payment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrinia.meikoidate.Const;
import com.zalrinia.meikoidate.utilities.AppVersion;
import com.zalrinia.meikoidate.utilities.Base64Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロダクト管理クラス
 *
 */
public class ProductManager implements PurchasesUpdatedListener {

    private static final String TAG = "ProductManager";

    private Activity activity = null;
    private ProductManagerListener listener;
    /**
     * Private "save_data" preferences, read only for the auth key sent with receipts; the locally
     * stored receipts live in the default shared preferences instead.
     */
    private SharedPreferences sharedPreferences;
    private BillingClient billingClient = null;
    /**
     * Details of the last queried product: set by querySkuDetails, read for price and currency in
     * the receipt callback, and reset to null when that callback ends.
     */
    private SkuDetails skuDetails = null;

    public ProductManager(Activity activity) {
        this.activity = activity;
        this.sharedPreferences = activity.getSharedPreferences( "save_data", Activity.MODE_PRIVATE );
    }


    /**
     * 課金接続を終了
     */
    public void endConnection() {

        // Only a ready client is closed, but the listener is told the purchase ended either way.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        listener.onPurchaseEnded();
    }

    public void setProductManagerListener(ProductManagerListener listener) {
        this.listener = listener;
    }

    public void setupBillingClient() {
        // The client is built once and reused, so a second setupBillingClient call only
        // reconnects; this object receives purchase updates as its PurchasesUpdatedListener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {

                // 接続完了
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Log.d(TAG, "onBillingSetupFinished() response: " + responseCode);
                    // Receipts saved under "receipts" in the default preferences are consumed
                    // first, and each consume reports success or failure to the listener
                    // separately.
                    for (Purchase purchase : getPurchases()) {
                        consume(purchase);
                    }
                    // Next, purchases the store still reports as owned go through
                    // onPurchasesUpdated, which sends their receipts to the server.
                    queryPurchases();

                } else {
                    Log.d(TAG, "onBillingSetupFinished() error code: " + responseCode);
                    if (listener != null) {
                        listener.onPurchaseError("課金が中断されました。");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected()");
                if (listener != null) {
                    listener.onPurchaseError("課金が中断されました。");
                }
            }
        });
    }

    /**
     * 課金実行
     *
     * @param json
     */
    public void purchase(String json) {
        String sku;
        try {
            Gson gson = new Gson();
            // The JSON must be a flat object of string values, and the product id is read from its
            // "productid" key; malformed JSON lands in the catch and reports an error.
            HashMap<String, String> map = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            sku = map.get("productid");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onPurchaseError("エラーが発生しました。");
            return;
        }
        Log.d(TAG, "Sku is: " + sku);
        querySkuDetails(sku);
    }

    private void querySkuDetails(final String sku) {
        // Returns silently when the client is absent or not connected, so no listener callback
        // fires in that case.
        if (billingClient == null || !billingClient.isReady()) return;

        List<String> skuList = Arrays.asList(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> {
            if (responseCode != BillingClient.BillingResponse.OK) {
                listener.onPurchaseError("エラーが発生しました。");
            } else if (skuDetailsList == null || skuDetailsList.size() == 0) {
                Log.d(TAG, "SKU Details null");
                listener.onPurchaseError("エラーが発生しました。");
            }else {
                // Sorts by price in micros, highest first, so skuDetails takes the most expensive
                // returned entry; for example, entries of 120000000 and 480000000 micros put the
                // 480000000 one at index 0.
                Collections.sort(skuDetailsList, (o1, o2) -> (int)o2.getPriceAmountMicros() - (int)o1.getPriceAmountMicros());
                skuDetails = skuDetailsList.get(0);
                launch(sku);
            }
        });
    }

    private void queryPurchases() {
        if (billingClient == null || !billingClient.isReady()) return;

        Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (queryResult.getPurchasesList() != null && queryResult.getPurchasesList().size() != 0) {
            onPurchasesUpdated(queryResult.getResponseCode(), queryResult.getPurchasesList());
        }
    }

    private void launch(final String sku) {
            // onPurchaseStarted fires before the readiness check, so a client that is not ready
            // produces a started callback followed by an error.
            listener.onPurchaseStarted();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient is not ready");
            if (listener != null)
                listener.onPurchaseError("エラーが発生しました。");
            return;
        } else {
            Log.d(TAG, "Trying to purchase:" + sku);
            BillingFlowParams params;
            params = BillingFlowParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP).setSku(sku)
                    .build();
            // runOnUiThread makes the billing flow start on the activity's UI thread, whichever
            // thread invoked launch.
            activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, params));
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchaseUpdated() response: " + responseCode);

        switch (responseCode) {
            case BillingClient.BillingResponse.OK:
            // ITEM_ALREADY_OWNED is handled like OK: owned purchases still go through receipt
            // sending, which is the step that later consumes them.
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                if (purchases == null) {
                    listener.onPurchaseError("エラーが発生しました。");
                } else {
                    for (final Purchase p : purchases) {
                        sendReceipt(p);
                    }
                }
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                // Cancellation is the only path that calls onPurchaseCancel.
                listener.onPurchaseCancel("エラーが発生しました。");
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
            case BillingClient.BillingResponse.ERROR:
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
            // Any response code not named in these cases leaves the switch with no listener
            // callback.
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                listener.onPurchaseError("エラーが発生しました。");
                break;
        }
    }

    private void consume(final Purchase purchase) {
        // The local variable shadows the listener field, so the lambda reaches the field as
        // this.listener; inside a lambda, this is the ProductManager itself.
        ConsumeResponseListener listener = (responseCode, outToken) -> {
            switch (responseCode) {
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                case BillingClient.BillingResponse.ERROR:
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponse.USER_CANCELED:
                    this.listener.onPurchaseError("課金に失敗しました。");
                    break;
                case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                // ITEM_NOT_OWNED is grouped with OK, so both report success with purchase.getSku()
                // as the product id.
                case BillingClient.BillingResponse.OK:
                    this.listener.onPurchaseSucceeded(purchase.getSku(),"課金が完了しました。");
                    break;
            }
        };
        billingClient.consumeAsync(purchase.getPurchaseToken(), listener);
    }

    private void sendReceipt(final Purchase purchase) {
        // The request carries the device's ANDROID_ID, the app version, the saved auth key (empty
        // if none is stored), the purchase JSON encoded by Base64Util and the store signature.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject json = new JSONObject();
        try {
            json.put("terminal_id", androidId);
            json.put("app_version", AppVersion.getString(activity.getApplicationContext()));
            json.put("auth_key", sharedPreferences.getString(Const.authKeyId(), ""));
            json.put("receipt", Base64Util.encodeForRequest(purchase.getOriginalJson()));
            json.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onPurchaseError("課金レシートの送信に失敗しました。");
            return;
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        // Posted to the receipt-check path under Const.baseApiUrl(); the User-Agent appends a
        // fixed app marker to the system http.agent value.
        final Request request = new Request.Builder()
                .url(Const.baseApiUrl() + "/shop/receipt-check")
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " meikoiapp")
                .header("Accept-Encoding", "gzip;q=1.0, compress;q=0.5")
                .post(body)
                .build();

        // Limits the client to the MODERN_TLS spec, widened to every TLS version and cipher suite
        // the platform enables.
        final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(spec))
                .build();
        // enqueue runs the call on OkHttp's worker threads, so both callbacks and the listener
        // calls inside them run off the UI thread; the anonymous class reaches the field through
        // ProductManager.this.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                String string = response.body().string();
                Log.d(TAG, string);
                try {
                    JSONObject json = new JSONObject(string);
                    // A reply without a "success" key becomes an exception, so the catch below
                    // reports it as a failed send.
                    if (!json.has("success")) throw new RuntimeException("課金レシートの送信に失敗しました。");
                    Boolean isSuccess = json.getBoolean("success");

                    // Only a false success that has a reason_type is inspected. Code 302, logged
                    // as a duplicate record, continues as if accepted, while 301 and 303 throw
                    // into the catch. A false success with no reason_type, or with another code,
                    // also continues.
                    if (!isSuccess && json.has("reason_type")) {
                        switch (json.getInt("reason_type")) {
                            case 302:
                                Log.d(TAG, "課金レコードが重複しています。");
                                break;
                            case 301:
                                Log.d(TAG, "課金レシートが不正です。");
                                throw new RuntimeException("課金レシートが不正です。");
                            case 303:
                                throw new RuntimeException("課金レシートの送信に失敗しました。");
                        }
                    }
                    // Consumption waits for the server's answer, so a purchase whose receipt never
                    // got through stays owned and is replayed by queryPurchases at the next setup.
                    deleteLastPurchase();
                    consume(purchase);
                    String sku = purchase.getSku();
                    String currency;
                    String price;
                    // Without details, currency is taken as JPY and the price is the sku's text
                    // after its last underscore: "gem_480" gives "480", an sku with no underscore
                    // gives itself, and one made only of underscores splits to an empty array and
                    // gives "0.0".
                    if (skuDetails == null) {
                        currency = "JPY";
                        String[] split = sku.split("_");
                        if (split.length > 0) {
                            price = split[split.length - 1];
                        } else {
                            price = "0.0";
                        }
                    } else {
                        // Strips letters, currency symbols and commas from the formatted price, so
                        // "¥1,200" becomes "1200" and "$4.99" becomes "4.99"; price and currency
                        // are only logged.
                        price = skuDetails.getPrice().replaceAll("[a-zA-Z\\p{Sc},]","");
                        currency = skuDetails.getPriceCurrencyCode();
                    }
                    Log.d(TAG, "currency: " + currency);
                    Log.d(TAG, "price: " + price);
                } catch (JSONException | RuntimeException e) {
                    Log.e(TAG, e.getMessage(), e);
                    ProductManager.this.listener.onPurchaseError("課金レシートの送信に失敗しました。");
                } finally {
                    // skuDetails is cleared after every server reply, success or not, so a later
                    // receipt with no fresh query uses the sku-based fallback.
                    skuDetails = null;
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reports an error without consuming, which leaves the purchase
                // owned.
                ProductManager.this.listener.onPurchaseError("課金レシートの送信に失敗しました。");
            }
        });
    }

    /**
     * ローカルに保存されたレシートの最後の1件を削除する
     */
    @Deprecated
    private void deleteLastPurchase() {
        List<Purchase> purchases = getPurchases();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        Gson gson = new Gson();
        // An empty stored list leaves the preferences untouched; otherwise the final entry is
        // dropped and the rest is re-serialized with Gson.
        if (purchases == null || purchases.size() == 0) {
            return;
        } else {
            purchases.remove(purchases.size() - 1);
            String purchaseString = gson.toJson(purchases);
            // apply() writes asynchronously and replaces the whole "receipts" value.
            settings.edit().putString("receipts", purchaseString).apply();
        }
    }

    @Deprecated
    private List<Purchase> getPurchases() {
        Purchase[] purchases;
        List<Purchase> purchasesList = new ArrayList<>();
        Gson gson = new Gson();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String purchasesString = settings.getString("receipts", "");

        // A missing key and an empty string both give an empty list, so callers never receive
        // null.
        if (!purchasesString.isEmpty()) {
            purchases = gson.fromJson(purchasesString, Purchase[].class);
            // Copying into an ArrayList gives a resizable list, because Arrays.asList is
            // fixed-size and deleteLastPurchase removes from the result.
            purchasesList.addAll(Arrays.asList(purchases));
            return purchasesList;
        } else {
            return new ArrayList<>();
        }
    }
}
