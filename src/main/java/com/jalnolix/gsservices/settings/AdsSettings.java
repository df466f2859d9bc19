/*
 * Holds process-wide ad and service configuration as mutable static fields: endpoints, timeouts,
 * bid values, cache lifetimes, banner sizes, test switches and other flags. Defaults are set
 * during class initialization, and every keyed endpoint is built by appending a path and query to
 * BASE_URL at that moment. LoadOverrides replaces any field whose key appears in a server-supplied
 * JSON object, and it also pushes a few values into GSServices, AdsReason and GSSettings.
 * RefreshURLs rebuilds the endpoint strings from the current BASE_URL, so the order of the two
 * calls decides which URL values survive.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.AdsOrientation;
import com.jalnolix.gsservices.utils.AdsReason;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process read and write the same values.
 */
public class AdsSettings {

    /**
     * LoadOverrides maps the numeric ALLOWED_ORIENTATION key as 0 to All, 1 to Portrait, 2 to
     * Landscape and 3 to Rotate; any other number leaves the current value in place.
     */
    public static AdsOrientation ALLOWED_ORIENTATION = AdsOrientation.All;
    /**
     * BASE_URL and FALLBACK_URL start out as the v8 pair; nothing in this class switches either of
     * them to the v7 strings.
     */
    public static String BASE_URL_V7 = "https://api.ads.example/v7/";
    public static String BASE_URL_V7_DIRECT = "https://direct-v7.ads.example/v7/";
    public static String BASE_URL_V8 = "https://api.ads.example/v8/";
    public static String BASE_URL_V8_DIRECT  = "https://direct-v8.ads.example/v8/";
   /**
    * The endpoint fields below are concatenated from this value during static initialization, so
    * assigning BASE_URL later has no effect on them until RefreshURLs runs.
    */
   public static String BASE_URL = BASE_URL_V8;
   /**
    * Neither LoadOverrides nor RefreshURLs touches this field, so it keeps whatever value it was
    * last given.
    */
   public static String FALLBACK_URL = BASE_URL_V8_DIRECT;
   /**
    * Starts as false by Java default and becomes true only when the server sends exactly 1; a
    * value of 2 sets it to false.
    */
   public static boolean USE_SERVER_CALLBACK;
   /**
    * Each keyed endpoint ends with a trailing separator, so any text appended to it becomes the
    * next query parameter.
    */
   public static String FYBER_BID_URL = BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT = 5000; //timeout in milliseconds to wait video until prepared after shows it
    public static int PREPARE_ONE_WAIT = 100;//time out to check if video is prepared
    public static int RETRY_TIMEOUT = 10000;//time out in milliseconds to try to get form again after failed run
    public static int REWARDED_VIDEO_REQUEST_CODE = 4957;//code for rewarded video intent,must be unique
    public static int WEBVIEW_REQUEST_CODE = 4958;//code for webview intent,must be unique
    /**
     * LoadOverrides can change this code and the rewarded-video code, but not the preroll or
     * webview codes. For example, an override of 43396 would make it equal to
     * GS_REQUEST_CODE_PREROLL.
     */
    public static int GS_REQUEST_CODE = 43395;//code for gs ads
    public static String GS_BIDDER_TYPE = "GI";
    public static int GS_REQUEST_CODE_PREROLL = 43396;//code for gs ads
    public static int PREPARE_MAX_WAIT_GS = 7500; //timeout in milliseconds to wait video until prepared after shows it
    /**
     * Read with getBoolean, which accepts a JSON boolean or the strings true and false. A numeric
     * 1 here throws, which ends parsing for every later key.
     */
    public static boolean CACHE_ZIPS = true;
    /**
     * Set true only when the override equals 1.
     */
    public static boolean USE_WINS = true;
    public static String GS_BID_URL = BASE_URL + "internal?key=YOUR_API_KEY&promo=1&store=gp&";
    public static String GS_VIDEO_URL = BASE_URL + "get_video?key=YOUR_API_KEY&p=gp&";
    public static int MAX_REQUESTS = 50;
    public static int REQUESTS_TIMEOUT = 50;
    public static int BIDDER_TIMEOUT = 2000;
    /**
     * Independent of BASE_URL, so RefreshURLs leaves it alone; only the BIDDER_URL override
     * changes it.
     */
    public static String BIDDER_URL = "https://an.facebook.com/placementbid.ortb";
    /**
     * Final size names; the four BANNER_SIZE_* fields default to these, but their overrides accept
     * any string without checking it against this set.
     */
    public static final String BANNER_SMART_BIG = "BANNER_SMART_BIG";
    public static final String BANNER_SMART_SMALL = "BANNER_SMART_SMALL";
    public static final String BANNER_BIG = "BANNER_BIG";
    public static final String BANNER_SMALL = "BANNER_SMALL";
    public static final String BANNER_RECTANGLE = "BANNER_RECTANGLE";
    public static String BIDDER_REQ_ID = "GI";
    public static String BIDDER_SLOT_ID = "GISA";
    public static int IS_TEST = 0;
    public static String TEST_DEVICE_ID = "";
    /**
     * LoadOverrides has no key for this field or for SHOW_DEBUG_POPUP, so both keep their compiled
     * defaults.
     */
    public static String TEST_DEVICE_ID_ADMOB = "";
    /**
     * Overridden from an integer where any nonzero value means true, so 2 turns it on.
     */
    public static boolean TEST_ADMOB_BANNER = false;
    public static boolean SHOW_DEBUG_POPUP = false;
    public static int EVENTS_DEBUG_MODE = 0;
    public static int EVENTS_ORIENTATION_MODE = 1;
    public static int EVENTS_ANDROID_TV_MODE = 1;
    /**
     * This bid URL can be overridden by key; the three bid URLs that follow it can only change
     * through RefreshURLs.
     */
    public static String ADCOLONY_BID_URL = BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_ADCOLONY = 7500; //timeout in milliseconds to wait video until prepared after shows it
    public static String VUNGLE_BID_URL = BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
    /**
     * This wait is overridable, as are the general and GS waits; the two waits after it are not.
     */
    public static int PREPARE_MAX_WAIT_VUNGLE = 7500; //timeout in milliseconds to wait video until prepared after shows it
    public static String ADMOB_BID_URL = BASE_URL + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_ADMOB = 7500; //timeout in milliseconds to wait video until prepared after shows it
    public static String UNITY_BID_URL = BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_UNITY = 7500; //timeout in milliseconds to wait video until prepared after shows it
    public static int PREPARE_MAX_WAIT_POLLFISH = 7500; //timeout in milliseconds to wait video until prepared after shows it
    /**
     * Overridable through POLLFISH_REWARDEDVIDEO_BID, alongside the four BID_* values.
     */
    public static int POLLFISH_REWARDEDVIDEO_BID = 10;
    /**
     * Replaced whenever the server sends SHARED_FILE.
     */
    public static String SHARED_FILE = "gsadssave";
    public static String GS_SETTINGS_URL = BASE_URL + "config?key=YOUR_API_KEY&";
    public static String CONVERSION_URL = BASE_URL + "conversion?key=YOUR_API_KEY&";
    public static String ADVID_URL = BASE_URL + "advid?key=YOUR_API_KEY&";
    public static String BONUS_URL = BASE_URL + "bonus?key=YOUR_API_KEY&";
    public static String CONFIRM_URL = BASE_URL + "impression?key=YOUR_API_KEY&";
    /**
     * These three and CONFIRM_URL are overridable; RefreshURLs rebuilds CONFIRM_URL but not the
     * numbers.
     */
    public static int CONFIRM_TIMEOUT = 10;
    public static int CONFIRM_INC = 2;
    public static int CONFIRM_MAX_QUEUE = 3;
    /**
     * Path pieces are kept in fields so that RefreshURLs appends the same paths; these three URLs
     * carry no query string, unlike the keyed endpoints.
     */
    private static String purchasePath = "purchase";
    public static String VALIDATE_URL = BASE_URL + purchasePath;
    private static String getTreatPath = "get_treat";
    public static String MAGIC_URL = BASE_URL + getTreatPath;
    private static String consentPath = "consent";
    public static String CONSENT_URL = BASE_URL + consentPath;
    /**
     * LoadOverrides reads the failed and cache times with getLong. The three MAX_INTER_* and
     * CACHE_INTER_* fields have no override keys.
     */
    public static long MAX_FAILED_TIME = 60;//time to wait after failed video till new one (in seconds)
    public static long MAX_CACHE_TIME = 900;//time to update video cache
    public static long MAX_FB_CACHE_TIME = 600;//time to update facebook video cache
    /**
     * Set true only when the override equals 1, so 2 disables caching, while the same 2 enables
     * TEST_ADMOB_BANNER.
     */
    public static boolean CACHE_ENABLED = true;//use caching
    public static long MAX_INTER_FAILED_TIME = 60;//time to wait after failed video till new one (in seconds)
    public static long MAX_INTER_CACHE_TIME = 900;//time to update video cache
    public static boolean CACHE_INTER_ENABLED = true;//use caching video
    public static long MAX_GS_CACHE_TIME = 259200;//time to update cache, 3 days
    public static int FIRST_AUCTION_TIMEOUT = 15;//in sec, timeout for first settings/auction loading
    /**
     * Declared long, but the override is read with getInt, so a server value must fit in int
     * range.
     */
    public static long NEW_SESSION_TIME = 300;//time to consider that playing new session
    /**
     * All four defaults can be replaced by the matching BID_* keys.
     */
    public static int BID_NATIVE_FB = 199;
    public static int BID_NATIVE_ADMOB = 999;
    public static int BID_INTERSTITIAL_FB = 199;
    public static int BID_INTERSTITIAL_ADMOB = 999;
    public static int GS_TOTAL_MAX_SHOW = 3;
    public static boolean PREROLL_ENABLED = true;
    public static String GS_TIMER_PLACEMENT = "GI_TIMER";
    public static boolean GS_TIMER_USED = true;
    public static String DISABLE_FAILED_INTEGRATION = "";
    public static int ONE_ITEM_AUCTION = 1;
    /**
     * The five payment values below are all overridable as integers.
     */
    public static int PAY_RETRY = 30;
    public static int PAY_INCREASE = 2;
    public static int PAY_MAX_RETRY = 360;
    public static int PAY_QUEUE_BLOCKED = 0;
    public static int GSPAY_PAY_RETRY = 1;
    /**
     * No override key exists for this default or for ADS_NETWORK_WAIT's compiled value other than
     * the ADS_NETWORK_WAIT key, which sets true only on 1.
     */
    public static String ADS_DEFAULT_INTERSTITIAL = "def";
    public static boolean ADS_NETWORK_WAIT = false;
    public static String BANNER_PROVIDER = "ADMOB-B";
    public static int BIG_SCREEN_DP = 960;
    public static String BANNER_SIZE_LANDSCAPE_SMALL = BANNER_SMALL;
    public static String BANNER_SIZE_LANDSCAPE_BIG = BANNER_BIG;
    public static String BANNER_SIZE_PORTRAIT_SMALL = BANNER_SMART_SMALL;
    public static String BANNER_SIZE_PORTRAIT_BIG = BANNER_SMART_BIG;
    /**
     * The application and pool identifiers have no override keys; the sender flags, stream name
     * and time-zone value do.
     */
    public static String AWS_APP_ID = "";
    public static String AWS_COGNITO_POOL_ID = "";
    public static int AWS_SENDER_PINPOINT = 1;
    public static int AWS_SENDER_KINESIS = 0;
    public static String AWS_SENDER_KINESIS_DATA_STREAM = "data-stream-pinpoint-test";
    public static int AWS_SERVER_TIME_UTC_ZONE = 0;

    /**
     * Keys are checked one at a time, and a missing key keeps the current value. All reads share
     * one try block, so the first read that throws is logged and skips every key after it, while
     * the assignments already made stay in place. For example, if PREPARE_MAX_WAIT holds a
     * non-numeric string, FYBER_BID_URL is applied and everything from PREPARE_ONE_WAIT on is not.
     */
    public static void LoadOverrides(JSONObject json) {
        // A null object changes no setting.
        if(json == null) return;

        try {
            if(json.has("FYBER_BID_URL")) FYBER_BID_URL = json.getString("FYBER_BID_URL");
            if(json.has("PREPARE_MAX_WAIT")) PREPARE_MAX_WAIT = json.getInt("PREPARE_MAX_WAIT");
            if(json.has("PREPARE_ONE_WAIT")) PREPARE_ONE_WAIT = json.getInt("PREPARE_ONE_WAIT");
            if(json.has("RETRY_TIMEOUT")) RETRY_TIMEOUT = json.getInt("RETRY_TIMEOUT");

            if(json.has("REWARDED_VIDEO_REQUEST_CODE")) REWARDED_VIDEO_REQUEST_CODE = json.getInt("REWARDED_VIDEO_REQUEST_CODE");
            if(json.has("GS_REQUEST_CODE")) GS_REQUEST_CODE = json.getInt("GS_REQUEST_CODE");
            if(json.has("CACHE_ZIPS")) CACHE_ZIPS = json.getBoolean("CACHE_ZIPS");
            if(json.has("GS_BID_URL")) GS_BID_URL = json.getString("GS_BID_URL");
            if(json.has("GS_VIDEO_URL")) GS_VIDEO_URL = json.getString("GS_VIDEO_URL");
            if(json.has("MAX_REQUESTS")) MAX_REQUESTS = json.getInt("MAX_REQUESTS");
            if(json.has("REQUESTS_TIMEOUT")) REQUESTS_TIMEOUT = json.getInt("REQUESTS_TIMEOUT");
            if(json.has("BIDDER_TIMEOUT")) BIDDER_TIMEOUT = json.getInt("BIDDER_TIMEOUT");
            if(json.has("BIDDER_URL")) BIDDER_URL = json.getString("BIDDER_URL");
            if(json.has("BIDDER_REQ_ID")) BIDDER_REQ_ID = json.getString("BIDDER_REQ_ID");
            if(json.has("BIDDER_SLOT_ID")) BIDDER_SLOT_ID = json.getString("BIDDER_SLOT_ID");
            if(json.has("IS_TEST")) IS_TEST = json.getInt("IS_TEST");
            if(json.has("TEST_DEVICE_ID")) TEST_DEVICE_ID = json.getString("TEST_DEVICE_ID");
            // Nonzero test here, unlike the equals-one tests used for CACHE_ENABLED, USE_WINS and
            // others.
            if(json.has("TEST_ADMOB_BANNER")) TEST_ADMOB_BANNER = json.getInt("TEST_ADMOB_BANNER") != 0;
            if(json.has("EVENTS_DEBUG_MODE")) EVENTS_DEBUG_MODE = json.getInt("EVENTS_DEBUG_MODE");
            if(json.has("EVENTS_ORIENTATION_MODE")) EVENTS_ORIENTATION_MODE = json.getInt("EVENTS_ORIENTATION_MODE");
            if(json.has("EVENTS_ANDROID_TV_MODE")) EVENTS_ANDROID_TV_MODE = json.getInt("EVENTS_ANDROID_TV_MODE");
            // Not stored in a field of this class; the flag is passed to GSServices.SetLogging
            // immediately.
            if(json.has("DEBUG_LOGGING")) GSServices.SetLogging(json.getInt("DEBUG_LOGGING") != 0);

            if(json.has("ADCOLONY_BID_URL")) ADCOLONY_BID_URL = json.getString("ADCOLONY_BID_URL");
            if(json.has("PREPARE_MAX_WAIT_ADCOLONY")) PREPARE_MAX_WAIT_ADCOLONY = json.getInt("PREPARE_MAX_WAIT_ADCOLONY");
            if(json.has("PREPARE_MAX_WAIT_GS")) PREPARE_MAX_WAIT_GS = json.getInt("PREPARE_MAX_WAIT_GS");
            if(json.has("PREPARE_MAX_WAIT_VUNGLE")) PREPARE_MAX_WAIT_VUNGLE = json.getInt("PREPARE_MAX_WAIT_VUNGLE");

            if(json.has("SHARED_FILE")) SHARED_FILE = json.getString("SHARED_FILE");
            // Writes into AdsReason rather than into this class.
            if(json.has("GS_AUCTION_TIMEOUT")) AdsReason.GS_AUCTION_TIMEOUT = json.getInt("GS_AUCTION_TIMEOUT");
            if(json.has("ALLOWED_ORIENTATION")) {
                int orientation = json.getInt("ALLOWED_ORIENTATION");

                // These are separate ifs rather than an else chain, but at most one can match a
                // given number.
                if(orientation == 0) {
                    ALLOWED_ORIENTATION = AdsOrientation.All;
                }
                if(orientation == 1) {
                    ALLOWED_ORIENTATION = AdsOrientation.Portrait;
                }
                if(orientation == 2) {
                    ALLOWED_ORIENTATION = AdsOrientation.Landscape;
                }
                if(orientation == 3) {
                    ALLOWED_ORIENTATION = AdsOrientation.Rotate;
                }
            }

            // The three times are read as long values in seconds, matching the field declarations.
            if(json.has("MAX_FAILED_TIME")) MAX_FAILED_TIME = json.getLong("MAX_FAILED_TIME");
            if(json.has("MAX_CACHE_TIME")) MAX_CACHE_TIME = json.getLong("MAX_CACHE_TIME");
            if(json.has("MAX_FB_CACHE_TIME")) MAX_FB_CACHE_TIME = json.getLong("MAX_FB_CACHE_TIME");
            // Only the exact integer 1 enables caching; any other number disables it.
            if(json.has("CACHE_ENABLED")) CACHE_ENABLED = json.getInt("CACHE_ENABLED") == 1;


            if(json.has("MAX_GS_CACHE_TIME")) MAX_GS_CACHE_TIME = json.getLong("MAX_GS_CACHE_TIME");
            if(json.has("FIRST_AUCTION_TIMEOUT")) FIRST_AUCTION_TIMEOUT = json.getInt("FIRST_AUCTION_TIMEOUT");
            if(json.has("NEW_SESSION_TIME")) NEW_SESSION_TIME = json.getInt("NEW_SESSION_TIME");
            if(json.has("GS_TOTAL_MAX_SHOW")) GS_TOTAL_MAX_SHOW = json.getInt("GS_TOTAL_MAX_SHOW");

            if(json.has("DISABLE_FAILED_INTEGRATION")) DISABLE_FAILED_INTEGRATION = json.getString("DISABLE_FAILED_INTEGRATION");
            // Both flags use getBoolean, so they need JSON booleans or boolean strings rather than
            // 0 or 1.
            if(json.has("PREROLL_ENABLED")) PREROLL_ENABLED = json.getBoolean("PREROLL_ENABLED");
            if(json.has("GS_TIMER_USED")) GS_TIMER_USED = json.getBoolean("GS_TIMER_USED");
            // The equals-one rule means an override of 2 turns the server callback off.
            if(json.has("USE_SERVER_CALLBACK")) USE_SERVER_CALLBACK = json.getInt("USE_SERVER_CALLBACK") == 1;
            if(json.has("CONFIRM_URL")) CONFIRM_URL = json.getString("CONFIRM_URL");
            if(json.has("CONFIRM_TIMEOUT")) CONFIRM_TIMEOUT = json.getInt("CONFIRM_TIMEOUT");
            if(json.has("CONFIRM_INC")) CONFIRM_INC = json.getInt("CONFIRM_INC");
            if(json.has("CONFIRM_MAX_QUEUE")) CONFIRM_MAX_QUEUE = json.getInt("CONFIRM_MAX_QUEUE");
            if(json.has("USE_WINS")) USE_WINS = json.getInt("USE_WINS") == 1;


            if(json.has("BID_NATIVE_FB")) BID_NATIVE_FB = json.getInt("BID_NATIVE_FB");
            if(json.has("BID_NATIVE_ADMOB")) BID_NATIVE_ADMOB = json.getInt("BID_NATIVE_ADMOB");
            if(json.has("BID_INTERSTITIAL_FB")) BID_INTERSTITIAL_FB = json.getInt("BID_INTERSTITIAL_FB");
            if(json.has("BID_INTERSTITIAL_ADMOB")) BID_INTERSTITIAL_ADMOB = json.getInt("BID_INTERSTITIAL_ADMOB");
            if(json.has("POLLFISH_REWARDEDVIDEO_BID")) POLLFISH_REWARDEDVIDEO_BID = json.getInt("POLLFISH_REWARDEDVIDEO_BID");

            // A deprecated bid key is only reported and never assigned. The alert goes through the
            // service instance when one exists, and to the error log otherwise; parsing continues
            // either way.
            if(json.has("BID_INTERSTITIAL_MOPUB")) {
                if(GSServices.GetInstance() != null) {
                    GSServices.GetInstance().AlertError("AdsSettingsLoader: attempt use deprecated Mopub setting, please switch off in settings", "settings_loader_mopub");
                }
                else {
                    GSLogger.e("AdsSettings::LoadOverrides: attempt use deprecated Mopub setting, please switch off in settings");
                }
            }

            // Only a warning is logged; the value is not used.
            if(json.has("LOAD_COUNTRY")) {
                GSLogger.w("AdsSettingsLoader: LoadOverrides: LOAD_COUNTRY is passed from the server, but it is deprecated");
            }

            if(json.has("ONE_ITEM_AUCTION")) ONE_ITEM_AUCTION = json.getInt("ONE_ITEM_AUCTION");
            // Writes into GSSettings rather than into this class.
            if(json.has("REMOTE_CONFIG_CACHE")) GSSettings.REMOTE_CONFIG_CACHE = json.getInt("REMOTE_CONFIG_CACHE");

            if(json.has("PAY_RETRY")) PAY_RETRY = json.getInt("PAY_RETRY");
            if(json.has("PAY_INCREASE")) PAY_INCREASE = json.getInt("PAY_INCREASE");
            if(json.has("PAY_MAX_RETRY")) PAY_MAX_RETRY = json.getInt("PAY_MAX_RETRY");
            if(json.has("PAY_QUEUE_BLOCKED")) PAY_QUEUE_BLOCKED = json.getInt("PAY_QUEUE_BLOCKED");
            if(json.has("GSPAY_PAY_RETRY")) GSPAY_PAY_RETRY = json.getInt("GSPAY_PAY_RETRY");
            if(json.has("ADS_NETWORK_WAIT")) ADS_NETWORK_WAIT = json.getInt("ADS_NETWORK_WAIT") == 1;
            if(json.has("BANNER_PROVIDER")) BANNER_PROVIDER = json.getString("BANNER_PROVIDER");
            if(json.has("BIG_SCREEN_DP")) {
                BIG_SCREEN_DP = json.getInt("BIG_SCREEN_DP");
            }

            // Any string is accepted, including one that matches none of the banner constants.
            if(json.has("BANNER_SIZE_LANDSCAPE_SMALL")) {
                BANNER_SIZE_LANDSCAPE_SMALL = json.getString("BANNER_SIZE_LANDSCAPE_SMALL");
            }

            if(json.has("BANNER_SIZE_LANDSCAPE_BIG")) {
                BANNER_SIZE_LANDSCAPE_BIG = json.getString("BANNER_SIZE_LANDSCAPE_BIG");
            }

            if(json.has("BANNER_SIZE_PORTRAIT_SMALL")) {
                BANNER_SIZE_PORTRAIT_SMALL = json.getString("BANNER_SIZE_PORTRAIT_SMALL");
            }

            if(json.has("BANNER_SIZE_PORTRAIT_BIG")) {
                BANNER_SIZE_PORTRAIT_BIG = json.getString("BANNER_SIZE_PORTRAIT_BIG");
            }

            if(json.has("AWS_SENDER_PINPOINT")) {
                AWS_SENDER_PINPOINT = json.getInt("AWS_SENDER_PINPOINT");
            }
            if(json.has("AWS_SENDER_KINESIS")) {
                AWS_SENDER_KINESIS = json.getInt("AWS_SENDER_KINESIS");
            }
            if(json.has("AWS_SENDER_KINESIS_DATA_STREAM")) {
                AWS_SENDER_KINESIS_DATA_STREAM = json.getString("AWS_SENDER_KINESIS_DATA_STREAM");
            }
            if(json.has("AWS_SERVER_TIME_UTC_ZONE")) {
                AWS_SERVER_TIME_UTC_ZONE = json.getInt("AWS_SERVER_TIME_UTC_ZONE");
            }
        }
        catch(Exception e) {
            // Only the exception message is logged; nothing is rethrown and earlier assignments
            // are not undone.
            GSLogger.e("AdsSettings::LoadOverrides: exception during parsing: " + e.getMessage());
        }
    }


    /**
     * Rebuilds the BASE_URL-derived endpoints from the current BASE_URL, so call it after changing
     * the base. It overwrites any URL overrides: running it after LoadOverrides discards a
     * CONFIRM_URL sent by the server. BIDDER_URL and FALLBACK_URL are not touched.
     */
    public static void RefreshURLs() {
        FYBER_BID_URL = BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
        GS_BID_URL = BASE_URL + "internal?key=YOUR_API_KEY&store=gp&promo=1&";
        GS_VIDEO_URL = BASE_URL + "get_video?key=YOUR_API_KEY&";
        ADCOLONY_BID_URL = BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
        VUNGLE_BID_URL = BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
        ADMOB_BID_URL = BASE_URL + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
        UNITY_BID_URL = BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
        GS_SETTINGS_URL = BASE_URL + "config?key=YOUR_API_KEY&";
        CONVERSION_URL = BASE_URL + "conversion?key=YOUR_API_KEY&";
        ADVID_URL = BASE_URL + "advid?key=YOUR_API_KEY&";
        BONUS_URL = BASE_URL + "bonus?key=YOUR_API_KEY&";
        CONFIRM_URL = BASE_URL + "impression?key=YOUR_API_KEY&";
        VALIDATE_URL = BASE_URL + purchasePath;
        MAGIC_URL = BASE_URL + getTreatPath;
        CONSENT_URL = BASE_URL + consentPath;
    }

    /**
     * Fixed reason strings, final and not overridable by LoadOverrides.
     */
    public static final String FAIL_REASON_BATCH_FAILED = "Failed batch";
    public static final String FAIL_REASON_DOWNLOAD_VIDEO = "Failed to download video";
    public static final String FAIL_REASON_DOWNLOAD_FINAL = "Failed to download final";
    public static final String FAIL_REASON_DISPLAYER_NOT_PREPARED = "Video is not prepared for displayer";
    public static final String FAIL_REASON_NOT_PREPARED = "Has bid but video not prepared";
    public static final String FAIL_REASON_TIMER_NOT_READY = "Timeout not passed";
    public static final String FAIL_REASON_NON_200 = "Batch non-200";
}
