/*
 * Fetches per-story sound resource archives from the API and installs them on the device.
 * resourcesCheck posts the stored version for a story, waits for the reply, totals the listed
 * sizes and hands the list to the listener. download then walks that list one entry at a time:
 * downloadFile, a server-side MD5 check, unzipping into the main or temporary sound directory, and
 * recording the id and version in SharedPreferences. Base64 decoding happens only after the last
 * entry, followed by downloadEnd. clear undoes the install by dropping the saved versions and both
 * sound directories.
 */
package com.zalrinia.meikoidate.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrinia.meikoidate.Const;
import com.zalrinia.meikoidate.utilities.AppVersion;
import com.zalrinia.meikoidate.utilities.Base64Util;
import com.zalrinia.meikoidate.utilities.MD5;
import com.zalrinia.meikoidate.utilities.SharedPreferencesUtil;
import com.moczul.ok2curl.CurlInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

public class Resources {

    private static final String TAG = "Resources";

    /**
     * Entry of storyIdResources now being processed; each resourcesDownload call overwrites it.
     */
    private JSONObject jsonObject;

    /**
     * Selects the main sound directory (MAIN) or a per-story folder under the temporary one (TEMP)
     * for unpacking and decoding; set by download.
     */
    private Const.RESOURCES_TYPE resourceType;

    /**
     * Set by clear and download; downloadFile, checkMD5, saveStoryIds and decodeBase64 all read
     * it.
     */
    private Activity activity;

    /**
     * List being downloaded; each element needs story_id, version and file_name, and downloadFile
     * indexes into it.
     */
    private JSONArray storyIdResources;

    private AsyncFileDownload asyncFileDownload;

    /**
     * Sum of the size values in the last resourcesCheck reply, in the server's unit; for example,
     * sizes 1.5 and 2.0 give 3.5.
     */
    public Float size = 0.0f;
    /**
     * Progress of the current file: raw downloader values below MAX_DOWNLOAD_PROGRESS, then the
     * after-MD5 and complete constants; reset to 0 for each file.
     */
    public int progress = 0;
    /**
     * fileTotal is the list length and downloadFile is both the index of the next entry and the
     * count finished; the chain ends when they are equal.
     */
    public int fileTotal = 0;
    public int downloadFile = 0;

    /**
     * Story id of the folder found under the temporary sound directory, 0 until one is seen; it
     * keeps its value across calls when the folder is empty, and saveStoryIds reads it.
     */
    private int oldStoryId = 0;

    /**
     * Every callback site checks for null, so results are dropped when no listener is set.
     */
    private ResourcesListener listener = null;

    /**
     * Asks the server which resources a story needs and blocks the calling thread until the reply
     * is handled. The listener gets resourcesCheckEnd(true, list) on success, or (false, null) on
     * a failed request, an unreadable body or a missing resources array.
     */
    public void resourcesCheck(int story_id, Context context) {
        // Stored entries have the form storyId-version, as written by saveStoryIds.
        String[] version = SharedPreferencesUtil.getArray(context, Const.SAVE_DATA_NAME, Const.SE_VERSION);
        // Each call has its own latch, so every call on an instance waits for its own response,
        // even while another call's is still on its way.
        CountDownLatch countDownLatch = new CountDownLatch(1);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postData = new JSONObject();
        SharedPreferences data = context.getSharedPreferences(Const.SAVE_DATA_NAME, Context.MODE_PRIVATE);

        try {
            postData.put("app_version", AppVersion.getString(context));
            postData.put("story_id", String.valueOf(story_id));
            // A missing auth key is sent as an empty string.
            postData.put("auth_key", data.getString(Const.authKeyId(), ""));

            // 主線 or 他の章など
            if (version != null) {
                // Example: with stored ["3-1", "12-4"] and story_id 12 the request carries version
                // "4"; with no match the key is left out, and a later match would overwrite an
                // earlier one.
                for (int i = 0; version.length - 1 >= i; i++) {
                    String[] storyIdArray = version[i].split("-");

                    if (storyIdArray[0].equals(String.valueOf(story_id))) {
                        postData.put("version", storyIdArray[1]);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        RequestBody body = RequestBody.create(JSON, postData.toString());
        Request request = new Request.Builder()
                .url(Const.baseApiUrl() + Const.resourcesVersion)
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " " + Const.ADDITIONAL_USER_AGENT)
                .post(body)
                .build();

        // A fresh client is built on every call, on the MODERN_TLS base with every TLS version and
        // cipher suite the platform enables.
        ConnectionSpec specs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        // The curl interceptor writes each request to the debug log as a curl command.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlInterceptor(message -> Log.d(TAG, message)))
                .connectionSpecs(Collections.singletonList(specs))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    String responseMessage = response.body().string();
                    Float size = 0.0f;
                    JSONObject json = new JSONObject(responseMessage);
                    JSONArray resources = json.getJSONArray("resources");

                    // If the second of three entries lacks size, the loop stops there; only the
                    // first size is stored, and the check still reports success.
                    try {
                        for (int i = 0 ; resources.length() > i; i++) {
                            JSONObject object = resources.getJSONObject(i);
                            size += (float)object.getDouble("size");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    Resources.this.size = size;

                    if(listener != null) {
                        listener.resourcesCheckEnd(true, resources);
                    }

                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    if(listener != null) {
                        listener.resourcesCheckEnd(false, null);
                    }
                }
                // Runs after the listener call, so the waiting caller resumes once
                // resourcesCheckEnd has returned.
                countDownLatch.countDown();
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // Here the latch is released before the listener runs, so the caller may resume
                // while resourcesCheckEnd is still executing.
                countDownLatch.countDown();
                if(listener != null) {
                    listener.resourcesCheckEnd(false, null);
                }
            }
        });

        // If interrupted, the method returns without waiting, and the callback may still fire
        // later.
        try {
            // APIのレスポンスが受け取れるまで待つ
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes all downloaded sounds and the saved version list, so the next resourcesCheck sends
     * no version. Each directory deletion is tried on its own, and a logged failure does not stop
     * the other.
     */
    public void clear(Activity activity) {
        this.activity = activity;
        activity.getSharedPreferences(Const.SAVE_DATA_NAME, Context.MODE_PRIVATE).edit().remove(Const.SE_VERSION).apply();

        // 本編の音声削除
        File deleteDir = new File(Const.SE_PATH(activity.getApplicationContext()));
        try {
            FileUtils.deleteDirectory(deleteDir);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }

        // 本編以外の音声削除
        File tempDeleteDir = new File(Const.TEMP_SE_PATH(activity.getApplicationContext()));
        try {
            FileUtils.deleteDirectory(tempDeleteDir);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Starts a sequential download of the given list into the directory chosen by type. A null or
     * empty list ends at once with downloadEnd and no decoding.
     */
    public void download(JSONArray story_id_resources, Const.RESOURCES_TYPE type, Activity activity) {
        this.resourceType = type;
        this.activity = activity;

        if(story_id_resources == null || story_id_resources.length() <= 0) {
            if(listener != null) {
                listener.downloadEnd();
            }
            return;
        }

        this.storyIdResources = story_id_resources;
        fileTotal = story_id_resources.length();
        // Restarts from the first entry; the chain advances this index only after an entry has
        // been unpacked and saved.
        downloadFile = 0;

        resourcesDownload();
    }

    /**
     * Handles the entry at index downloadFile. A JSON error in the entry is only logged, which
     * ends the chain with no listener call.
     */
    private void resourcesDownload() {

        // storyIdResources が null のとき処理を終了
        if (this.storyIdResources == null) {
            if(listener != null)
                listener.downloadEnd();
            return;
        }

        try {
            // 1回の呼び出しごとに1つのstory_idが対象
            jsonObject = this.storyIdResources.getJSONObject(downloadFile);
            Integer story_id = jsonObject.getInt("story_id");
            String version = jsonObject.getString("version");
            String file_name = jsonObject.getString("file_name");

            progress = 0;

            downloadFile(file_name, story_id, version);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Downloads one archive from the resources URL into the app cache; the completion branch
     * verifies and installs it, then moves the chain on.
     */
    private void downloadFile(String fileName, Integer story_id, String version){
        String path = Const.resourcesPath() + "/" + fileName;

        String basePath = activity.getCacheDir().toString();
        File outputFile = new File(new File(basePath), fileName);
        // Names resolving outside the cache, such as ../x.zip, are rejected before anything is
        // fetched, and the run stops with downloadError.
        if (!isInsideDir(new File(basePath), outputFile)) {
            Log.e(TAG, "invalid file name: " + fileName);
            if (listener != null) {
                listener.downloadError();
            }
            return;
        }

        asyncFileDownload = new AsyncFileDownload(activity, path, outputFile,
            new AsyncFileDownload.AsyncFileDownloadListener() {
                @Override
                public void onProgressUpdate(Integer progressVal) {
                    // Values under MAX_DOWNLOAD_PROGRESS are ordinary progress; reaching it is
                    // taken as the end of the download.
                    if(progressVal < Const.MAX_DOWNLOAD_PROGRESS) {
                        progress = progressVal;
                    } else {
                        // すべてダウンロード完了時の処理

                        checkMD5(story_id, version, MD5.calculateMD5(outputFile), check -> {
                            // A mismatch, a failed request and an unreadable reply all arrive as
                            // false. The listener hears resourcesCheckEnd(false, null), and the
                            // chain stops without downloadEnd or downloadError.
                            if(!check) {
                                Log.d(TAG, "TEST:check error");
                                if(listener != null)
                                    listener.resourcesCheckEnd(false, null);

                            } else {
                                // MD5チェック後のプログレス更新
                                progress = Const.AFTER_CHECK_MD5_DOWNLOAD_PROGRESS;

                                // 保存ディレクトリ
                                String saveFileDir = Const.SE_PATH(activity.getApplicationContext());
                                // TEMP keeps one story at a time in TEMP_SE_PATH/story_id, while
                                // MAIN unpacks straight into SE_PATH.
                                if (resourceType == Const.RESOURCES_TYPE.TEMP) {
                                    saveFileDir = Const.TEMP_SE_PATH(activity.getApplicationContext()) + "/" + String.valueOf(story_id);

                                    // 過去にdownloadしたものがある場合
                                    File tempFileDir = new File(Const.TEMP_SE_PATH(activity.getApplicationContext()));

                                    // The first entry's name is read as the previously stored
                                    // story id; listFiles returns null when the directory is
                                    // missing, leaving oldStoryId unchanged.
                                    if (tempFileDir.listFiles() != null) {
                                        if (tempFileDir.listFiles().length >= 1) {
                                            oldStoryId = Integer.valueOf(tempFileDir.listFiles()[0].getName());
                                        }
                                    }

                                    // Example: with folder 5 present and story 7 requested, the
                                    // whole temporary directory is wiped and recreated so only
                                    // story 7 remains; for story 5, its folder stays and the new
                                    // files are unpacked into it.
                                    if (oldStoryId != story_id) {
                                        // 別のstory_idのときは一時ディレクトリを作り直す
                                        File deleteDir = new File(Const.TEMP_SE_PATH(activity.getApplicationContext()));
                                        try {
                                            FileUtils.deleteDirectory(deleteDir);
                                            FileUtils.forceMkdir(tempFileDir);
                                        } catch (IOException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }
                                }
                                File unpackDir = new File(saveFileDir);
                                // ZipUtil skips entries mapped to null, so no entry whose path
                                // lands outside unpackDir is written.
                                ZipUtil.unpack(outputFile, unpackDir, new NameMapper() {
                                    @Override
                                    public String map(String name) {
                                        return isInsideDir(unpackDir, new File(unpackDir, name)) ? name : null;
                                    }
                                });

                                // ダウンロードしたstory_idとバージョンを保存
                                progress = Const.COMPLETE_DOWNLOAD_PROGRESS;
                                // Must follow the oldStoryId update above, because saveStoryIds
                                // uses it to drop the replaced story's entry.
                                saveStoryIds(story_id, version);

                                // ダウンロードファイル数をカウント
                                downloadFile++;
                                // Each next entry is started only from this completion path, so
                                // two downloads never run at once; after the last one the whole
                                // target directory is decoded.
                                if (downloadFile < fileTotal) {
                                    // 残りの音声をダウンロード
                                    resourcesDownload();
                                } else {
                                    // 音声Base64デコード
                                    decodeBase64(resourceType);

                                    if(listener != null) {
                                        listener.downloadEnd();
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError() {
                    if (listener != null)
                        listener.downloadError();
                }

            }
        );
        asyncFileDownload.execute();
    }

    /**
     * Posts the story id, version and local MD5 and passes the server's check flag to
     * checkMD5Listener. The listener is called with the parsed flag, with false for an unreadable
     * reply, or with false when the request fails.
     */
    private void checkMD5(Integer story_id, String version, String md5, CheckMD5Listener checkMD5Listener){

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject postData = new JSONObject();
        try {
            postData.put("app_version", AppVersion.getString(activity.getApplicationContext()));
            postData.put("story_id", String.valueOf(story_id));
            postData.put("version", String.valueOf(version));
            postData.put("md5", String.valueOf(md5));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        RequestBody body = RequestBody.create(JSON, postData.toString());
        Request request = new Request.Builder()
                .url(Const.baseApiUrl() + Const.resourcesCheck)
                .header("Content-Type", "application/json")
                .header("Accept-Language", "en;q=1.0, ja-JP;q=0.9")
                .header("User-Agent", System.getProperty("http.agent") + " " + Const.ADDITIONAL_USER_AGENT)
                .post(body)
                .build();

        ConnectionSpec specs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlInterceptor(message -> Log.d(TAG, message)))
                .connectionSpecs(Collections.singletonList(specs))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Defaults to false, and the finally block guarantees the listener is called even
                // if reading or parsing fails.
                Boolean isCheck = false;

                try {
                    String responseMessage = response.body().string();
                    JSONObject json = new JSONObject(responseMessage);
                    isCheck = json.getBoolean("check");
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (checkMD5Listener != null) {
                        checkMD5Listener.onCheckMD5(isCheck);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (checkMD5Listener != null) {
                    checkMD5Listener.onCheckMD5(false);
                }
            }

        });

    }

    /**
     * Appends storyId-version to the saved list, first removing the old temporary story's entry in
     * TEMP mode. Example: with saved ["5-2", "9-1"], TEMP, oldStoryId 9 and story 7 version 3, the
     * 9 entry is not copied and "7-3" is added at the end. An existing entry for the same id is
     * not replaced; the new one is appended.
     */
    private void saveStoryIds(Integer storyId, String version) {
        // sharedPreferencesに保存されているstory_idを一旦全て検索
        String[] seVersions = SharedPreferencesUtil.getArray(activity.getApplicationContext(), Const.SAVE_DATA_NAME, Const.SE_VERSION);
        if (seVersions != null && resourceType == Const.RESOURCES_TYPE.TEMP && oldStoryId != 0) {
            String[] seVersionsChange = new String[seVersions.length];
            String[] storyIdArray;
            for (int i = 0; seVersions.length - 1 >= i; i++) {
                storyIdArray = seVersions[i].split("-");
                // 古いstory_id以外を残す
                if (!storyIdArray[0].equals(String.valueOf(oldStoryId))) {
                    seVersionsChange[i] = seVersions[i];
                }
            }
            // 古いstoryIdを削除してその他だけ残して保存
            SharedPreferencesUtil.saveArray(activity.getApplicationContext(), Const.SAVE_DATA_NAME, seVersionsChange, Const.SE_VERSION);
        }

        // sharedPreferencesに保存されているstory_idを一旦全て検索
        seVersions = SharedPreferencesUtil.getArray(activity.getApplicationContext(), Const.SAVE_DATA_NAME, Const.SE_VERSION);
        // With nothing saved yet, the list becomes just this one entry.
        if (seVersions == null) {
            String[] newSeVersion = {storyId + "-" + version};
            SharedPreferencesUtil.saveArray(activity.getApplicationContext(), Const.SAVE_DATA_NAME, newSeVersion, Const.SE_VERSION);
            return;
        }
        String newSeVersion = storyId + "-" + version;
        String[] seVersionsNext = new String[seVersions.length + 1];
        for (int i = 0; seVersions.length - 1 >= i; i++) {
            seVersionsNext[i] = seVersions[i];
        }
        seVersionsNext[seVersions.length] = newSeVersion;

        SharedPreferencesUtil.saveArray(activity.getApplicationContext(), Const.SAVE_DATA_NAME, seVersionsNext, Const.SE_VERSION);

    }

    /**
     * MAIN decodes the whole main directory. TEMP decodes each subfolder of the temporary
     * directory, which holds the story folders made during unpacking, and skips plain files
     * directly under it.
     */
    private void decodeBase64(Const.RESOURCES_TYPE resourceType) {
        if (resourceType == Const.RESOURCES_TYPE.MAIN ) {
            Base64Util.decodeAllSound(Const.SE_PATH(activity.getApplicationContext()));
        }

        if (resourceType == Const.RESOURCES_TYPE.TEMP ) {
            String tempSePath = Const.TEMP_SE_PATH(activity.getApplicationContext());
            File file = new File(tempSePath);
            File[] filelist = file.listFiles();
            for (int i = 0; i < filelist.length; i++) {
                // ディレクトリを判別
                if (!filelist[i].isFile() && filelist[i].isDirectory()) {
                    String dirPath = filelist[i].getAbsolutePath();
                    Log.d("dirPath: ", dirPath);
                    Base64Util.decodeAllSound(dirPath);
                }
            }
        }
    }

    /**
     * Result callback of checkMD5; true only when the server's check field was true.
     */
    private interface CheckMD5Listener {
        void onCheckMD5(Boolean isCheck);
    }

    /**
     * True when file resolves strictly below dir after both are canonicalised, which removes ..
     * and symbolic links. Adding the separator keeps /a/cache2/x from passing for /a/cache, and
     * rejects dir itself. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Callbacks read this field when they fire, so a replacement set later receives results that
     * are still pending.
     */
    public void setListener(ResourcesListener listener) {
        this.listener = listener;
    }

}
