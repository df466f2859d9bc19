package com.lorrario.core.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lorrario.core.ActivityListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store-independent base for billing helpers. Subclasses do the async work, call setupComplete
 * once ready, and report through completeVerification, purchaseFailed and verificationFailed.
 */
public abstract class  BillingHelper  extends ActivityListener  {
	public static final int BILLING_HELPER_ERROR_BASE                      = -1000;
	public static final int BILLING_HELPER_REMOTE_EXCEPTION                = -1001; // The service died
	public static final int BILLING_HELPER_BAD_RESPONSE                    = -1002; // The response we got from the service is incorrect
	public static final int BILLING_HELPER_VERIFICATION_FAILED             = -1003; // Failed to verify the incoming data
	public static final int BILLING_HELPER_SEND_INTENT_FAILED              = -1004; // Failed to send the intent
	public static final int BILLING_HELPER_USER_CANCELLED                  = -1005; // user canceled the purchase process
	public static final int BILLING_HELPER_UNKNOWN_PURCHASE_RESPONSE       = -1006; // unknown response to purchase action
	public static final int BILLING_HELPER_MISSING_TOKEN                   = -1007; // succeed purchase with a null token
	public static final int BILLING_HELPER_UNKNOWN_ERROR                   = -1008; // failed for unknown reasons
	public static final int BILLING_HELPER_SUBSCRIPTIONS_NOT_AVAILABLE     = -1009; // subscriptions are not available on the device
	public static final int BILLING_HELPER_INVALID_CONSUMPTION             = -1010; // failed to consume the item
	public static final int BILLING_HELPER_IO_ERROR                        = -1011;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;  // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;  // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;  // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;  // Invalid arguments provided to the API
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;  // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;  // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;  // Failure to consume since item is not owned

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";


	/**
	 * Maps SKU to its last known details. Every access locks on the map itself.
	 */
	private final Map<String,SkuDetails> localizationMap = new HashMap<String, SkuDetails>();


	public SkuDetails getSkuDetails(String sku){
		synchronized (localizationMap) {
			return localizationMap.get(sku);
		}
    }

	public interface OnLocalizationUpdate {
		public void onLocalizationUpdate();
	}

	OnLocalizationUpdate localizationUpdateListener = null;

	public void setLocalizationUpdateListener(OnLocalizationUpdate listener){
		this.localizationUpdateListener = listener;
	}

	protected void localizationUpdated() {
		saveLocalizationMap();

		if (localizationUpdateListener != null)
			localizationUpdateListener.onLocalizationUpdate();
	}

	/**
	 * Each verification runs on its own new thread.
	 */
	protected final void startVerification(final VerificationStreamWriter dataStream, final Purchase purchase){
		new Thread(new VerificationRequest(dataStream, purchase, this)).start();
	}

	public static interface OnPurchaseDetails{

        public void onPurchaseDetails(SkuDetails details);
    }

    /**
     * Callback for setup process. This listener's {@link #onSetupFinished} method is called
     * when the setup process is complete.
     */
    public interface OnBillingSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onSetupFinished(int result);
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    public interface OnPurchaseFinishedListener {

        /**
         * Called to notify that an in-app purchase is finished.
         *
         * @param info   The purchase information
         */
        void onPurchaseFinished(final Purchase info);

        void onPurchaseFail(int errorCode, String skuID);
    }

    public interface OnVerificationFailed {

        void onVerificationFailed(int reason, String data);
    }

    /**
     * Callback that notifies when a consumption operation finishes.
     */
    public interface OnConsumeFinishedListener {
        /**
         * Called to notify that a consumption has finished.
         *
         * @param purchase The purchase that was (or was to be) consumed.
         * @param result   The result of the consumption operation.
         */
        void onConsumeFinished(Purchase purchase, int result);
    }

    /**
     * Callback that notifies when a multi-item consumption operation finishes.
     */
    public interface OnConsumeMultiFinishedListener {
        /**
         * Called to notify that a consumption of multiple items has finished.
         *
         * @param purchases The purchases that were (or were to be) consumed.
         * @param results   The results of each consumption operation, corresponding to each
         *                  sku.
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<Integer> results);
    }

	private static final String LOG_TAG = "com.madhat.billing.BillingHelper";

	// Is setup done?
	private boolean mSetupDone;

	// Has the helper been disposed?
	private boolean isDisposed;
    private OnPurchaseFinishedListener mPurchaseListener;
	private OnVerificationFailed onVerificationFailedListener;
	
	private final Context  _context;				// Android context
	private final String[] _skus;

    /**
     * Only the application context is kept, never the passed one.
     */
    public BillingHelper(Context context, String[] skus)
	{
		_context = context.getApplicationContext();
		_skus = skus;
	}

	public final void setPurchaseListener(OnPurchaseFinishedListener listener) {
        mPurchaseListener = listener;
    }

	public final void setVerificationListener(OnVerificationFailed listener){
		onVerificationFailedListener = listener;
	}

	// Returns the application Context associated with this helper.
	public final Context getContext()
	{
		return _context;
	}

	/**
     * Starts the setup process asynchronously.
     * You will be notified through the listener when the setup process is complete.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    public final void startSetup(final OnBillingSetupFinishedListener listener) {
        // Setup is allowed once; after dispose, mSetupDone is false again, so startSetup may run
        // again.
        if (mSetupDone)
            throw new IllegalStateException("BILLING_ helper is already set up.");

        startAsyncSetup(listener);
    }

    protected abstract void startAsyncSetup(OnBillingSetupFinishedListener listener);

    /**
     * mSetupDone is set before the price queries, so handlers they trigger pass checkSetupDone.
     */
    protected void setupComplete() {
        mSetupDone = true;
        queryLocalizedPrices();
    }



    private void queryLocalizedPrices()
	{
		try {
			// Cached prices are loaded first, so getSkuDetails can answer before fresh details
			// arrive. Load failures, including a non-object element (ClassCastException), are only
			// logged.
			loadLocalizedMap();
		} catch (Exception e){
			logError("Can't load localization map\n" + e);
		}

		// With no SKUs, only the cached prices are available.
		if (_skus == null)
			return;

		for (final String sku: _skus)
			queryLocalizedPrices(sku);
	}

	private void queryLocalizedPrices(final String sku)
	{
        // Prices are always queried as in-app items, never as subscriptions.
        querySkuDetails(ITEM_TYPE_INAPP, sku, localizationHandler);
	}

    public final void querySkuDetails(final String itemType, final String sku, final OnPurchaseDetails handler)
	{
        asyncQuerySkuDetails(itemType, sku, handler);
	}

    protected abstract void asyncQuerySkuDetails(String itemType, final String sku, final OnPurchaseDetails handler);

	private  final OnPurchaseDetails localizationHandler = new OnPurchaseDetails() {

		@Override
		public void onPurchaseDetails(final SkuDetails details) {
			updateLocalization(details);
		}
	};

	private void updateLocalization(final SkuDetails details)
	{
		// A null result leaves the map and the cache file unchanged.
		if (details == null)
			return;
		synchronized(localizationMap){
			localizationMap.put(details.getSku(), details);
		}
		// Each update rewrites the whole cache file and then notifies the listener; this runs
		// outside the map lock.
		localizationUpdated();
	}

	/**
     * Asynchronous wrapper for consuming a single item.
     *
     * @param purchase   The purchase to be consumed.
     * @param listener   The listener to notify when the consumption operation finishes.
     */
    public final void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Throws IllegalStateException if setup has not completed or the helper was disposed.
        checkSetupDone("consume");
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    /**
     * Same as {@link #consumeAsync}, but for multiple items at once.
     *
     * @param purchases The list of PurchaseInfo objects representing the purchases to consume.
     * @param listener  The listener to notify when the consumption operation finishes.
     */
    public final void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        consumeAsyncInternal(purchases, null, listener);
    }


    // Checks that setup was done; if not, throws an exception.
	protected final void checkSetupDone(final String operation) {
		if (!mSetupDone) {
			// The disposed flag tells "never set up" apart from "already disposed".
			logError("Illegal state for operation (" + operation + "): BILLING_HELPER is not set up. " + "disposed " + isDisposed + " " + this);
			throw new IllegalStateException("BILLING_HELPER is not set up. " + "disposed " + isDisposed + " Can't perform operation: " + operation);
		}
    }
	
    protected void logDebug(String msg) {
        Log.d(LOG_TAG, msg);
    }

    protected void logError(String msg) {
        Log.e(LOG_TAG, "In-app billing error: " + msg);
    }

    protected void logWarn(String msg) {
        Log.w(LOG_TAG, "In-app billing warning: " + msg);
    }


    /**
	 * Launches the purchase workflow of the requested item.
	 *
	 * <p>If the service is not available, the purchase listener is notified with
	 * <code>BILLING_HELPER_ERROR_BASE</code> and no purchase flow is started.</p>
	 *
	 * @param activity the activity that launches the purchase flow.
	 * @param sku the SKU (item name) of the requested product to purchase.
	 */
	public final void launchPurchaseFlow(final Activity activity, final String sku){
		// Uses an empty developer payload.
		launchPurchaseFlow(activity, sku, "");
	}
	
	public final void launchPurchaseFlow(final Activity activity, final String sku, final String developerPayload){
		// Always launches as an in-app item.
		launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, developerPayload);
	}

    public final void launchPurchaseFlow(final Activity activity, final String sku, final String itemType, final String developerPayload){
        checkSetupDone("launchPurchaseFlow"); 
		// When the service is unavailable, the listener gets BILLING_HELPER_ERROR_BASE with the
		// SKU and no flow starts.
		if (!checkServiceAvailable()){
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFail(BILLING_HELPER_ERROR_BASE, sku);
			return;
		}

        asyncLaunchPurchaseFlow(activity, sku, itemType, developerPayload);
	}

    protected abstract void asyncLaunchPurchaseFlow(Activity activity, String sku, String itemType, String developerPayload);

	protected abstract boolean checkServiceAvailable();

    final void queryPurchases() {
        asyncQueryPurchases();
    }

    protected abstract void asyncQueryPurchases();

    protected abstract void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener);

    /**
     * Clears the setup state and the purchase listener only; the verification and localization
     * listeners stay attached.
     */
    public void dispose() {
		logDebug("Common disposing.");
        mSetupDone  = false;
        mPurchaseListener = null; 
		isDisposed = true;
	} 

    protected final void completeVerification(Purchase purchase){
        logDebug("Purchase signature successfully verified.");

        if (mPurchaseListener != null)
            mPurchaseListener.onPurchaseFinished(purchase);
    }

	/**
	 * Passes the purchase's SKU as the data string, so purchase must not be null.
	 */
	final void verificationFailed(int reason, Purchase purchase){
		if (onVerificationFailedListener != null)
			onVerificationFailedListener.onVerificationFailed(reason, purchase.getSku());
	}

    protected final void purchaseFailed(int errorCode, String skuID) {
        if (mPurchaseListener != null)
            mPurchaseListener.onPurchaseFail(errorCode, skuID);
    }

    public final boolean desposed() { return isDisposed; }

	public final boolean isSetupDone() { return mSetupDone; }

    private void saveLocalizationMap(){

		synchronized(localizationMap) {
			// An empty map writes nothing, so an existing cache file stays as it was.
			if (localizationMap.isEmpty())
				return;

			JSONArray jsonArray = new JSONArray();
			for (Map.Entry<String, SkuDetails> detailsPair : localizationMap.entrySet()) {
				try {
					// An entry that fails to convert is skipped; the others are still written.
					jsonArray.put(detailsPair.getValue().toJson());
				} catch (JSONException e) {
					logError("Can't conver sku (" + detailsPair.getValue() + ") to json\n" + e);
				}
			}
			FileOutputStream outputStream = null;
			try {
				File file = new File(_context.getCacheDir(), LOC_FILE);
				// The file is overwritten as a whole while the map lock is held, so two saves
				// cannot interleave.
				outputStream = new FileOutputStream(file);
				outputStream.write(jsonArray.toString().getBytes());
			} catch (IOException e) {
				logError("Can't write sku localization file. " + e);
			} finally {
				try {
					if (outputStream != null)
						outputStream.close();
				} catch (IOException e) {
					logError("Can't write sku localization file. " + e);
				}
			}
		}
	}
	private static final String LOC_FILE = "localized_skus.json";

	private void loadLocalizedMap(){

        String jsonAsString = null;
		synchronized (localizationMap) {

			FileInputStream inputStream = null;
			try {
				final int chunkSize = 1024;
				char[] localized = new char[chunkSize];
				StringBuilder jsonBuilder = new StringBuilder();
				int readCount = 0;

				File file = new File(_context.getCacheDir(), LOC_FILE);

				// A missing file throws here and is only logged as a warning; the map stays
				// unchanged.
				inputStream = new FileInputStream(file);
				InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");

				// Reads in 1024-char chunks until read returns -1.
				while ((readCount = inputReader.read(localized, 0, chunkSize)) >= 0) {
					jsonBuilder.append(localized, 0, readCount);
				}
                jsonAsString = jsonBuilder.toString();
			} catch (IOException e) {
				logWarn("Can't read sku localization from file. " +e);
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					logWarn("Can't read sku localization from file. " + e);
				}
			}

			if (jsonAsString == null || jsonAsString.isEmpty())
				return;

			try {
				JSONArray jsonArray = new JSONArray(jsonAsString);
				for (int i = 0; i < jsonArray.length(); ++i) {
					SkuDetails details = SkuDetails.fromJson((JSONObject) jsonArray.get(i));
					// Loaded entries replace any entries already in the map under the same SKU.
					localizationMap.put(details.getSku(), details);
				}
			} catch (JSONException e) {
				// Parsing stops at the first bad element; entries added before it stay in the map.
				logError("Can't parse json string\n" + jsonAsString);
			}

        }
	}
}
