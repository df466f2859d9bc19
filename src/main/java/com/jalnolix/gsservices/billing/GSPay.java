package com.jalnolix.gsservices.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.IGSGameplayListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUIThreadRunnable;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * GS Pay <br>
 * Pay service for stores integrations purpose
 *
 */
@SuppressWarnings("unused")
public abstract class GSPay {

    /** Google implementation name */
    public static final String mImplNameGoogle = "Google";
    /** Amazon implementation name */
    public static final String mImplNameAmazon = "Amazon";
    /** Samsung implementation name*/
    public static final String mImplNameSamsung = "Samsung";
    /** Huawei implementation name */
    public static final String mImplNameHuawei = "Huawei";
    /** Cloud implementation name */
    public static final String mImplNameCloud = "Cloud";
    /** Facebook implementation name */
    public static final String mImplNameFacebook = "Facebook";

    // Service
    /** Pointer to main services */
    protected GSServices mServices;
    /** Pointer to main listener */
    private GSPayListener mListener = null;

    // Implementation
    /** Registered SKUs */
    private final Set<String> mRegisteredSKUs = new HashSet<>();

    // Stats
    /** Stats: Event: implementation is inited <br>
     * Parameters: __implementation__, __version__ */
    protected final String EVENT_INIT = "gspay_init";
    /** Stats: Event: started query registered products <br>
     * Parameters: __requested__ */
    protected final String EVENT_QUERY_PRODUCTS_STARTED = "gspay_query_products_started";
    /** Stats: Event: finished query registered products <br>
     * Parameters: __requested__, __returned__ */
    protected final String EVENT_QUERY_PRODUCTS_FINISHED = "gspay_query_products_finished";
    /** Stats: Event: query registered products are failed <br>
     * Parameters: __requested__, __fail_reason__, __full_error_info__ */
    protected final String EVENT_QUERY_PRODUCTS_FAILED = "gspay_query_products_failed";
    /** Stats: Event: started purchase <br>
     * Parameters: __implementation__, __version__, __sku__, __request_id__ */
    protected final String EVENT_PURCHASE_STARTED = "gspay_purchase_started";
    /** Stats: Event: purchase is declined as the system is turned off from the server
     * Parameters: __implementation__, __version__, __sku__, __request_id__ */
    protected final String EVENT_PURCHASE_DISABLED = "gspay_purchase_disabled";
    /** Stats: Event: purchase is failed with unavailable SKU
     * Parameters: __implementation__, __version__, __sku__, __request_id__ */
    protected final String EVENT_PURCHASE_UNAVAILABLE_SKU = "gspay_purchase_unavailable_sku";
    /** Stats: Event: purchase is failed as system is not ready
     * Parameters: __implementation__, __version__, __sku__, __request_id__, __unready_reason__ */
    protected final String EVENT_PURCHASE_NOT_READY = "gspay_purchase_not_ready";
    /** Stats: Event: purchase is succeeded <br>
     * Parameters: __implementation__, __version__, __sku__, __quantity__, __request_id__, __receipt_id__, __full_info__ */
    protected final String EVENT_PURCHASE_SUCCEEDED = "gspay_purchase_succeeded";
    /** Stats: Event: purchase is failed <br>
     * Parameters: __implementation__, __version__, __sku__, __request_id__, __receipt_id__, __fail_reason__, __full_error_info__ */
    protected final String EVENT_PURCHASE_FAILED = "gspay_purchase_failed";
    /** Stats: Event: user is set <br>
     * Parameters: __implementation__, __user__, __market__ */
    protected final String EVENT_USER_UPDATED = "gspay_user_updated";
    /** Stats: Event: purchase validation is started <br>
     * Parameters: __implementation__, __version__, __user__, __sku__, __receipt_id__, __background_mode__, __request_id__, __full_info__ */
    protected final String EVENT_VALIDATION_STARTED = "gspay_validation_started";
    /** Stats: Event: purchase validation is succeeded <br>
     * Parameters: __implementation__, __version__, __user__, __sku__, __receipt_id__, __background_mode__, __request_id__, __full_info__, __validation_answer__, __status__, __validation_attempts__ */
    protected final String EVENT_VALIDATION_SUCCEEDED = "gspay_validation_succeeded";
    /** Stats: Event: purchase validation is failed <br>
     * Parameters: __implementation__, __version__, __user__, __sku__, __receipt_id__, __background_mode__, __request_id__, __full_info__, __validation_answer__, __status__ */
    protected final String EVENT_VALIDATION_FAILED = "gspay_validation_failed";
    /** Stats: Event: purchase validation is errored <br>
     * Parameters: __implementation__, __version__, __user__, __sku__, __receipt_id__, __background_mode__, __request_id__, __full_info__, __validation_answer__ */
    protected final String EVENT_VALIDATION_ERRORED = "gspay_validation_errored";
    /** Stats: Event: purchase validation is skipped <br>
     * Parameters: __implementation__, __version__, __user__, __sku__, __receipt_id__, __background_mode__, __request_id__, __full_info__, __validation_attempts__, __validation_skip_reason__ */
    protected final String EVENT_VALIDATION_SKIPPED = "gspay_validation_skipped";
    /** Stats key: implementation name */
    protected final String EVENT_KEY_IMPLEMENTATION = "implementation";
    /** Stats key: library version */
    protected final String EVENT_KEY_VERSION = "version";
    /** Stats key: requested SKUs amount */
    protected final String EVENT_KEY_QUERY_PRODUCTS_REQUESTED = "requested";
    /** Stats key: returned (succeeded) SKUs amount */
    protected final String EVENT_KEY_QUERY_PRODUCTS_RETURNED = "returned";
    /** Stats key: product SKU code */
    protected final String EVENT_KEY_SKU = "sku";
    /** Stats key: Product quantity */
    protected final String EVENT_KEY_QUANTITY = "quantity";
    /** Stats key: Request ID */
    protected final String EVENT_KEY_REQUEST_ID = "request_id";
    /** Stats key: Receipt ID <br>
     * Parameter description: unique key in validation process */
    protected final String EVENT_KEY_RECEIPT_ID = "receipt_id";
    /** Stats key: purchase fail reason code <br>
     * Parameter description: GSPayFailReason enum toString */
    protected final String EVENT_KEY_FAIL_REASON = "fail_reason";
    /** Stats key: purchase fail error full information <br>
     * Parameter description: here you can find full error description */
    protected final String EVENT_KEY_FULL_ERROR_INFO = "full_error_info";
    /** Stats key: user id */
    protected final String EVENT_KEY_USER = "user";
    /** Stats key: market id that is used in validation */
    protected final String EVENT_KEY_MARKET = "market";
    /** Stats key: full information about the purchase that is received JSON string */
    protected final String EVENT_KEY_FULL_INFO = "full_info";
    /** Stats key: answer from the validation server */
    protected final String EVENT_KEY_VALIDATION_ANSWER = "validation_answer";
    /** Stats key: amount of validation attempt */
    protected final String EVENT_KEY_VALIDATION_ATTEMPTS = "validation_attempts";
    /** Stats key: part of answer from the validation server <br>
     * Parameter description: contains "status" field in JSON answer */
    protected final String EVENT_KEY_STATUS = "status";
    /** Stats key: validation runs in background mode (no attempts counting and no retries) */
    protected final String EVENT_KEY_BACKGROUND_MODE = "background_mode";
    /** Stats key: Reason for the validation skip */
    protected final String EVENT_KEY_VALIDATION_SKIP_REASON = "validation_skip_reason";
    /** Stats key: Reason when GSPay is not ready */
    protected final String EVENT_KEY_UNREADY_REASON = "unready_reason";

    // Settings
    /** Settings file name */
    protected final String FILENAME_SETTINGS = "gi.pay";
    /** Console tag for logging */
    protected final String FILENAME_LOG_TAG = "GSPay [main]";
    /** Server setting enabled/disabled */
    protected final String SETTING_ENABLED = "gspay_enabled";
    /** Server setting QAPU enabled/disabled */
    protected final String SETTING_QAPU_ENABLED = "gspay_qapu";
    /** Local setting to hold cached products save timestamp */
    protected final String SETTING_CACHE_SAVE_TS = "gspay_cache_save_ts";

    /** Flag that shows if the system in general is enabled or not */
    protected AtomicBoolean mEnabled = new AtomicBoolean(true);
    /** Flag that allows to run test validation on sandbox */
    protected boolean mServerValidationTestMode = false;
    /** Flag to use 'query and purchase unavailable' flow when a product isn't available yet */
    protected AtomicBoolean mQAPUEnabled = new AtomicBoolean(false);
    /** Service: payments database */
    protected GSPayDatabase mDatabase = null;

    // Validation
    /** Flag shows if validation retry is queued */
    private boolean mRetryQueued = false;
    /** Unused flag */
    private final boolean mReserved = false;
    /** Background thread that is responsible for sending failed purchases to server */
    private Thread mRetryThread = null;
    /** Amount of attempts done for validation */
    private int mValidationAttempts = 0;

    // current purchases
    protected String mCurrentPurchaseRequestID = "";
    protected String mCurrentPurchaseSKU = "";
    protected String mCurrentPurchasePayload = "";
    protected String mCurrentQAPURequestID = "";
    protected String mCurrentQAPUSKU = "";
    protected String mCurrentQAPUPayload = "";

    // Cache
    /** Current flag to load cached products server side */
    private boolean mLoadCachedProducts = true;
    /** Flag to query products on change of readiness */
    private boolean mQueryOnReadiness = false;

    /**
     * User information storage
     */
    protected class User {
        /** User ID last set through SetUser() */
        private String mUserID = "";
        /** User store last set through SetUser() */
        private String mUserStore = "";

        /**
         * Get user ID string
         *
         * @return user ID string
         */
        public synchronized String GetUserID() {
            return mUserID;
        }

        /**
         * Get user store (market) string
         *
         * @return user store string
         */
        public synchronized String GetUserStore() {
            return mUserStore;
        }

        /**
         * Callable before Init: the values are stored, but the stats event and listener callback
         * are skipped and not replayed later. The listener runs while this object's lock is held.
         */
        public synchronized void SetUser(String newUserID, String newUserStore) {
            GSLogger.d(FILENAME_LOG_TAG + ": SetUser: userID (" + newUserID + "), store (" + mUserStore + ")");
            mUserID = newUserID;
            mUserStore = newUserStore;
            if (mServices != null) {
                mServices.RecordInnerEvent(new AdsEvent(EVENT_USER_UPDATED)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_USER, newUserID)
                        .With(EVENT_KEY_MARKET, newUserStore)
                );
            } else {
                GSLogger.e(FILENAME_LOG_TAG + ": SetUser: services or stats aren't initialized, too early to set up user, wait for Init()");
            }
            if (mListener != null){
                try {
                    mListener.OnUserSet(newUserID, newUserStore);
                } catch (Exception exception) {
                    GSLogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing user callback: " + exception.getMessage());
                }
            } else {
                GSLogger.e(FILENAME_LOG_TAG + ": SetUser: listener isn't initialized, too early to set up user, wait for Init()");
            }
        }
    }

    /**
     * User information storage
     */
    protected User mUser = null;

    public GSPay(GSServices services) {
        // Runs before mServices is set and before the subclass constructor body, so overrides of
        // IsSandbox, GetVersion, GetName, IsQAPUSupported, IsCachedProductsSupported and the cache
        // methods called from this constructor must not rely on subclass fields.
        GSLogger.d(FILENAME_LOG_TAG + ": constructor: created (sandbox: " + IsSandbox() + ", version: " + GetVersion() + ")");
        mServices = services;
        mUser = new User();
        // Value stored from an earlier run; until settings arrive, a missing value means enabled
        // and anything other than exactly "1" means disabled.
        mEnabled.set(mServices.GetLocalSettingString(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_ENABLED, "1")
                .contentEquals("1"));
        // A missing stored value falls back to what the implementation supports.
        mQAPUEnabled.set(mServices.GetLocalSettingString(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_QAPU_ENABLED,
                IsQAPUSupported() ? "1" : "0").contentEquals("1"));
        // Product structures are created before the cache load below fills them.
        CreateProductsImpl();
        if (IsCachedProductsSupported()) {
            updateLoadCachedProductsFlag();
            // The load is attempted only when the flag allows it; a successful load schedules its
            // expiry check.
            if (mLoadCachedProducts && CachedProductsLoadImpl()) {
                GSLogger.d(FILENAME_LOG_TAG + ": constructor: cached products loaded");
                checkCachedProducts();
            }
        }
    }

    /**
     * Get human-readable implementation name
     *
     * @return implementation name
     */
    public abstract String GetName();

    /**
     * Get implementation version
     *
     * @return version string
     */
    public abstract String GetVersion();

    /**
     * Get currency unit of a SKU
     *
     * @param sku product's SKU code to get currency unit in a string form
     * @return currency unit string
     */
    public abstract String GetCurrencyUnit(String sku);

    /**
     * Get currency code of a SKU
     *
     * @param sku product's SKU code to get currency code in a string form
     * @return currency code string
     */
    public abstract String GetCurrencyCode(String sku);

    /**
     * Get price with currency as string
     *
     * @param sku product's SKU code to get price in a string form
     * @return price with currency
     */
    public abstract String GetPriceWithCurrency(String sku);

    /**
     * Get price as double
     *
     * @param sku product's SKU to get price as double
     * @return product's price as double
     */
    public abstract double GetPriceAsDouble(String sku);

    /**
     * Get raw price string
     *
     * @param sku product's SKU code to get price in a string form
     * @return price without currency code
     */
    public abstract String GetPriceAsString(String sku);

    /**
     * Get title of a SKU
     *
     * @param sku product's SKU code to get title in a string form
     * @return title of the product
     */
    public abstract String GetTitle(String sku);

    /**
     * Get description of a SKU
     * @param sku product's SKU code to get description in a string form
     * @return description of the product
     */
    public abstract String GetDescription(String sku);

    /**
     * Init with the listener and open the payments database
     */
    public void Init(Activity context, GSPayListener listener) {
        GSLogger.d(FILENAME_LOG_TAG + ": Init");
        mServices.RecordInnerEvent(new AdsEvent(EVENT_INIT)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
        );
        // mListener and mDatabase stay null until here, so listener callbacks and database calls
        // made before Init go nowhere or throw.
        mListener = listener;
        mDatabase = new GSPayDatabase(context.getApplicationContext());
        // Opens the database just created, then reports the initial readiness and runs any query
        // deferred during construction.
        OnResume();
        OnReadinessChanged();
    }

    /**
     * Query all items were registered through RegisterProduct methods
     * <br><br>
     * Note: You have to wait until callback to Listener is fired,
     * before requesting <i>Purchase()</i> or getting product's information like
     * <i>IsAvailable()</i>, <i>GetPrice...()</i> and so on.
     *
     * @return true if started successfully, false if there is some problem
     * like no registered products or the system isn't ready
     */
    public boolean QueryRegisteredProducts() {
        // Works on a copy so the logged and recorded counts match even if products are registered
        // concurrently.
        final Set<String> skus = GetSKUs();
        final String spacer = ": ";
        GSLogger.d(FILENAME_LOG_TAG + ": QueryRegisteredProducts: mSKUs amount is " + skus.size() + spacer + skus.toString());
        boolean started = false;
        if (!skus.isEmpty()) {
            if (mEnabled.get()) {
                if (IsReady()) {
                    started = QueryRegisteredProductsImpl();
                } else {
                    GSLogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: Payments system isn't ready (" + GetUnreadyReason() + ")");
                }
            } else {
                GSLogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: Payments system is disabled");
            }
        } else {
            GSLogger.w(FILENAME_LOG_TAG + ": QueryRegisteredProducts: No products registered, nothing to query.");
        }
        GSLogger.d(FILENAME_LOG_TAG + ": QueryRegisteredProducts: started = " + started);
        if (started) {
            mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_STARTED)
                    .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, skus.size()));
            // A deferred query is cancelled only once a query has really started.
            mQueryOnReadiness = false;
        }
        return started;
    }

    /**
     * Check if the purchase is available
     * @param sku product's SKU code to check
     * @return true if the product is available, false if it is not.
     */
    public abstract boolean IsAvailable(String sku);

    /**
     * Check if the system is ready for the purchases
     *
     * @return true if it it is ready, false otherwise
     */
    public boolean IsReady() {
        return mEnabled.get();
    }

    /**
     * Get current unready reason, use it only if <b>IsReady()</b> returns <b>false</b>
     * @return description of unready reason
     */
    public String GetUnreadyReason(){
        // Only the disabled cause is named here; any other cause for which an overriding IsReady
        // returns false reads as "Unknown".
        if (IsReady()){
            return "Empty (it is ready)";
        }
        if (!mEnabled.get()){
            return "Disabled from server";
        }
        return "Unknown";
    }

    /**
     * Check if the sandbox mode is enabled or disabled
     *
     * @return true if the sandbox mode is enabled
     */
    public abstract boolean IsSandbox();

    /**
     * Start purchase workflow with the callback
     * <br><br>
     * Note: this method is async, you have to wait for Listener to get callback
     * <br><br>
     * Note: if you passing product that isn't available, you'll get error in callback
     *
     * @param sku product's SKU code to purchase
     * @return request ID of the workflow or a description of why it wasn't started
     */
    public String Purchase(String sku){
        return Purchase(sku, "");
    }

    /**
     * Start purchase workflow with the callback
     * <br><br>
     * Note: this method is async, you have to wait for Listener to get callback
     * <br><br>
     * Note: if you passing product that isn't available, you'll get error in callback
     *
     * @param sku product's SKU code to purchase
     * @param payload payload passed back in the callbacks
     * @return request ID of the workflow or a description of why it wasn't started
     */
    public String Purchase(String sku, String payload) {
        GSLogger.d(FILENAME_LOG_TAG + ": Purchase: " + sku + " (payload: '" + payload + "')");
        // The returned text is either a request ID (from the store, or a UUID for QAPU) or a short
        // reason such as "GSPay disabled"; both are plain strings.
        String requestID = "unknown";
        if (!mEnabled.get()){
            requestID = "GSPay disabled";
            GSLogger.w(FILENAME_LOG_TAG + ": Purchase: Payments system is disabled");
            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_DISABLED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, requestID));
            final String internalRequestID = requestID;
            // The failure callback never runs inside this call: it is posted to the main looper
            // with a 1000 ms delay and carries the same text returned here as its request ID.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> notifyDisabledPurchase(sku, internalRequestID, payload),
                    1000);
            return requestID;
        }

        if (!IsReady()){
            final String unreadyReason = GetUnreadyReason();
            requestID = "GSPay isn't ready (" + unreadyReason + ")";
            GSLogger.w(FILENAME_LOG_TAG + ": Purchase: Payments system isn't ready (" + unreadyReason + ")");
            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_NOT_READY)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, requestID)
                    .With(EVENT_KEY_UNREADY_REASON, unreadyReason));
            final String internalRequestID = requestID;
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> notifyUnreadyPurchase(sku, internalRequestID, payload, unreadyReason),
                    1000
            );
            return requestID;
        }

        boolean queriedProduct = false;
        if (IsAvailable(sku)){
            // PurchaseImpl is expected to call OnPurchaseImplRequestIDSet before it returns; that
            // callback reads these two fields to create the payload record, so they have to be set
            // before PurchaseImpl runs.
            mCurrentPurchaseSKU = sku;
            mCurrentPurchasePayload = payload;
            PurchaseImpl(sku);
            // When PurchaseImpl reported no request ID before returning, the caller gets "unknown"
            // and this class creates no payload record for the purchase.
            if (mCurrentPurchaseRequestID.isEmpty()){
                GSLogger.e(FILENAME_LOG_TAG + ": Purchase: OnPurchaseImplRequestIDSet wasn't called within PurchaseImpl");
                mCurrentPurchaseRequestID = "unknown";
            }
            requestID = mCurrentPurchaseRequestID;
            // Cleared right after the call so the next Purchase starts from empty fields and the
            // empty check above keeps its meaning.
            mCurrentPurchaseRequestID = "";
            mCurrentPurchaseSKU = "";
            mCurrentPurchasePayload = "";
        } else {
            // Query and Purchase Unavailable
            if (mQAPUEnabled.get()){
                // Only one QAPU flow can be pending; while mCurrentQAPUSKU is set, any other
                // unavailable SKU gets the "unavailable SKU" result.
                if (mCurrentQAPUSKU.isEmpty()) {
                    // Registered so later QueryRegisteredProducts calls keep including this SKU.
                    RegisterProduct(sku);
                    queriedProduct = QueryProductImpl(sku);
                    GSLogger.d("GSPayGoogle [main]: Purchase: query product and QAPU flow started: " + queriedProduct);
                    if (queriedProduct){
                        // A QAPU request ID is a random UUID made here, as no store purchase has
                        // been launched yet.
                        requestID = UUID.randomUUID().toString();
                        GSLogger.d("GSPayGoogle [main]: Purchase: QAPU flow detected, request ID created: " + requestID);
                        mCurrentQAPUSKU = sku;
                        mCurrentQAPUPayload = payload;
                        mCurrentQAPURequestID = requestID;
                    }
                }
            }

            if (!queriedProduct){
                requestID = "unavailable SKU";
                GSLogger.w(FILENAME_LOG_TAG + ": Purchase: Product isn't available");
                mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_UNAVAILABLE_SKU)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
                        .With(EVENT_KEY_SKU, sku)
                        .With(EVENT_KEY_REQUEST_ID, requestID));
                final String internalRequestID = requestID;
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> notifyUnavailablePurchase(sku, internalRequestID, payload),
                        1000
                );

                return requestID;
            }
        }

        // A QAPU start records no started event here; it is recorded when
        // OnQueryRegisteredProductsImplFinished re-enters Purchase with the SKU now available.
        if (!queriedProduct) {
            mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_STARTED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_REQUEST_ID, requestID));
        }
        return requestID;
    }

    /**
     * Get Pay database status for the specific purchase
     * @param requestID request ID of a purchase
     * @return status saved in database or Unknown
     */
    public GSPayPurchaseRecordStatus GetPurchaseStatusWithRequest(final String requestID) {
        GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: requestID: " + requestID);
        GSPayPurchaseRecordStatus result = GSPayPurchaseRecordStatus.UNKNOWN;
        try {
            // Any exception, including a call before Init while mDatabase is still null, yields
            // UNKNOWN.
            final GSPayPurchaseRecord record = mDatabase.GetPurchaseRecordWithRequest(requestID);
            if (record == null) {
                GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: no record in database");
            } else {
                result = record.GetStatus();
            }
        } catch (Exception exception) {
            GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: exception: " + exception.getMessage());
        }
        GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithRequest: result: " + result);
        return result;
    }

    public GSPayPurchaseRecordStatus GetPurchaseStatusWithReceipt(final String receipt, final String userID) {
        GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt:\nreceipt: " + receipt + "\nuser: " + userID);
        GSPayPurchaseRecordStatus result = GSPayPurchaseRecordStatus.UNKNOWN;
        try {
            // Same fallback: a missing record or any exception gives UNKNOWN.
            final GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receipt, userID);
            if (record == null) {
                GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: no record in database");
            } else {
                result = record.GetStatus();
            }
        } catch (Exception exception) {
            GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: exception: " + exception.getMessage());
        }
        GSLogger.d(FILENAME_LOG_TAG + ": GetPurchaseStatusWithReceipt: result: " + result);
        return result;
    }

    /**
     * Get user ID
     *
     * @return user ID string
     */
    public String GetUserID() {
        return mUser.GetUserID();
    }

    /**
     * Get user store (market) id
     *
     * @return user store (market) id
     */
    public String GetUserStore() {
        return mUser.GetUserStore();
    }

    /**
     * Filter passed SKUs (wrong ones are removed from the passed set) and add them to list
     * that you can later use for QueryRegisteredProducts
     */
    public void RegisterProducts(Set<String> skus) {
        // Invalid entries are removed from the caller's own set, so it must be mutable when it may
        // hold null or empty SKUs; duplicates merge in the registered set.
        if (skus != null) {
            synchronized (mRegisteredSKUs) {
                GSLogger.d(FILENAME_LOG_TAG + ": RegisterProducts before filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mRegisteredSKUs.size() + ")");
                Iterator<String> iterator = skus.iterator();
                while (iterator.hasNext()) {
                    String sku = iterator.next();
                    if (!isValidSKU(sku)) {
                        GSLogger.w(FILENAME_LOG_TAG + ": RegisterProducts: wrong SKU found, removing it: '" + sku + "'");
                        iterator.remove();
                    }
                }
                GSLogger.d(FILENAME_LOG_TAG + ": RegisterProducts after filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mRegisteredSKUs.size() + ")");
                mRegisteredSKUs.addAll(skus);
                GSLogger.d(FILENAME_LOG_TAG + ": RegisterProducts: new amount is " + mRegisteredSKUs.size() + ": " + mRegisteredSKUs.toString());
            }
        } else {
            GSLogger.w(FILENAME_LOG_TAG + ": RegisterProducts: null list passed");
        }
    }

    /**
     * Filter SKU added through RegisterProduct and add it to list
     * that you can later use for QueryRegisteredProducts
     */
    public void RegisterProduct(String sku) {
        synchronized (mRegisteredSKUs) {
            GSLogger.d(FILENAME_LOG_TAG + ": RegisterProduct: '" + sku + "' (already presented: " + mRegisteredSKUs.contains(sku) + ", now amount: " + (mRegisteredSKUs.size() + (mRegisteredSKUs.contains(sku) ? 0 : 1)) + ")");
            if (isValidSKU(sku)) {
                mRegisteredSKUs.add(sku);
            } else {
                GSLogger.w(FILENAME_LOG_TAG + ": RegisterProduct: wrong SKU passed, skipping it");
            }
        }
    }

    /**
     * Add listener for handling gameplay events
     * Note: the default implementation does nothing
     * @param listener Listener for gameplay events
     */
    public void RegisterGameplayListener(IGSGameplayListener listener) {
        GSLogger.w(FILENAME_LOG_TAG + ": RegisterGameplayListener: no defaul implementation");
    }

    /**
     * Execute to toggle "Sandbox" mode in store settings
     * @param newSandbox New state
     */
    public void SetSandbox(boolean newSandbox) {
        SetSandbox(newSandbox, false);
    }

    /**
     * Execute to toggle "Sandbox" mode in store settings
     * @param newSandbox New state
     * @param testValidationAllowed Set flag to allow test server validation mode
     */
    public abstract void SetSandbox(boolean newSandbox, boolean testValidationAllowed);

    /**
     * Set prefix to be excluded from SKU codes before sending them to Store API
     * Note: that doesn't impact pay system anything
     * @param excessivePrefix SKU prefix that will be excluded
     */
    public void SetSKUExcessivePrefix(String excessivePrefix) {
        GSLogger.w(FILENAME_LOG_TAG + ": SetSKUExcessivePrefix: that doesn't impact payment system");
    }

    /**
     * Set special mode to run with sandbox!
     * @param newServerValidationTestMode true for testing validation even in sandbox mode
     */
    public void SetServerValidationTestMode(boolean newServerValidationTestMode) {
        // The server flag defaults to 1, so test mode can be switched on unless the server sends
        // another value.
        if (mServices.GetSettings().GetSettingInt("gspay_test_validation_allowed", 1) == 1) {
            if (newServerValidationTestMode) {
                GSLogger.w(FILENAME_LOG_TAG + ": SetServerValidationTestMode: " + newServerValidationTestMode + " (consider turning OFF in release!)");
            } else {
                GSLogger.d(FILENAME_LOG_TAG + ": SetServerValidationTestMode: " + newServerValidationTestMode);
            }
            mServerValidationTestMode = newServerValidationTestMode;
        } else {
            GSLogger.d(FILENAME_LOG_TAG + ": SetServerValidationTestMode: not allowed by server flag `gspay_test_validation_allowed`");
        }
    }

    /**
     * Call on Activity resume (pause, destroy, result)
     */
    public void OnResume() {
        GSLogger.d(FILENAME_LOG_TAG + ": OnResume");
        // Before Init there is no database and this does nothing; Init calls it once the database
        // exists.
        if (mDatabase != null) {
            mDatabase.openDatabaseIfNeeded();
        }
    }
    public void OnPause() {
        GSLogger.d(FILENAME_LOG_TAG + ": OnPause");
        // Pairs with OnResume, which reopens the database.
        if (mDatabase != null) {
            mDatabase.closeDatabase();
        }
    }
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        GSLogger.d(FILENAME_LOG_TAG + ": OnActivityResult:\nrequest code: " + requestCode + "\nresult code: " + resultCode + "\nintent: " + data);
    }
    public void OnDestroy() {
        GSLogger.d(FILENAME_LOG_TAG + ": OnDestroy");
    }

    /**
     * Invoke when new server settings are received
     */
    public void OnSettingsUpdated() {
        GSLogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated");
        // enablement
        try {
            GSSettings settings = mServices.GetSettings();
            // Any non-zero server value enables; it is stored as "1" or "0" because the
            // constructor treats only exactly "1" as enabled.
            boolean newIsEnabled = settings.GetSettingInt(SETTING_ENABLED, 1) != 0;
            boolean oldIsEnabled = mEnabled.get();
            if (newIsEnabled != oldIsEnabled) {
                GSLogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: enabled changed: " + oldIsEnabled + " -> " + newIsEnabled);
                mEnabled.set(newIsEnabled);
                mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_ENABLED, newIsEnabled ? "1" : "0");
                // Listeners hear about readiness only when the enabled flag really changed.
                OnReadinessChanged();
            }

            // Without a server value, QAPU follows IsQAPUSupported(), matching the constructor
            // default.
            boolean newQAPUEnabled = mServices.GetSettings().GetSettingInt(SETTING_QAPU_ENABLED, IsQAPUSupported() ? 1 : 0) != 0;
            boolean oldQAPUEnabled = mQAPUEnabled.get();
            if (newQAPUEnabled != oldQAPUEnabled) {
                GSLogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: QAPU enabled changed: " + oldQAPUEnabled + " -> " + newQAPUEnabled);
                mQAPUEnabled.set(newQAPUEnabled);
                mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_QAPU_ENABLED, newQAPUEnabled ? "1" : "0");
            }
        } catch (Exception exception) {
            GSLogger.d(FILENAME_LOG_TAG + ": OnSettingsUpdated: exception: " + exception.getMessage());
        }
        // Short-circuit order matters: the flag is re-read only for implementations that support
        // caching, and the cache is loaded only when the flag has just turned true.
        if (IsCachedProductsSupported() && updateLoadCachedProductsFlag() && mLoadCachedProducts) {
            CachedProductsLoadImpl();
        }
    }

    /**
     * Call when implementation is ready
     */
    protected void OnReadinessChanged() {
        // The listener hears first, then any query deferred by checkCachedProducts runs.
        boolean ready = IsReady();
        GSLogger.d(FILENAME_LOG_TAG + ": OnReadinessChanged: ready = '" + ready + "', listener = '" + mListener + "'");
        if (mListener != null) {
            mListener.OnReadinessChanged(ready);
        }
        if (IsReady() && mQueryOnReadiness) {
            GSLogger.d(FILENAME_LOG_TAG + ": OnReadinessChanged: start querying as it was scheduled on readiness change to true");
            // Cleared before querying, so if the query still fails to start it is not deferred
            // again.
            mQueryOnReadiness = false;
            QueryRegisteredProducts();
        }
    }

    /**
     * Call on implementation after Query<...>Impl() is failed
     *
     * @param reason   Reason passed to the Listener
     * @param fullInfo Full error information
     * @param skus     SKUs list passed to the Listener
     */
    protected void OnQueryRegisteredProductsImplFailed(final GSPayFailReason reason, String fullInfo, Set<String> skus) {
        // Logs the currently registered SKUs, which may differ from the skus passed to the
        // listener.
        final Set<String> skusToLog = GetSKUs();
        GSLogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFailed:\nSKUs amount requested: " + skusToLog.size() + "\nfail reason: " + reason + "\nfull error info: " + fullInfo);
        mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_FAILED)
                .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, skusToLog.size())
                .With(EVENT_KEY_FAIL_REASON, reason.toString())
                .With(EVENT_KEY_FULL_ERROR_INFO, fullInfo)
        );
        try {
            // Before Init mListener is null; the resulting exception is caught and only logged.
            mListener.OnProductsFailed(reason, fullInfo, skus);
        } catch (Exception exception) {
            GSLogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFailed: exception on firing products callback: " + exception.getMessage());
        }
    }

    /**
     * Call on implementation to finish "QueryRegisteredProductsImpl"
     *
     * @param availableProducts Set of available SKUs
     * @param saveAllowed       Allows saving the products cache
     */
    protected void OnQueryRegisteredProductsImplFinished(Set<String> availableProducts, boolean saveAllowed) {
        final Set<String> requested = GetSKUs();
        GSLogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: SKUs amount requested " + requested.size() + " and amount of available products came is " + availableProducts.size());
        // Short-circuit order: CachedProductsSaveImpl is called only when saving is allowed and
        // the implementation supports caching.
        if (saveAllowed && IsCachedProductsSupported() && CachedProductsSaveImpl()) {
            // The timestamp is written only when none is stored, so the lifetime counts from the
            // first save after the last invalidation; checkCachedProducts removes it once the
            // cache expires.
            if (mServices.IsLocalSettingPresent(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS)) {
                GSLogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: cache was saved but timestamp won't be stored as currently there is older one");
            } else if (CachedProductsGetLifetimeSeconds(0) > 0) {
                mServices.SaveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS, System.currentTimeMillis());
                // Starts the countdown to the new expiry time.
                checkCachedProducts();
            } else {
                GSLogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: cache was saved and no timestamp is present but nothing will be done as cache do not expire here");
            }
        }

        mServices.RecordInnerEvent(new AdsEvent(EVENT_QUERY_PRODUCTS_FINISHED)
                .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, requested.size())
                .With(EVENT_KEY_QUERY_PRODUCTS_RETURNED, availableProducts.size())
        );
        try {
            mListener.OnProductsAvailable(availableProducts);
        } catch (Exception exception) {
            GSLogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing products callback: " + exception.getMessage());
        }

        // Finishes a pending "query and purchase unavailable" flow once the query has made its SKU
        // available. The QAPU fields are cleared only after Purchase returns, so during that
        // nested call IsQAPUActive(sku) is true and GetQAPURequestID gives back the UUID that the
        // first Purchase call returned. If the SKU is still unavailable, the fields stay set and
        // Purchase starts no further QAPU flow.
        if (mQAPUEnabled.get() && !mCurrentQAPUSKU.isEmpty() && IsAvailable(mCurrentQAPUSKU)){
            GSLogger.d(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: got SKU that is settled for 'query and purchase unavailable' flow: " + mCurrentQAPUSKU);
            Purchase(mCurrentQAPUSKU, mCurrentQAPUPayload);
            mCurrentQAPURequestID = "";
            mCurrentQAPUSKU = "";
            mCurrentQAPUPayload = "";
        }
    }

    protected void OnPurchaseFailed(final GSPayFailReason reason, final String sku, final String receiptID, final String requestID) {
        OnPurchaseFailed(reason, sku, receiptID, requestID, "");
    }

    protected void OnPurchaseFailed(final GSPayFailReason reason, final String sku, final String receiptID, final String requestID, final String fullErrorInfo) {
        // The payload comes from the record created in OnPurchaseImplRequestIDSet for this request
        // ID.
        final String payload = mDatabase.getPayload(requestID);
        GSLogger.d(FILENAME_LOG_TAG + ": OnPurchaseFailed:\nSKU: " + sku + "\nreason: " + reason + "\npayload: '" + payload + "'\nfull error info: '" + fullErrorInfo + "'");
        mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_FAILED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                .With(EVENT_KEY_FAIL_REASON, reason.toString())
                .With(EVENT_KEY_FULL_ERROR_INFO, fullErrorInfo)
        );
        try {
            mListener.OnPurchaseFailed(reason, sku, receiptID, requestID, payload, fullErrorInfo);
        } catch (Exception exception) {
            GSLogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing fail callback: " + exception.getMessage());
        }
    }

    protected void OnPurchaseSucceeded(final String sku, final int quantity, final String receiptID, final String requestID, String fullInfo) {
        final String payload = mDatabase.getPayload(requestID);
        try {
            // fullInfo is expected to be a JSON object, e.g. {"orderId":"1"} becomes
            // {"orderId":"1","sandbox":false}. If parsing fails, the original text is passed on
            // unchanged.
            JSONObject parsed = new JSONObject(fullInfo);
            parsed.put("sandbox", IsSandbox());
            fullInfo = parsed.toString();
        } catch (Exception exception) {
            GSLogger.e(FILENAME_LOG_TAG + ": OnPurchaseSucceeded: Failed to add sandbox flag to full response JSON string: " + exception.getMessage());
        }
        GSLogger.d(FILENAME_LOG_TAG + ": OnPurchaseSucceeded:\nSKU: " + sku + "\nquantity: " + quantity + "\npayload: '" + payload + "'\nrequestID: " + requestID + "\nsandbox: " + IsSandbox() + "\nfull response: " + fullInfo);
        mServices.RecordInnerEvent(new AdsEvent(EVENT_PURCHASE_SUCCEEDED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_QUANTITY, quantity)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                .With(EVENT_KEY_FULL_INFO, fullInfo, true)
        );
        try {
            mListener.OnPurchaseSucceeded(sku, quantity, receiptID, payload, requestID, fullInfo);
        } catch (Exception exception) {
            GSLogger.w(FILENAME_LOG_TAG + ": OnPurchaseSucceeded: exception on firing success callback: " + exception.getMessage());
        }
    }

    /**
     * Call by implementation when requestID in a purchase flow is determined
     * @param requestID request id of a concrete purchase
     */
    protected void OnPurchaseImplRequestIDSet(String requestID) {
        // Must run inside PurchaseImpl, before it returns: it reads the current SKU and payload,
        // which Purchase clears afterwards.
        mCurrentPurchaseRequestID = requestID;
        GSLogger.d(FILENAME_LOG_TAG + ": OnPurchaseImplRequestIDSet:\nSKU: " + mCurrentPurchaseSKU + "\npayload: " + mCurrentPurchasePayload + "\nrequestID: " + mCurrentPurchaseRequestID);
        // create db record
        mDatabase.createPayload(mCurrentPurchaseRequestID, mCurrentPurchaseSKU, mCurrentPurchasePayload);
    }

    /**
     * Validation entry point. Records are keyed by receipt and user; only receipts in RECEIVED or
     * VALIDATION_RETRY go to the server, and any other status is reported to the listener as
     * validated without a request. A receipt seen for the first time gets a RECEIVED record tied
     * to requestID.
     */
    protected void ValidatePurchaseIfNeeded(final String sku, final String receiptID, final String userID, final String fullInfo, final String store, final GSPayPurchaseValidatorListener listener, final String requestID){
        // Only the value 1 enables skipping; any other value, including the default 0, validates
        // normally.
        final boolean skipValidation = mServices.GetSettings().GetSettingInt("gspay_skip_validation", 0) == 1;
        GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchaseIfNeeded:\nreceiptID: " + receiptID + "\nuserID: " + userID + "\nskip validation (background mode): " + skipValidation + "\nrequestID: " + requestID);
        GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
        if (record != null) {
            GSPayPurchaseRecordStatus currentStatus = record.GetStatus();
            if (currentStatus != GSPayPurchaseRecordStatus.RECEIVED && currentStatus != GSPayPurchaseRecordStatus.VALIDATION_RETRY) {
                GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchaseIfNeeded: skip validation because product status is already : " + currentStatus);
                skipValidation(sku, receiptID, userID, fullInfo, store, listener, requestID, "status is already " + currentStatus, skipValidation);
                return;
            }
        } else {
            mDatabase.CreatePurchase(receiptID, userID, GSPayPurchaseRecordStatus.RECEIVED, requestID);
        }

        // With the skip flag the listener is told "validated" at once, and validatePurchase below
        // still runs in background mode: one request, no attempt counting, no retries and no
        // listener callbacks.
        if (skipValidation) {
            skipValidation(sku, receiptID, userID, fullInfo, store, listener, requestID, "skip_flag", skipValidation);
        }

        // try validate (in background mode when skipped)
        validatePurchase(sku, receiptID, userID, fullInfo, store, listener, requestID, skipValidation);
    }

    /**
     * Check in the database whether the receipt is already consumed
     * @return consumed flag and a description of the decision
     */
    protected Pair<Boolean, String> IsReceiptConsumed(String receiptID, String userID, String sku) {
        GSLogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: SKU: '" + sku + "', receiptID: '" + receiptID + "', userID: '" + userID + "'");
        GSPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
        Pair<Boolean, String> result;
        if (record == null) {
            GSLogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: not consumed as there is no record in database");
            result = new Pair<>(Boolean.FALSE, "No database record");
        } else {
            GSPayPurchaseRecordStatus status = record.GetStatus();
            // UNAVAILABLE counts as consumed as well as CONSUMED; every other status, and a
            // missing record, means not consumed.
            boolean consumed = status == GSPayPurchaseRecordStatus.CONSUMED || status == GSPayPurchaseRecordStatus.UNAVAILABLE;
            GSLogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: consumed: " + consumed + " (as status: " + status + ")");
            result = new Pair<>(consumed, "Record of type: " + status.toString());
        }
        GSLogger.d(FILENAME_LOG_TAG + ": IsReceiptConsumed: consumed: " + result.first + " (desc: " + result.second + ")");
        return result;
    }

    /**
     * Get current "query and purchase unavailable" request identifier or null as no active requests
     * @param sku Product's SKU code to receive request ID
     */
    protected String GetQAPURequestID(String sku){
        // null when QAPU is off or when another SKU, or none, is pending.
        if (IsQAPUActive(sku)){
            return mCurrentQAPURequestID;
        } else {
            return null;
        }
    }

    /**
     * Check if QAPU should be used for concrete SKU
     * @param sku Product's SKU code to check
     * @return true if QAPU will be used on current purchase
     */
    protected boolean IsQAPUActive(String sku) {
        return mQAPUEnabled.get() && mCurrentQAPUSKU.equals(sku);
    }

    /**
     * Get SKU list that were registered by RegisterProduct and RegisterProducts
     */
    protected Set<String> GetSKUs() {
        // Returns a snapshot; changing it does not affect registrations.
        Set<String> result = new HashSet<>();
        synchronized (mRegisteredSKUs) {
            result.addAll(mRegisteredSKUs);
        }
        return result;
    }

    private boolean isValidSKU(String sku) {
        // Only null and empty strings are rejected; whitespace-only SKUs pass.
        return sku != null && !sku.isEmpty();
    }

    /**
     * Create data structures required for purchase (e.g. hash maps)
     */
    protected abstract void CreateProductsImpl();

    /**
     * Clear data structures required for purchase (e.g. hash maps)
     */
    protected abstract void ClearProductsImpl();

    /**
     * Get possible products to purchase
     *
     * @return Set of SKU codes
     */
    protected abstract Set<String> GetAllProductsSKU();

    /**
     * Is implementation supports QAPU functionality (Query and Purchase Unavailable)
     * @return true if implementation is supporting QAPU functionality or false
     */
    protected boolean IsQAPUSupported() {
        return false;
    }

    /**
     * Is implementation supports cached products
     */
    protected boolean IsCachedProductsSupported() {
        return false;
    }

    /**
     * Implementation necessary method that sends products query
     * @param sku Product's SKU code that should be queried
     * @return true if the query is successfully started
     */
    protected abstract boolean QueryProductImpl(String sku);

    /**
     * Implementation necessary method that sends multiple products query
     * @return true if the query is successfully started
     */
    protected abstract boolean QueryRegisteredProductsImpl();

    /**
     * Purchase flow launch
     * @param sku Purchase Stock Keeping Unit SKU code
     */
    protected abstract void PurchaseImpl(String sku);

    /**
     * If system failed to validate through server, it will be executed again and again
     * till validation is succeeded or limit will be reached
     * @param delay Delay in seconds between resending purchase to server
     * @param sku Product's SKU code that should be retried
     * @param receiptID Receipt ID from purchase
     * @param userID User ID from the Store
     * @param fullInfo Full information on the item
     * @param store Store name sent to the validation server
     * @param listener Listener for retry success, failure, etc
     * @param requestID Unique request ID
     * */
    private void retryValidation(int delay, final String sku, final String receiptID, final String userID, final String fullInfo, final String store, final GSPayPurchaseValidatorListener listener, final String requestID) {
        // Checked on every pass, including the delayed one, so retrying stops once the database
        // holds no purchase awaiting validation.
        if (!mDatabase.HasPurchasesToRetryValidation()) {
            GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: no purchases to retry validation");
            return;
        }
        // Uses the services user ID, not the userID argument; without a non-empty one nothing is
        // sent and nothing here schedules another try.
        if (!mServices.GetUser().GetUserID().isEmpty() && mServices.GetUser().GetUserID() != null) {
            if (delay > 0){
                // Only one delayed retry can be pending. A request arriving meanwhile is dropped
                // along with its arguments; the pending thread retries with the arguments it
                // captured.
                if (mRetryQueued) {
                    GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: Pay already queued");
                    return;
                }
                mRetryQueued = true;

                mRetryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: Retrying in " + delay + " seconds");
                        try {
                            // delay is in seconds, e.g. 30 becomes 30000 ms. An interrupted sleep
                            // ends early and the retry still proceeds.
                            Thread.sleep(delay * 1000); // sleeps current thread
                        } catch (Exception exception) {
                            GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: exception on sleeping: " + exception.getMessage());
                        }
                        GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: Pushing pay after delay");
                        // Cleared before the nested call so the next non-final answer can queue a
                        // new retry.
                        mRetryQueued = false;
                        if (mRetryThread != null) {
                            synchronized (mRetryThread) {
                                mRetryThread = null;
                            }
                        }
                        // A delay of 0 goes straight to a foreground validatePurchase, which
                        // counts as a new attempt.
                        retryValidation(0, sku, receiptID, userID, fullInfo, store, listener, requestID);
                    }
                });
                mRetryThread.start();
            } else {
                validatePurchase(sku, receiptID, userID, fullInfo, store, listener, requestID, false);
            }
        } else {
            GSLogger.d(FILENAME_LOG_TAG + ": RetryValidation: Can't send payments prior to getting user id");
        }
    }

    /**
     * Send purchase information to a server
     * @param sku Product's SKU code that should be retried
     * @param receiptID Receipt ID from purchase
     * @param userID User ID from the Store
     * @param fullInfo Full information on the item
     * @param store Store name sent to the validation server
     * @param listener Listener for retry success, failure, etc
     * @param requestID Unique request ID
     * @param backgroundMode no attempts counting, no retries and no listener callbacks
     */
    private void validatePurchase(final String sku, final String receiptID, final String userID, final String fullInfo, final String store, final GSPayPurchaseValidatorListener listener, final String requestID, final boolean backgroundMode) {
        GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase:\nreceiptID: " + receiptID + "\nrequestID: " + requestID + "\nuserID: " + userID + "\nbackground mode: " + backgroundMode);
        if (!backgroundMode) {
            // The attempt counter belongs to this instance, not to a receipt, so retries of
            // different purchases add to the same count. With the default max of 10, attempts 1 to
            // 10 send requests; the 11th is reported through skipValidation with reason
            // "limit_reached_10" and the counter restarts at 0. A max of 0 means no limit.
            mValidationAttempts++;
            int maxAttempts = mServices.GetSettings().GetSettingInt("gspay_validation_attempts_max", 10);
            GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: validation attempt: " + mValidationAttempts + " (max: " + ((maxAttempts != 0) ? maxAttempts : "unlimitied") + ")");
            if ((maxAttempts != 0) && (mValidationAttempts > maxAttempts)){
                GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: limit of attempts reached, giving up the purchase");
                skipValidation(sku, receiptID, userID, fullInfo, store, listener, requestID, "limit_reached_" + maxAttempts, backgroundMode);
                mValidationAttempts = 0;
                return;
            }
        }
        // Started, failed and errored events are recorded once per validation run, on attempt 1,
        // rather than on every retry; background runs always record them.
        if ((mValidationAttempts == 1) || backgroundMode) {
            mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_STARTED)
                    .With(EVENT_KEY_IMPLEMENTATION, GetName())
                    .With(EVENT_KEY_VERSION, GetVersion())
                    .With(EVENT_KEY_SKU, sku)
                    .With(EVENT_KEY_RECEIPT_ID, receiptID)
                    .With(EVENT_KEY_REQUEST_ID, requestID)
                    .With(EVENT_KEY_USER, userID)
                    .With(EVENT_KEY_FULL_INFO, fullInfo, true)
                    .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
            );
        }

        // Body format: c=<encoded fullInfo>&key=...&app=<project ID>&user=<services user
        // ID>&store=<store>. Only fullInfo passes through GSUtils.Encode; the other values are
        // appended as they are. The user sent is the services user, not the userID argument.
        String data = "c=" + GSUtils.Encode(fullInfo);
        String url = AdsSettings.VALIDATE_URL;
        data += "&key=YOUR_VALIDATION_KEY&";
        data += "app=" + mServices.GetProjectID() + "&";
        data += "user=" + mServices.GetUser().GetUserID() + "&";
        data += "store=" + store;
        GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: url: " + url + "\n\rdata: " + data + "\n\rraw data before encoding: " + fullInfo);
        GSHTTPHelper helper = new GSHTTPHelper(url)
                .SetPostData(data);
        // The callbacks below read mValidationAttempts as it is when they run, not as it was when
        // this request was made.
        helper.MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnSuccess(String answer) {
                GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: answer got: " + answer + " (" + (backgroundMode ? "background mode" : "attempts: " + mValidationAttempts) + ")");
                String status;
                try {
                    JSONObject parsed = new JSONObject(answer);
                    // A non-JSON answer, or one without a "status" string, becomes "INVALID" and
                    // is handled as a retryable answer.
                    status = parsed.getString(EVENT_KEY_STATUS);
                } catch (Exception exception) {
                    status = "INVALID";
                    GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: Failed to parse validation response: " + exception.getMessage());
                }
                boolean purchaseValidated = status.equals("OK");
                boolean duplicate = status.equals("DUPLICATE");
                boolean failed = status.equals("FAIL");
                // OK, DUPLICATE and FAIL are final; any other status, e.g. {"status":"PENDING"},
                // leads to a retry in foreground mode and ends a background run.
                boolean retryValidation = !(purchaseValidated || duplicate || failed);
                GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: status: '" + status + "', retry validation: " + retryValidation);
                if (retryValidation) {
                    if ((mValidationAttempts == 1) || backgroundMode) {
                        mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_FAILED)
                                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                .With(EVENT_KEY_VERSION, GetVersion())
                                .With(EVENT_KEY_SKU, sku)
                                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                                .With(EVENT_KEY_REQUEST_ID, requestID)
                                .With(EVENT_KEY_USER, userID)
                                .With(EVENT_KEY_FULL_INFO, fullInfo, true)
                                .With(EVENT_KEY_VALIDATION_ANSWER, answer)
                                .With(EVENT_KEY_STATUS, status)
                                .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode));

                        if (!backgroundMode) {
                            // Only the first non-final answer of a foreground run updates the
                            // stored status with RECEIVED and VALIDATION_RETRY; later retries
                            // leave it as is.
                            mDatabase.UpdatePurchaseStatus(receiptID, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.VALIDATION_RETRY);
                        }
                    }
                    if (!backgroundMode) {
                        // A retry is scheduled on every non-final answer, not only the first.
                        retryValidation(AdsSettings.GSPAY_PAY_RETRY, sku, receiptID, userID, fullInfo, store, listener, requestID);
                    }
                } else {
                    // The succeeded event also covers DUPLICATE and FAIL; its status field tells
                    // them apart.
                    mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_SUCCEEDED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_RECEIPT_ID, receiptID)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
                            .With(EVENT_KEY_USER, userID)
                            .With(EVENT_KEY_FULL_INFO, fullInfo, true)
                            .With(EVENT_KEY_VALIDATION_ANSWER, answer)
                            .With(EVENT_KEY_STATUS, status)
                            .With(EVENT_KEY_VALIDATION_ATTEMPTS, mValidationAttempts)
                            .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode));

                    if (!backgroundMode) {
                        // Reset only for foreground runs; a background run neither checks the
                        // limit nor changes the counter.
                        mValidationAttempts = 0;

                        // No database status is written here. The outcome goes to the validator
                        // listener passed in, not to mListener, and FAIL is passed on as
                        // GSPaymentFailReason.WRONG_RECEIPT.
                        if (purchaseValidated) {
                            listener.OnPurchaseValidated();
                        } else if (duplicate) {
                            listener.OnPurchaseDuplicate();
                        } else {
                            listener.OnPurchaseFailedToValidate(GSPaymentFailReason.WRONG_RECEIPT);
                        }
                    }
                }
            }

            @Override
            public void OnError(String error) {
                GSLogger.d(FILENAME_LOG_TAG + ": ValidatePurchase: Request failed: " + error + " (" + (backgroundMode ? "background mode" : "attempts: " + mValidationAttempts) + ")");
                if ((mValidationAttempts == 1) || backgroundMode) {
                    mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_ERRORED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_RECEIPT_ID, receiptID)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
                            .With(EVENT_KEY_USER, userID)
                            .With(EVENT_KEY_FULL_INFO, fullInfo, true)
                            .With(EVENT_KEY_VALIDATION_ANSWER, error)
                            .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode));
                    if (!backgroundMode) {
                        mDatabase.UpdatePurchaseStatus(receiptID, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.VALIDATION_RETRY);
                    }
                }
                // Transport errors are always retried in foreground mode; a background run stops
                // after recording the event.
                if (!backgroundMode) {
                    retryValidation(AdsSettings.GSPAY_PAY_RETRY, sku, receiptID, userID, fullInfo, store, listener, requestID);
                }
            }
        });
    }

    /**
     * Skip validation and report the purchase as validated
     */
    private void skipValidation(String sku, String receiptID, String userID, String fullInfo, String store, GSPayPurchaseValidatorListener listener, String requestID, String skipReason, boolean backgroundMode) {
        GSLogger.d(FILENAME_LOG_TAG + ": SkipValidation:\nreceiptID: " + receiptID + "\nuserID: " + userID);
        mServices.RecordInnerEvent(new AdsEvent(EVENT_VALIDATION_SKIPPED)
                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                .With(EVENT_KEY_VERSION, GetVersion())
                .With(EVENT_KEY_SKU, sku)
                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                .With(EVENT_KEY_REQUEST_ID, requestID)
                .With(EVENT_KEY_USER, userID)
                .With(EVENT_KEY_FULL_INFO, fullInfo, true)
                .With(EVENT_KEY_VALIDATION_ATTEMPTS, mValidationAttempts)
                .With(EVENT_KEY_VALIDATION_SKIP_REASON, skipReason)
                .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode));
        // A skip reaches the listener exactly like a server OK, so it cannot tell them apart; the
        // skip and its reason show only in the stats event.
        listener.OnPurchaseValidated();
    }

    private void notifyDisabledPurchase(String sku, String requestID, String payload) {
        try {
            // Runs on the main looper after the delay posted by Purchase; the receipt text is
            // fixed because no store receipt exists.
            mListener.OnPurchaseFailed(GSPayFailReason.DISABLED, sku, "no receipt (disabled)", requestID, payload, "System is disabled from server");
        } catch (Exception e) {
            GSLogger.w(FILENAME_LOG_TAG + ": Purchase: exception on firing disabled purchase callback: " + e.getMessage());
        }
    }

    private void notifyUnavailablePurchase(String sku, String requestID, String payload) {
        try {
            mListener.OnPurchaseFailed(GSPayFailReason.UNAVAILABLE_SKU, sku, "no receipt (unavailable SKU)", requestID, payload, "Product isn't available");
        } catch (Exception e) {
            GSLogger.w(FILENAME_LOG_TAG + ": OnQueryRegisteredProductsImplFinished: exception on firing unavailable callback: " + e.getMessage());
        }
    }

    private void notifyUnreadyPurchase(String sku, String requestID, String payload, String unreadyReason) {
        try {
            mListener.OnPurchaseFailed(GSPayFailReason.UNREADY, sku, "no receipt (unavailable SKU)", requestID, payload, "Payments system isn't ready (" + unreadyReason + ")");
        } catch (Exception e) {
            GSLogger.w(FILENAME_LOG_TAG + ": Purchase: exception on firing unready callback: " + e.getMessage());
        }
    }

    /**
     * Delete cached products (default implementation does nothing)
     */
    protected void CachedProductsDeleteImpl() {
        GSLogger.e(FILENAME_LOG_TAG + ": CachedProductsDeleteImpl: default implementation, nothing will be done");
    }

    protected int CachedProductsGetLifetimeSeconds(int defaultValue) {
        // For GetName() "Google" this reads "gspay_google_cache_lifetime_seconds".
        final String settingName = ("gspay_" + GetName() + "_cache_lifetime_seconds").toLowerCase();
        int result = mServices.GetSettings().GetSettingInt(settingName, defaultValue);
        GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsGetLifetimeSeconds: result: " + result);
        return result;
    }

    /**
     * Load cached products (default implementation does nothing)
     * @return true if cached products are loaded
     */
    protected boolean CachedProductsLoadImpl() {
        GSLogger.e(FILENAME_LOG_TAG + ": CachedProductsLoadImpl: default implementation, nothing will be done");
        return false;
    }

    /**
     * Save products to cache (default implementation does nothing)
     * @return true if products are saved
     */
    protected boolean CachedProductsSaveImpl() {
        GSLogger.e(FILENAME_LOG_TAG + ": CachedProductsSaveImpl: default implementation, nothing will be done");
        return false;
    }

    // Cache invalidation

    private boolean updateLoadCachedProductsFlag() {
        boolean result = false;
        if (mServices != null) {
            try {
                // For GetName() "Google" this reads "gspay_google_load_cached_products".
                final String settingName = ("gspay_" + GetName() + "_load_cached_products").toLowerCase();
                // Before services are inited only the locally stored boolean is available,
                // defaulting to true; afterwards the server value wins, with any non-zero int
                // meaning true.
                boolean newLoadCachedProducts = mServices.GetSettingBoolean(settingName, true);
                if (mServices.IsInited()) {
                    newLoadCachedProducts = mServices.GetSettings().GetSettingInt(settingName, 1) != 0;
                }
                if (newLoadCachedProducts != mLoadCachedProducts) {
                    GSLogger.d("GSPayGoogle [main]: UpdateLoadCachedProductsFlag: " + mLoadCachedProducts + " -> " + newLoadCachedProducts);
                    mLoadCachedProducts = newLoadCachedProducts;
                    // Stored so the pre-init read above sees the latest server value on the next
                    // start.
                    mServices.SetSetting(settingName, newLoadCachedProducts);
                    // true only when the flag changed; OnSettingsUpdated relies on this to reload
                    // the cache just on a switch to enabled.
                    result = true;
                }
            } catch (Exception exception) {
                GSLogger.d(FILENAME_LOG_TAG + ": UpdateLoadCachedProductsFlag: exception: " + exception.getMessage());
            }
        }
        return result;
    }

    private void checkCachedProducts() {
        GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: start");
        int lifetimeSeconds = CachedProductsGetLifetimeSeconds(0);
        if (lifetimeSeconds > 0) {
            long now = System.currentTimeMillis();
            long defaultValue = 0;
            long cacheSaved = mServices.GetLocalSettingLong(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS, defaultValue);
            // Expiry time in ms with one extra second, e.g. saved at 1,000,000 with a 60 s
            // lifetime gives 1,000,000 + 60,000 + 1,000 = 1,061,000. Without a stored timestamp
            // cacheSaved is 0, so the cache counts as expired at once. lifetimeSeconds * 1000 is
            // computed in int before widening, so lifetimes above 2,147,483 seconds wrap around.
            long invalidate = cacheSaved + lifetimeSeconds * 1000 + 1000;
            boolean invalidateNow = now >= invalidate;
            GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: " +
                    "\nnow: " + now +
                    "\ncache saved: " + cacheSaved +
                    "\ncache lifetime (seconds): " + lifetimeSeconds +
                    "\ninvalidate: " + invalidate +
                    "\ninvalidate now: " + invalidateNow);
            if (invalidateNow) {
                Set<String> skus = GetSKUs();
                GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: SKUs to query before attaching cached SKUs: " + skus.size());
                // Adds every product the implementation currently holds, including ones loaded
                // from cache, so the refresh queries all of them.
                RegisterProducts(GetAllProductsSKU());
                GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: SKUs to query after attaching cached SKUs: " + skus.size());
                // Cleared before querying so products missing from the new answer do not stay
                // available.
                ClearProductsImpl();
                boolean queryStarted = QueryRegisteredProducts();
                // When the query cannot start (disabled, not ready or no SKUs), it runs on the
                // next readiness change to true instead.
                if (!queryStarted) {
                    mQueryOnReadiness = true;
                }
                // Removing the timestamp lets the next successful save in
                // OnQueryRegisteredProductsImplFinished store a fresh one.
                mServices.RemoveLocalSetting(FILENAME_SETTINGS, FILENAME_LOG_TAG, SETTING_CACHE_SAVE_TS);
            } else {
                long millisToInvalidate = invalidate - now;
                // Not expired yet: sleep on a GSAsync worker until the expiry time, then run this
                // check again, which then normally finds the cache expired.
                Runnable action = () -> waitForCacheInvalidation(millisToInvalidate);
                new GSAsync(action);
            }
        } else {
            // Also reached from the constructor whenever a cache load succeeds while the lifetime
            // setting is 0 or absent.
            GSLogger.w(FILENAME_LOG_TAG + ": CachedProductsCheck: lifetime is eternity, shouldn't be here");
        }
    }

    private void waitForCacheInvalidation(long millisToInvalidate) {
        try {
            GSLogger.d(FILENAME_LOG_TAG + ": CachedProductsCheck: wait until invalidate time (s): " + (millisToInvalidate * 0.001f));
            Thread.sleep(millisToInvalidate);
        } catch (Exception exception) {
            GSLogger.w(FILENAME_LOG_TAG + ": CachedProductsCheck: exception during wait period: " + exception.getMessage());
        }
        Runnable action = () -> checkCachedProducts();
        // The recheck runs on the UI thread, so ClearProductsImpl and the query run there rather
        // than on the worker.
        new GSUIThreadRunnable(action);
    }
}
