package com.zalrinia.meikoidate.payment;

/**
 * Error callbacks after the receipt upload arrive on OkHttp's thread, not the UI thread.
 */
public interface ProductManagerListener {

    /**
     * 支払い開始
     */
    void onPurchaseStarted();

    /**
     * 支払い成功
     *
     * @param productId
     * @param message
     */
    void onPurchaseSucceeded(String productId, String message);

    /**
     * キャンセル
     *
     * @param message
     */
    void onPurchaseCancel(String message);

    /**
     * エラー
     *
     * @param message
     */
    void onPurchaseError(String message);

    /**
     * 支払い終了
     */
    void onPurchaseEnded();
}
