/*
 * Downloads one HTTPS URL into a file on an AsyncTask worker thread and reports percent progress
 * to an optional listener. doInBackground calls connect, which sets up the socket factory, opens
 * the output file and the response stream, and records the content length. It then copies the
 * stream in 1024-byte chunks, publishing progress after each one, and close flushes and closes
 * both streams. Connection and stream state live in instance fields, so each instance handles a
 * single download. Errors are logged and reported through onError on the worker thread.
 */
package com.zalrinia.meikoidate.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zalrinia.meikoidate.Const;
import com.zalrinia.meikoidate.factory.TLSSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class AsyncFileDownload extends AsyncTask<String, Integer, Boolean>  {

    private final String TAG = "AsyncFileDownload";
    private final int TIMEOUT_READ = 60 * 1000;
    private final int TIMEOUT_CONNECT = 60 * 1000;
    private final int BUFFER_SIZE = 1024;

    public Activity owner;

    private URL url;
    private HttpsURLConnection urlConnection;
    private CountDownLatch countDownLatch;
    private InputStream inputStream;
    private BufferedInputStream bufferedInputStream;
    private FileOutputStream fileOutputStream;

    private String urlString;
    private File outputFile;

    /**
     * Both are held as doubles so the percentage is computed in floating point. The total is -1
     * when the server sends no length.
     */
    private double totalByte = 0;
    private double currentByte = 0;
    private byte[] buffer = new byte[BUFFER_SIZE];

    private AsyncFileDownloadListener listener = null;

    /**
     * onError is called from doInBackground, so it runs on the worker thread. onProgressUpdate is
     * delivered on the UI thread through AsyncTask.
     */
    public interface AsyncFileDownloadListener {
        void onError();
        void onProgressUpdate(Integer progress);
    }

    public AsyncFileDownload(Activity activity, String urlString, File outputFile, AsyncFileDownloadListener listener) {
        this.owner = activity;
        this.urlString = urlString;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    SSLContext sslContext = null;

    /**
     * The execute arguments are not read; the URL and file come from the constructor. Returns
     * false when cancelled right after connecting or on a read error. Returns true otherwise,
     * including when connect left no stream or the loop stopped on cancellation.
     */
    @Override
    protected Boolean doInBackground(String... strings) {


        connect();
        if (isCancelled()) {
            return false;
        }

        if (bufferedInputStream != null) {
            try {
                int readSize;

                while ((readSize = bufferedInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, readSize);
                    currentByte += readSize;

                    // With a content length of 4096, the first 1024-byte chunk gives
                    // floor(Const.MAX_DOWNLOAD_PROGRESS * 0.25).
                    publishProgress(getLoadedBytePercent());

                    // Breaking here still reaches close and returns true.
                    if (isCancelled()) {
                        break;
                    }
                }

            } catch(IOException e) {
                Log.e(TAG, e.getMessage(), e);

                // A read error closes both streams and is reported like a failed connect.
                close();
                if (listener != null) {
                    listener.onError();
                }
                return false;
            }

        } else {
            Log.d(TAG, "bufferedInputStream == null");
        }

        close();

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        super.onPostExecute(ret);
    }

    /**
     * Runs on the UI thread. Only progress[0] is forwarded, because publishProgress is always
     * given one value.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (listener != null) {
            listener.onProgressUpdate(progress[0]);
        }
    }
    /**
     * A failure while setting up the SSL context or the TLS factory is only logged. An IOException
     * while opening the connection, file or stream is logged and passed to onError, and it leaves
     * bufferedInputStream null.
     */
    private void connect() {
        try {
            // 既定のトラストマネージャでサーバ証明書を検証する
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
        } catch (Exception e) {

            e.printStackTrace();
        }

        TLSSocketFactory tlsSocketFactory = null;
        try {
            tlsSocketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();


            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);


            // On API 19 and lower this replaces the socket factory set above with
            // TLSSocketFactory.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && tlsSocketFactory != null) {
                // Android4.4以下の場合だけTLSSocketFactoryを使う
                urlConnection.setSSLSocketFactory(tlsSocketFactory);
            }

            // The file is opened first, so when it can't be, no network stream is opened and
            // the read loop is skipped.
            fileOutputStream = new FileOutputStream(outputFile);
            inputStream = urlConnection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

            // A value of -1 here, meaning the length is unknown, makes every progress value 0.
            totalByte = urlConnection.getContentLength();
            currentByte = 0;

        } catch (IOException e) {
            Log.e(TAG, "ConnectError:" + e.getMessage(), e);

            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * The output is flushed before it is closed. A failure while closing cancels the task.
     */
    private void close() {
        try {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "CloseError: " + e.getMessage(), e);

            cancel(true);
        }
    }

    /**
     * Returns 0 when the length is unknown or zero, which also avoids dividing by zero. Otherwise,
     * 3000 of 4000 bytes gives floor(Const.MAX_DOWNLOAD_PROGRESS * 0.75).
     */
    private int getLoadedBytePercent() {
        if (totalByte <= 0) return 0;

        return (int)Math.floor(Const.MAX_DOWNLOAD_PROGRESS * currentByte / totalByte);
    }
}
