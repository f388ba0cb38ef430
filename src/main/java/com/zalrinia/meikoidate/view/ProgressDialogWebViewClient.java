/*
 * Shows a progress dialog with a fixed message while a WebView loads, opening it when a page
 * starts and closing it when the page finishes.
 */
package com.zalrinia.meikoidate.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProgressDialogWebViewClient extends WebViewClient {

    /**
     * One dialog, tied to the constructor's context, is created once and reused for every page
     * load.
     */
    private ProgressDialog progressDialog;

    public ProgressDialogWebViewClient(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressDialog.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressDialog.dismiss();
    }

}
