/*
 * Holds app-wide constants and a little mutable static state: environment flags, URL builders,
 * error codes, preference keys, download progress steps, sound-effect folders and the contact mail
 * template. The flags and the local address are plain static fields shared by the whole process,
 * and homeUrl is the only method here that reads them. homeUrl returns the address given to
 * setHomeUrl only while isLocal is true and that address is non-empty. SE_PATH and TEMP_SE_PATH
 * create their folders on every call before returning the path.
 */
package com.zalrinia.meikoidate;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class Const {
    /**
     * The environment flags start false and are only ever set to true by the handlers in
     * DebugActivity, one flag per tap; of the five, homeUrl reads only isLocal.
     */
    public static boolean isTest;
    public static boolean isDev;
    public static boolean isStg;
    public static boolean isProd;
    public static boolean isLocal;
    /**
     * Starts empty so that homeUrl falls back to the fixed front URL until setHomeUrl supplies a
     * non-empty address.
     */
    private static String localAddress = "";
    /**
     * Stores the address as given, with no check; it only takes effect through homeUrl while
     * isLocal is true.
     */
    public static void setHomeUrl(String address) {
        localAddress = address;
    }

    private static final String TAG = Const.class.getSimpleName();

    /**
     * Most codes share a leading group (101xxx for HTTP and server states, 103xxx for downloads,
     * 104xxx for local processing, 105xxx for purchase, transfer and auth key). In 101xxx,
     * NEED_AUTHENTICATION, ACCESS_RESTRICTED, NOT_FOUND, INTERNAL_ERROR and SERVER_ERROR end in
     * 401, 403, 404, 500 and 503.
     */
    public enum ERROR_NUMBER {
        HTTP_GENERAL_ERROR(101000),
        MAINTENANCE(101100),
        RESPONSE_ERROR(101400),
        NORMAL(101200),
        NEED_AUTHENTICATION(101401),
        ACCESS_RESTRICTED(101403),
        NOT_FOUND(101404),
        INTERNAL_ERROR(101500),
        SERVER_ERROR(101503),
        WEBVIEW_GENERAL_ERROR(102000),
        DOWNLOAD_GENERAL_ERROR(103000),
        RESOURCE_CHECK_ERROR(103100),
        PARSE_ERROR(104100),
        MD5_ERROR(104200),
        INVALID_REQUEST(104300),
        INVALID_INPUT(104400),
        EMPTY_INPUT(104401),
        DEVICE_DISCONNECTED(104500),
        PLAYING_MOVIE_ERROR(104600),
        CACHE_CLEAR_ERROR(104700),
        UNZIP_ERROR(104800),
        CAPACITY_INSUFFICIENT(204900),
        PURCHASE_ERROR(105100),
        TRANSFER_ERROR(105200),
        AUTHKEY_NOT_FOUND(105300);

        private Integer number;

        ERROR_NUMBER(Integer number){
            this.number = number;
        }

        /**
         * Unboxes the stored Integer, so NOT_FOUND.getInt() returns 101404.
         */
        public int getInt() {
            return this.number;
        }
    }

    /**
     * When Gson reads these, the SerializedName values map the JSON strings "0" to "3" onto the
     * constants, so "2" becomes RESERVED.
     */
    public enum RESOURCES_TYPE {
        @SerializedName("0") LOCAL,
        @SerializedName("1") MAIN,
        @SerializedName("2") RESERVED,
        @SerializedName("3") TEMP
    }

    public final static int MAIN_STORY_ID = 1; // メインストーリー
    public final static String AUDIO_EXTENSION = "ogg"; // 音声ファイルの拡張子
    public static final String OPENING_MOVIE_FILE_NAME = "opening.mp4"; // オープニング動画ファイル名
    public static final String ENVIRONMENT_OPTION_KEY = "environment_option";

    /**
     * Relative paths that start with "/" so they can follow a host URL that has no trailing slash;
     * resourcesVersion and shopUrl end in "/" and take a further segment.
     */
    public final static String appleVersionUrl = "/apple/version";
    public final static String resourcesVersion = "/resource/";
    public final static String resourcesCheck = "/resource/check";
    public final static String createUserUrl = "/user/create";
    public final static String changeTerminal = "/user/change-terminal";
    public final static String shopUrl = "/shop/";
    public final static String receiptCheckUrl = "/shop/receipt-check";

    public static final String contentUrl() {
        return "https://content.app.example";
    }

    public static final String homeUrl() {
        // In the local environment, the address given to setHomeUrl once there is one.
        if (isLocal && !localAddress.isEmpty()) return localAddress;
        return "https://front.app.example";
    }

    public static final String baseApiUrl() {
        return "https://api.app.example";
    }

    public static final String authKeyId() {
        return "auth_key";
    }

    public static final String moviePath() {
        return "https://content.app.example/movie";
    }

    public static final String resourcesPath() {
        return contentUrl() + "/zip";
    }

    public static final String agreementUrl() { return contentUrl() + "/agreement.html"; }

    public static final String ADDITIONAL_USER_AGENT = "meikoiapp";

    public final static Integer REQ_CODE = 0;

    // ファイルのダウンロード
    public final static Integer MAX_DOWNLOAD_PROGRESS = 92;
    /**
     * The download progress steps rise 92, 95, 100, with COMPLETE_DOWNLOAD_PROGRESS at the top of
     * that scale.
     */
    public final static Integer AFTER_CHECK_MD5_DOWNLOAD_PROGRESS = 95;
    public final static Integer COMPLETE_DOWNLOAD_PROGRESS = 100;

    // 画像DL
    public static String downloadImageFileName = "download_main_";

    // SEに関して
    public final static Integer MAX_SOUND_POOL_BYTE = 1024 * 1024;
    public static final Integer DIALOG_WAIT_TIME = 1000;

    public static final String LOCAL_ADDRESS_KEY = "local_address";

    public static final String TERM_OF_USE_AGREEABLE = "tou_agreeable";

    public static final String TOUCH_EFFECT_FLAG = "touch_effect_flag";

    public static final String SAVE_DATA_NAME = "save_data";

    public static String[] downloadImageIds = {
            "oug",
            "syu",
            "oto",
            "kyo",
            "gor",
            "yak",
            "tou",
            "kou",
            "ren",
            "tai",
            "cha",
    };

    /**
     * Builds "<files dir>/se" and creates it, along with any missing parents, on every call. A
     * failure to create it is only logged at debug level and the path is still returned, so
     * callers may get a folder that does not exist.
     */
    public final static String SE_PATH(Context context) {
        String appPath = context.getFilesDir().toString() + "/se";
        File containerDir = new File(appPath);
        try {
            FileUtils.forceMkdir(containerDir);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return appPath;
    }
    public final static String TEMP_SE_PATH(Context context) {
        // Calls SE_PATH first, so the parent "se" folder is created before "se/tempse".
        String appPath = SE_PATH(context) + "/tempse";
        File containerDir = new File(appPath);
        try {
            FileUtils.forceMkdir(containerDir);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return appPath;
    }
    public final static String SE_VERSION = "se_version";

    public static String toRecipient = "support@app.example";

    /**
     * Format string with one %s placeholder for String.format.
     */
    public static String subject = "【めいこい】問い合わせ %s";

    // 問い合わせ種別の選択肢
    public static Map<Integer, String> contactCategory = new HashMap<Integer, String>() {{
        put(10, "不具合について");
        put(20, "ゲームデータの復旧について");
        put(30, "イベント・キャンペーンについて");
        put(40, "動作不良について");
        put(99, "その他の不具合");
    }};

    /**
     * Takes six %s arguments in this order: user ID, user agent, two device values and two app
     * values; a caller that passes fewer makes String.format throw.
     */
    public static String bodyTemplate =
            "通信状況：(モバイルデータ通信, Wi-Fiなど)\n" +
                    "発生日時：\n" +
                    "発生箇所：\n" +
                    "内容：\n\n" +
                    "※スクリーンショット等ございましたら、添付にてお送りください。\n" +
                    "-------------------\n" +
                    "以下の項目は、削除しないようお願いいたします。\n" +
                    "【ユーザー名】\n" +
                    "【ユーザID】%s\n" +
                    "【user-agent】%s\n" +
                    "【端末情報】%s(%s)\n" +
                    "【アプリ情報】%s(%s)\n";

    public final static String PREFS_RECEIPTS_KEY = "receipts";

}
