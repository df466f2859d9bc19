/*
 * Connects the shared GSPay purchase framework to the Play Billing Library for one-time in-app
 * products. Init builds the BillingClient and five listener objects, each holding a back reference
 * to this instance. Once the connection listener reports ready, product queries and purchase
 * restores are sent as async calls, and their results come back through those listeners into the
 * package-visible Handle methods. A purchase moves through PurchaseImpl, launchBillingFlow,
 * HandlePurchasesUpdated, HandlePurchaseResponse, HandleReceipt, HandlePurchase and the base-class
 * validation, then ends in HandleValidationSuccess or HandleValidationFailure, which consume it
 * and fire the base callbacks. The product cache is shared under mProductsLock, and in-flight
 * request IDs are kept in mCurrentPurchaseRequests to drop repeat deliveries.
 */
package com.jalnolix.gspaygoogle;

import android.app.Activity;

import androidx.core.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecord;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecordStatus;
import com.jalnolix.gsservices.billing.GSPayPurchaseValidatorListener;
import com.jalnolix.gsservices.billing.GSPaymentFailReason;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUIThreadRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class GSPayGoogle extends GSPay {
    private final String NAME = "Google";
    private final String VERSION = "2.0.2 (5.0.0)";


    /**
     * Guards mProductsAvailable and is created together with it in CreateProductsImpl. Until that
     * hook has run it is null, so any synchronized block on it would throw NullPointerException.
     */
    private Object mProductsLock;
    /**
     * Cache of product details from the query responses received so far. It holds at most one
     * entry per product ID, because HandleProductsResponse removes a matching entry before it adds
     * the new one.
     */
    private List<ProductDetails> mProductsAvailable;
    /**
     * Set at the end of Init. PurchaseImpl uses it both to switch to the UI thread and as the
     * activity for launchBillingFlow, and it treats null as "Init never ran".
     */
    private Activity mActivity = null;
    /**
     * Filled once in the constructor with every currency the runtime knows. GetCurrency scans it
     * linearly, matching on the ISO code.
     */
    private final Set<Currency> mAllCurrencies = new HashSet<Currency>();
    /**
     * Request IDs of purchases started in this session that have not yet reached a success or
     * failure callback. PurchaseImpl adds them, and HandlePurchaseFail and HandleValidationSuccess
     * remove them. A pending purchase keeps its ID here until a later update arrives.
     */
    private final Set<String> mCurrentPurchaseRequests = new HashSet<String>(); // used to process duplicate restore transactions

    /**
     * Created in Init and reused for every call of its kind. Each one forwards library callbacks
     * to the matching Handle method of this object.
     */
    private GSPayGoogleBillingClientStateListener mBillingClientStateListener;
    private GSPayGoogleProductDetailsResponseListener mProductDetailsResponseListener;
    private GSPayGoogleConsumeResponseListener mConsumeResponseListener;
    private GSPayGooglePurchasesResponseListener mPurchasesResponseListener;
    private GSPayGooglePurchasesUpdatedListener mPurchasesUpdatedListener;

    // TODO: these are actually accessible from other classes inside the package
    BillingClient mBillingClient = null;

    public GSPayGoogle(GSServices aManager) {
        super(aManager);
        // Currency.getAvailableCurrencies returns a fresh set, so the copy here stays fixed for
        // the life of this object.
        mAllCurrencies.addAll(Currency.getAvailableCurrencies());
    }

    @Override
    protected void CreateProductsImpl() {
        // The lock is created in the same step as the list, so code holding the lock never sees
        // the list missing.
        mProductsLock = new Object();
        mProductsAvailable = new LinkedList<ProductDetails>();
    }

    @Override
    protected void ClearProductsImpl() {
        synchronized (mProductsLock) {
            mProductsAvailable.clear();
        }
    }

    @Override
    protected Set<String> GetAllProductsSKU() {
        // Builds a new set from the cached IDs while holding the lock, so callers can iterate the
        // result without holding the lock themselves. Duplicate IDs collapse into one entry.
        Set<String> skus = new HashSet<>();
        synchronized(mProductsLock) {
            if (mProductsAvailable != null) {
                for (ProductDetails details : mProductsAvailable) {
                    skus.add(details.getProductId());
                }
            }
        }

        return skus;
    }

    @Override
    public void Init(final Activity anActivity, GSPayListener aListener) {
        // The purchases-updated listener has to exist before the builder runs, because it is
        // passed to setListener.
        mPurchasesUpdatedListener = new GSPayGooglePurchasesUpdatedListener(this);
        mBillingClientStateListener = new GSPayGoogleBillingClientStateListener(this);
        mProductDetailsResponseListener = new GSPayGoogleProductDetailsResponseListener(this, mServices);
        mConsumeResponseListener = new GSPayGoogleConsumeResponseListener(this);
        mPurchasesResponseListener = new GSPayGooglePurchasesResponseListener(this);

        // With pending purchases enabled, purchases can arrive in the PENDING state.
        // HandlePurchaseResponse only logs those and waits for a later update.
        mBillingClient = BillingClient.newBuilder(anActivity)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases() // TODO: make it optional
                .build();

        // Start only begins an async connection, so IsReady stays false until the state listener
        // reports success. super.Init runs last, after the client, the listeners and mActivity all
        // exist.
        mBillingClientStateListener.Start(); // establishes connection to the Play Services
        mActivity = anActivity;

        super.Init(anActivity, aListener);
    }

    @Override
    public void OnDestroy() {
        // The base class is shut down first, then the state listener is stopped before the billing
        // connection ends. Neither field is null-checked, so OnDestroy assumes Init has run.
        super.OnDestroy();
        GSLogger.d("GSPayGoogle [main]: OnDestroy");

        // TODO: what else on destroy?
        mBillingClientStateListener.Stop();
        mBillingClient.endConnection();
    }

    @Override
    public boolean IsReady() {
        // Ready only when the base class is ready and the state listener exists and reports a live
        // connection. A null listener means Init was never called.
        return super.IsReady() && mBillingClientStateListener != null && mBillingClientStateListener.ReadyGet();
    }

    @Override
    public String GetUnreadyReason() {
        // Local causes are checked in priority order: first no initialisation, then a dropped
        // connection with the listener's own reason, and only after that the base-class reason.
        String theReason = "";

        if (mBillingClientStateListener == null) {
            theReason = "System is not initialized";
        } else if (!mBillingClientStateListener.ReadyGet()) {
            theReason = mBillingClientStateListener.GetDisconnectReason();
        } else {
            theReason = super.GetUnreadyReason();
        }

        return theReason;
    }

    @Override
    public void SetSandbox(boolean aSandboxImplemented, boolean aSandboxState) {
        // Both arguments are ignored. Every call only raises an alert, because test purchases are
        // not switched on through this client.
        final String MSG = LogGetPrefix("SetSandbox") + "sandbox isn't controlled directly through API, refer to documentation";
        mServices.AlertError(MSG, "gspaygoogle_setting_sandbox");
    }

    @Override
    public boolean QueryRegisteredProductsImpl() {
        // Copies the registered SKUs into a list, because QueryProducts takes a List and builds
        // one product entry per element.
        final List<String> theSKUs = new ArrayList<String>(GetSKUs());
        return QueryProducts(theSKUs);
    }

    @Override
    public boolean QueryProductImpl(String aSKU) {
        final List<String> theSKUs = new ArrayList<String>(Collections.singletonList(aSKU));
        return QueryProducts(theSKUs);
    }

    /**
     * Each SKU becomes an INAPP product entry, so subscription products are never requested. The
     * method returns true as soon as the request has been handed off. The real outcome arrives
     * later through mProductDetailsResponseListener.
     */
    private boolean QueryProducts(List<String> aSKUs) {
        final List<QueryProductDetailsParams.Product> theProducts = new ArrayList<>();

        for (String aSKU : aSKUs) {
            QueryProductDetailsParams.Product theProduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(aSKU)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            theProducts.add(theProduct);
        }

        QueryProductDetailsParams theParams =
                QueryProductDetailsParams.newBuilder()
                .setProductList(theProducts)
                .build();

        // The call is async. Its listener result reaches HandleProductsResponse, which fills the
        // cache used by all price and title getters.
        mBillingClient.queryProductDetailsAsync(theParams, mProductDetailsResponseListener);

        return true;
    }

    @Override
    public boolean IsAvailable(String aSKU) {
        // Relies only on the cache. A valid SKU reads as unavailable until its query response has
        // arrived.
        boolean isAvailable = (GetProduct(aSKU) != null);

        GSLogger.d("GSPayGoogle [main]: IsAvailable '" + aSKU + "': " + isAvailable);

        return isAvailable;
    }

    @Override
    public String GetPriceWithCurrency(String aSKU) {
        // Returns the library's already formatted price, including the currency, for a one-time
        // offer. It returns an empty string when the product is not cached or has no one-time
        // offer.
        String thePrice = "";
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            ProductDetails.OneTimePurchaseOfferDetails theDetails = theProduct.getOneTimePurchaseOfferDetails();

            if (theDetails != null) {
                thePrice = theDetails.getFormattedPrice();

                GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + aSKU + "': " + thePrice);
            } else {
                GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + aSKU + "': item isn't a one time offer, will return empty string");
            }
        } else {
            GSLogger.w("GSPayGoogle [main]: GetPriceWithCurrency '" + aSKU + "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        return thePrice;
    }

    @Override
    public double GetPriceAsDouble(String aSKU) {
        // Billing reports prices in micros, which are millionths of the currency unit. For
        // example, 1990000 micros divided by this gives 1.99.
        final double MICROS_DIVIDER = 1000000.0;

        // Stays 0 when the product is unknown or has no one-time offer, so callers cannot tell a
        // free item from a missing one.
        double theDouble = 0;
        long thePriceMicros = 0;
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            ProductDetails.OneTimePurchaseOfferDetails theDetails = theProduct.getOneTimePurchaseOfferDetails();

            if (theDetails != null) {
                thePriceMicros = theDetails.getPriceAmountMicros();
                theDouble = thePriceMicros / MICROS_DIVIDER;
            } else {
                GSLogger.d("GSPayGoogle [main]: GetPriceAsDouble '" + aSKU + "': item isn't a one time offer, will return empty string");
            }
        } else {
            GSLogger.w("GSPayGoogle [main]: GetPriceAsDouble '" + aSKU + "': trying to get an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        GSLogger.d("GSPayGoogle [main]: GetPriceAsDouble '" + aSKU + "': converted '" + thePriceMicros + "' -> " + theDouble);

        return theDouble;
    }

    @Override
    public String GetPriceAsString(String aSKU) {
        // Formats through Double.toString. A price of 1.99 gives "1.99", but an unknown SKU gives
        // "0.0" rather than an empty string, because GetPriceAsDouble returns 0 for it.
        double thePrice = GetPriceAsDouble(aSKU);
        String theString = "";

        try {
            theString = Double.toString(thePrice);
        } catch (Exception anException) {
            GSLogger.e(LogGetPrefix("GetPriceAsString") + "exception converting double price '" + thePrice + "' to string: " + anException.getMessage());
        }

        GSLogger.d("GSPayGoogle [main]: GetPriceAsString '" + aSKU + "': converted '" + thePrice + "' -> " + theString);

        return theString;
    }

    @Override
    public String GetCurrencyUnit(String aSKU) {
        String theCurrency = "";
        // Currency.getSymbol uses the default locale, so the same code can show as "$" or "US$"
        // depending on the device. The result is empty when no Currency object matches.
        Currency theCurrencyObj = GetCurrency(aSKU);

        if (theCurrencyObj != null) {
            theCurrency = theCurrencyObj.getSymbol();
        }

        GSLogger.d("GSPayGoogle [main]: GetCurrencyUnit '" + aSKU + "': " + theCurrency);

        return theCurrency;
    }

    @Override
    public String GetCurrencyCode(String aSKU) {
        // Returns the raw ISO code from the one-time offer, for example "USD", and an empty string
        // otherwise.
        String theCurrencyCode = "";
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            ProductDetails.OneTimePurchaseOfferDetails theDetails = theProduct.getOneTimePurchaseOfferDetails();

            if (theDetails != null) {
                theCurrencyCode = theDetails.getPriceCurrencyCode();

                GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + aSKU + "': " + theCurrencyCode);
            } else {
                GSLogger.d("GSPayGoogle [main]: GetPriceWithCurrency '" + aSKU + "': item isn't a one time offer, will return empty string");
            }
        } else {
            GSLogger.w("GSPayGoogle [main]: GetCurrencyCode '" + aSKU + "': trying to GetCurrency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        return theCurrencyCode;
    }

    /**
     * Turns the offer's currency code into a Currency by scanning mAllCurrencies. It returns null
     * if the product is unknown, is not a one-time offer, or has a code the runtime does not list.
     */
    private Currency GetCurrency(String aSKU) {
        Currency theReturn = null;
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            ProductDetails.OneTimePurchaseOfferDetails theDetails = theProduct.getOneTimePurchaseOfferDetails();

            if (theDetails != null) {
                String theCode = theDetails.getPriceCurrencyCode();

                GSLogger.d("GSPayGoogle [main]: GetCurrency '" + aSKU + "': currency code: " + theCode);

                try {
                    for (Currency aCurrency : mAllCurrencies) {
                        if (aCurrency.getCurrencyCode().equals(theCode)) {
                            theReturn = aCurrency;
                            GSLogger.d(LogGetPrefix("GetCurrency") + "found currency corresponding to current product: " + theReturn.toString());
                            break;
                        }
                    }
                } catch (Exception anException) {
                    GSLogger.e(LogGetPrefix("GetCurrency") + "exception on currency check: " + anException.getMessage());
                }
            } else {
                GSLogger.d("GSPayGoogle [main]: GetCurrency '" + aSKU + "': item isn't a one time offer, will return empty string");
            }
        } else {
            GSLogger.w("GSPayGoogle [main]: GetCurrency '" + aSKU + "': trying to get currency for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        return theReturn;
    }

    @Override
    public String GetTitle(String aSKU) {
        // Reads the title straight from the cached product details, and returns an empty string
        // for an SKU that is not cached.
        String theReturn = "";
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            theReturn = theProduct.getTitle();

            GSLogger.d("GSPayGoogle [main]: GetTitle '" + aSKU + "': " + theReturn);
        } else {
            GSLogger.w("GSPayGoogle [main]: GetTitle '" + aSKU + "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        return theReturn;
    }

    @Override
    public String GetDescription(String aSKU) {
        // Works like GetTitle, but returns the product description.
        String theReturn = "";
        ProductDetails theProduct = GetProduct(aSKU);

        if (theProduct != null) {
            theReturn = theProduct.getDescription();

            GSLogger.d("GSPayGoogle [main]: GetDescription '" + aSKU + "': " + theReturn);
        } else {
            GSLogger.w("GSPayGoogle [main]: GetDescription '" + aSKU + "': trying to GetPrice for an unknown product (Is SKU correct? Is product request not finished yet?)'");
        }

        return theReturn;
    }

    @Override
    public void PurchaseImpl(String aSKU) { //TODO: handle quantity
        // When the base class reports a quick-purchase flow active for this SKU, its stored
        // request ID is reused. Otherwise a new random UUID is generated, so every launch carries
        // a non-null ID.
        String theRaw = null;

        if (super.IsQAPUActive(aSKU)) {
            theRaw = super.GetQAPURequestID(aSKU);
        }

        final String theRequestID = theRaw != null ? theRaw : UUID.randomUUID().toString();

        GSLogger.d(LogGetPrefix("PurchaseImpl") + "starting for SKU: " + aSKU
                + ", request ID " + (theRaw != null ? "restored" : "generated") + " : " + theRequestID);

        // The ID joins the in-flight pool before the flow starts, so a repeat delivery of this
        // purchase arriving during the flow can already be recognised and skipped.
        CurrentPurchaseRequestsAdd(theRequestID);

        OnPurchaseImplRequestIDSet(theRequestID);

        if (mActivity != null) {
            // launchBillingFlow must run on the UI thread, and PurchaseImpl may be called from
            // elsewhere. Everything from the product lookup onward therefore runs later, inside
            // this runnable.
            mActivity.runOnUiThread(() -> {
                // Can be called not from the UI thread!
                GSLogger.d(LogGetPrefix("PurchaseImpl") + "before billing flow launch");

                try {
                    // The product must already be in the cache. If it is not, theProduct is null,
                    // and any exception from building the params or launching is caught below and
                    // reported.
                    ProductDetails theProduct = GetProduct(aSKU);
                    List<BillingFlowParams.ProductDetailsParams> theParams = new LinkedList<>();

                    theParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(theProduct)
                            .build());

                    BillingFlowParams theRequestParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(theParams)
                            .setObfuscatedAccountId(theRequestID)
                            .setObfuscatedProfileId(theRequestID)
                            .build();

                    // The launch result is only logged. The actual purchase outcome, including a
                    // user cancel, arrives later through HandlePurchasesUpdated.
                    BillingResult theResult = mBillingClient.launchBillingFlow(mActivity, theRequestParams);

                    GSLogger.d(LogGetPrefix("PurchaseImpl") + "launch result: " + GetResultDesc(theResult));
                } catch (Exception anException) {
                    GSLogger.e(LogGetPrefix("PurchaseImpl") + "exception during firing a purchase flow: " + anException.getMessage());
                    // Reported as a developer failure. HandlePurchaseFail also takes the request
                    // ID out of the in-flight pool.
                    HandlePurchaseFail(GSPayFailReason.DEVELOPER, aSKU, "", theRequestID, "Failed to launch purchase flow, exception: " + anException.getMessage());
                }
            });
        } else {
            // Without an activity, no flow is launched and no failure callback fires. The request
            // ID added above stays in the pool.
            final String MSG = LogGetPrefix("PurchaseImpl") + "called without being previously initialized";
            mServices.AlertError(MSG, "gspaygoogle_purchase_without_init");
        }
    }

    /**
     * Response products are merged into the cache even when the response code is not OK.
     * theProductsSucceeded becomes true once at least one product arrives. For example, a cache of
     * [A, B] plus a response of [B2, C] becomes [A, B2, C]. Both base hooks receive the whole
     * cached SKU set, not just this response's IDs.
     */
    void HandleProductsResponse(BillingResult anResult, List<ProductDetails> anAvailableProducts) {
        GSLogger.d("GSPayGoogle [main]: HandleProductsResponse:" +
                "\nresult: " + GetResultDesc(anResult) +
                "\nSKUs amount: " + GetSKUs().size() +
                "\navailable products came: " + (anAvailableProducts != null ? anAvailableProducts.size() : "'null'"));

        // Adding new products
        boolean theProductsSucceeded = false;

        if (anAvailableProducts != null) {
            synchronized (mProductsLock) {
                for (ProductDetails aProduct : anAvailableProducts) {
                    GSLogger.d(LogGetPrefix("HandleProductsResponse") + "product: " + aProduct.toString());

                    // The two-argument lookup runs directly on the list because the lock is
                    // already held here.
                    ProductDetails theOldProduct = GetProduct(aProduct.getProductId(), mProductsAvailable);

                    GSLogger.d(LogGetPrefix("HandleProductsResponse") + "existing product: " + theOldProduct);
                    if (theOldProduct != null) {
                        // Removing old data, so we can fill it in with new data
                        GSLogger.d(LogGetPrefix("HandleProductsResponse") + "it's an old product, but content differs, substituting the old with the new one");
                        // Any existing entry with the same ID is replaced, whether or not its
                        // content changed.
                        mProductsAvailable.remove(theOldProduct);
                    }

                    mProductsAvailable.add(aProduct);
                    theProductsSucceeded = true;
                }
            }
        }

        // Taken after the lock is released. GetAllProductsSKU takes the lock again and returns a
        // copy.
        Set<String> theSKUs = GetAllProductsSKU();

        // Firing result's events
        if (anResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            super.OnQueryRegisteredProductsImplFinished(theSKUs, theProductsSucceeded);
        } else {
            super.OnQueryRegisteredProductsImplFailed(GetFailReason(anResult.getResponseCode()), GetResultDesc(anResult), theSKUs);
        }
    }

    /**
     * Every purchase in the list goes through HandlePurchaseResponse with the same shared result.
     * A null list becomes a single call with a null purchase, so failures such as a user cancel,
     * which come without purchases, still reach the fail path.
     */
    void HandlePurchasesUpdated(BillingResult anResult, List<Purchase> anAvailablePurchases) {
        GSLogger.d("GSPayGoogle [main]: HandlePurchasesUpdated:" +
                "\nresult: " + GetResultDesc(anResult) +
                "\nproducts amount: " + (anAvailablePurchases != null ? anAvailablePurchases.size() : "null"));

        if (anAvailablePurchases != null) {
            for (Purchase aPurchase : anAvailablePurchases) {
                HandlePurchaseResponse(anResult, aPurchase);
            }
        } else {
            HandlePurchaseResponse(anResult, null);
        }
    }

    void HandlePurchaseResponse(BillingResult anResult, Purchase aPurchase) {
         GSLogger.d("GSPayGoogle [main]: HandlePurchaseResponse:"
             + "\nresult: " + GetResultDesc(anResult)
             + "\npurchase: " + GetFullResponseJSON(aPurchase)
             + "\nsignature: " + GetSignature(aPurchase)
             + "\nreceipt: " + GetReceipt(aPurchase)
             + "\nquantity: " + GetQuantity(aPurchase));

         // Looks up the local record by order ID. For a null purchase the key is an empty string.
         GSPayPurchaseRecord purchaseRecord = mDatabase.GetPurchaseRecord(GetReceipt(aPurchase), "");

         // The same purchase can come both from the purchase flow and from restoring transactions - so process it only once
         if (purchaseRecord != null) {
             GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "purchase record found, status: " + purchaseRecord.GetStatus());

             // TODO: very bad check, need other way!
             if (CurrentPurchaseRequestsCheck(GetRequestID(aPurchase))) {
                GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "this purchase was already processed or in progress, so skip further operations (in most cases it's just an attempt to restore transaction alongside with an actual purchase flow)");
                 return;
             } else if (purchaseRecord.GetStatus() == GSPayPurchaseRecordStatus.CONSUMED) {
                 // if purchase wasn't validated yet, it's present in purchase record status as just RECEIVED, but if it's consumed it's already validated
                 // so we just avoid the waste of time without affecting required functionality

                 GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "this purchase was already processed and marked as CONSUMED, so skip further operations (in most cases it's just an attempt to restore transaction with skipped validation)");
                 return;
             } else {
                 GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "this purchase isn't in current purchases list, so proceed with it's handling: " + mCurrentPurchaseRequests.toString());
             }
         } else {
             GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "no purchase record found for this receipt, proceed with processing");
         }

         int theResponseCode = anResult.getResponseCode();
         String theSKU;
         String theRequestID;

         if (aPurchase != null) {
             theSKU = GetSKU(aPurchase);
             theRequestID = GetRequestID(aPurchase);

             try {
                 // The three checks that follow only log mismatches between the purchase and what
                 // the database saved at launch time. They never change the outcome. Exceptions,
                 // such as a null string from the database, are caught and logged.
                 String theSavedSKU = mDatabase.GetSKU(theRequestID);

                 if (!theSavedSKU.equals(theSKU)) {
                     GSLogger.e(LogGetPrefix("HandlePurchaseResponse") + "SKU from request saved in DB differs with one came "
                             + "with receipt: " + theSavedSKU + " VS " + theSKU);
                 }

                 String theLastSKU = mDatabase.GetLastSavedSKU();

                 if (!theLastSKU.equals(theSKU)) {
                     GSLogger.e(LogGetPrefix("HandlePurchaseResponse") + "last SKU from saved in DB differs with one came "
                             + "with receipt: " + theLastSKU + " VS " + theSKU);
                 }
             } catch (Exception anException) {
                 GSLogger.e(LogGetPrefix("HandlePurchaseResponse") + "exception on SKU check: " + anException.getMessage());
             }

             try {
                 String theLastRequestID = mDatabase.GetLastSavedRequestID();

                 if (!theLastRequestID.equals(theRequestID)) {
                     GSLogger.e(LogGetPrefix("HandlePurchaseResponse") + "last requestID from saved in DB differs with one "
                             + "came with receipt: " + theLastRequestID + " VS " + theRequestID);
                 }
             } catch (Exception anException) {
                 GSLogger.e(LogGetPrefix("HandlePurchaseResponse") + "exception on requestID check: " + anException.getMessage());
             }

             GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "purchase state: " +
                    GetStateDescription(aPurchase));

             // Only a PURCHASED state with an OK code moves on to validation. PENDING does nothing
             // and leaves the request in flight. Every other combination ends in
             // HandlePurchaseFail.
             switch (aPurchase.getPurchaseState()) {
                 case Purchase.PurchaseState.PURCHASED:
                     if (theResponseCode == BillingClient.BillingResponseCode.OK) {
                         // Success
                         HandleReceipt(aPurchase);
                     } else {
                         // Failed
                         HandlePurchaseFail(GetFailReason(theResponseCode), theSKU,
                                 GetReceipt(aPurchase), theRequestID, GetResultDesc(anResult));
                     }
                     break;

                 case Purchase.PurchaseState.PENDING:
                     GSLogger.d(LogGetPrefix("HandlePurchaseResponse") + "PENDING state so waiting for an update");
                     break;

                 case Purchase.PurchaseState.UNSPECIFIED_STATE:
                     // TODO: check if it's even desired to call the 'fail' listener in this case
                     HandlePurchaseFail(GetFailReason(theResponseCode), mDatabase.GetLastSavedSKU(), "",
                             mDatabase.GetLastSavedRequestID(), GetResultDesc(anResult) + " (UNSPECIFIED_STATE)");
                     break;

                 default:
                     // TODO: check if it's even desired to call the 'fail' listener in this case
                     HandlePurchaseFail(GetFailReason(theResponseCode), mDatabase.GetLastSavedSKU(), "",
                             mDatabase.GetLastSavedRequestID(), GetResultDesc(anResult) + " (unknown purchase state: " + aPurchase.getPurchaseState() + ")");
                     break;
             }
         } else {
             // With no purchase object, the failure is tied to the last saved SKU and request ID.
             // For example, a USER_CANCELED result maps to CANCELLED for whatever purchase was
             // started last.
             GSLogger.d(LogGetPrefix("HandlePurchaseResponse")
                     + "product is null, so use the last saved credentials");

             // TODO: check if it's even desired to call the 'fail' listener in this case
             HandlePurchaseFail(GetFailReason(theResponseCode), mDatabase.GetLastSavedSKU(), "",
                     mDatabase.GetLastSavedRequestID(), GetResultDesc(anResult) + " (purchase returned is null)");
         }
    }

    /**
     * When the product is cached, only an INAPP type passes. Any other type raises an alert and
     * the receipt is dropped without a fail callback. When the product is not cached, the type
     * check is skipped and the purchase goes on to validation anyway.
     */
    void HandleReceipt(Purchase aPurchase) {
        GSLogger.d("GSPayGoogle [main]: HandleReceipt:" +
                "\nSKU: " + GetSKU(aPurchase) +
                "\nquantity: " + GetQuantity(aPurchase) +
                "\nrequest: " + GetRequestID(aPurchase));

        ProductDetails theProduct = GetProduct(GetSKU(aPurchase));
        boolean theSupportedReceipt = true;

        if (theProduct != null) {
            // GetType reads the type from the cached product details, not from the purchase
            // itself.
            String theType = GetType(aPurchase);

            GSLogger.d(LogGetPrefix("HandleReceipt") + "product type: " + theType);

            if (!theType.equals(BillingClient.ProductType.INAPP)) {
                // TODO: continue with alert instead of return
                final String MSG = LogGetPrefix("HandleReceipt") + "got receipt with unsupported product type (" +
                        theType + "): " + GetSKU(aPurchase);

                mServices.AlertError(MSG, "gspaygoogle_unsupported_product_receipt");

                theSupportedReceipt = false;
            }
        } else {
            GSLogger.w(LogGetPrefix("HandleReceipt") + "ignoring product type, hope it is a consumable inapp");
        }

        if (theSupportedReceipt) {
            HandlePurchase(aPurchase);
        }
    }

    /**
     * Packs the purchase's original JSON and signature under the keys "pay_json" and "pay_sign",
     * then hands them to the base validation with the "gp" tag and the request ID. A duplicate
     * result is handled the same way as a successful validation.
     */
    private void HandlePurchase(final Purchase thePurchase) {
        LogPush("HandlePurchase", thePurchase);

        try {
            JSONObject theJson = new JSONObject();

            try {
                theJson.put("pay_json", GetFullResponseJSON(thePurchase));
                theJson.put("pay_sign", GetSignature(thePurchase));
            } catch (Exception anException) {
                GSLogger.d(LogGetPrefix("HandlePurchase") + "exception: " + anException.getMessage());
            }

            // Captured because inside the anonymous listener, "this" would refer to the listener
            // object, not to this manager.
            GSPayGoogle aManager = this;

            super.ValidatePurchaseIfNeeded(GetSKU(thePurchase), GetReceipt(thePurchase), "", theJson.toString(), "gp", new GSPayPurchaseValidatorListener() {
                @Override
                public void OnPurchaseValidated() {
                    aManager.HandleValidationSuccess(thePurchase);
                }

                @Override
                public void OnPurchaseDuplicate() {
                    aManager.HandleValidationSuccess(thePurchase);
                }

                @Override
                public void OnPurchaseFailedToValidate(GSPaymentFailReason aReason) {
                    aManager.HandleValidationFailure(thePurchase);
                }
            }, GetRequestID(thePurchase));
        } catch (Exception anException) {
            // If an exception escapes here, the purchase is neither consumed nor reported. It
            // stays open on the store side and can come back on a later restore query.
            GSLogger.d(LogGetPrefix("HandlePurchase") + "exception while handling (just waiting for another callback from Google to try again): " + anException.getMessage());
        }
    }

    /**
     * The base callback fires before the request ID leaves the in-flight pool. Removing an ID that
     * is not there only logs, so calling this twice is harmless.
     */
    private void HandlePurchaseFail(GSPayFailReason aReason, String aSKU, String aReceipt, String aPurchaseRequestID, String aFailDescription) {
        super.OnPurchaseFailed(aReason, aSKU, aReceipt, aPurchaseRequestID, aFailDescription);

        CurrentPurchaseRequestsRemove(aPurchaseRequestID);
    }

    private void HandleValidationSuccess(Purchase aPurchase) {
        String theOrderId = GetReceipt(aPurchase);
        String theSKU = GetSKU(aPurchase);
        // When the receipt is already marked consumed, the purchase is consumed on the store
        // again, and the base class gets an ALREADY_CONSUMED failure with the reason text returned
        // in the pair.
        Pair<Boolean, String> theConsumed = IsReceiptConsumed(theOrderId, "", theSKU);

        if (theConsumed.first) {
            LogPush("HandleValidationSuccess: got purchase, but it's already consumed", aPurchase);

            Consume(aPurchase);

            HandlePurchaseFail(GSPayFailReason.ALREADY_CONSUMED, GetSKU(aPurchase), GetReceipt(aPurchase), GetRequestID(aPurchase), theConsumed.second);
        } else {
            LogPush("HandleValidationSuccess: got purchase", aPurchase);

            String theReceipt = GetReceipt(aPurchase);

            // Moves the status to VALIDATED from either RECEIVED or VALIDATION_RETRY, then from
            // VALIDATED to CONSUMED. For example, a record in VALIDATION_RETRY fails the first
            // update, passes the second and then reaches CONSUMED. Failed updates are only logged.
            boolean theStatusOK = mDatabase.UpdatePurchaseStatus(theReceipt, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.VALIDATED);

            if (!theStatusOK) {
                // The record may be waiting for a validation retry instead
                theStatusOK = mDatabase.UpdatePurchaseStatus(theReceipt, GSPayPurchaseRecordStatus.VALIDATION_RETRY, GSPayPurchaseRecordStatus.VALIDATED);
                if (!theStatusOK) {
                    GSLogger.e(LogGetPrefix("HandleValidationSuccess") + "cannot update status, continue anyway");
                }
            }

            theStatusOK = mDatabase.UpdatePurchaseStatus(theReceipt, GSPayPurchaseRecordStatus.VALIDATED, GSPayPurchaseRecordStatus.CONSUMED);
            if (!theStatusOK) {
                GSLogger.e(LogGetPrefix("HandleValidationSuccess") + "cannot update status, fulfill and grant access anyway (as servers response has higher priority)");
            } else {
                GSLogger.d(LogGetPrefix("HandleValidationSuccess") + "successfully updated purchase status to CONSUMED");
            }

            // consumeAsync returns at once, so the success callback below fires before the
            // consumption result is known.
            Consume(aPurchase);

            // TODO: currently it's just called without waiting for consumption to finish, review
            GSLogger.d(LogGetPrefix("HandleValidationSuccess") + "successfully paid and saved information!");

            // Adding signature to original JSON for sending further in the callback
            // TODO: looks weird, revise!
            String theFullResponseJSON = "";
            // Wraps the original JSON and the signature as "originalJSON" and "signature". If
            // building the JSON fails, the callback receives an empty string.
            try {
                JSONObject theText = new JSONObject();
                theText.put("originalJSON", GetFullResponseJSON(aPurchase));
                theText.put("signature", GetSignature(aPurchase));
                theFullResponseJSON = theText.toString();
            } catch (Exception anEx) {
                GSLogger.e(LogGetPrefix("HandleValidationSuccess") + "failed to add signature to full response JSON string: " + anEx.getMessage());
            }

            final String theRequestID = GetRequestID(aPurchase);
            // Success is reported with the purchase's own quantity and request ID. Only after that
            // does the ID leave the in-flight pool.
            super.OnPurchaseSucceeded(GetSKU(aPurchase), GetQuantity(aPurchase), theReceipt, theRequestID, theFullResponseJSON);

            CurrentPurchaseRequestsRemove(theRequestID);
        }
    }

    private void HandleValidationFailure(Purchase aPurchase) {
        // In server validation test mode, a failed validation takes the full success path,
        // including granting the purchase.
        if (mServerValidationTestMode) {
            GSLogger.w(LogGetPrefix("HandleValidationFailure") + "return success as server validation in test mode");
            HandleValidationSuccess(aPurchase);
        } else {
            String theReceipt = GetReceipt(aPurchase);
            String theSKU = GetSKU(aPurchase);

            LogPush("HandleValidationFailure", aPurchase);

            // Marking purchase as fulfilled, but not providing received coins to the player
            GSPayPurchaseRecord theLocalRecord = mDatabase.GetPurchaseRecord(theReceipt, "");

            if (theLocalRecord == null) {
                GSLogger.e(LogGetPrefix("HandleValidationFailure") + "no record in database (how it was pushed to validation?)");
            } else {
                // Marking the receipt CONSUMED makes later restores skip it through the CONSUMED
                // check in HandlePurchaseResponse. This update only applies when the record is in
                // RECEIVED; from any other state it just logs.
                if (!mDatabase.UpdatePurchaseStatus(theReceipt, GSPayPurchaseRecordStatus.RECEIVED, GSPayPurchaseRecordStatus.CONSUMED)) {
                    GSLogger.e(LogGetPrefix("HandleValidationFailure") + "cannot mark it as fulfilled (is it in received state?)");
                }
            }

            // The purchase is consumed on the store even though validation failed, and then
            // reported as VERIFICATION_FAILED.
            Consume(aPurchase);

            HandlePurchaseFail(GSPayFailReason.VERIFICATION_FAILED, theSKU, theReceipt, GetRequestID(aPurchase), "Server validation failed");
        }
    }

    private void Consume(Purchase aPurchase) {
        GSLogger.d(LogGetPrefix("Consume") + GetFullResponseJSON(aPurchase));

        String theToken = GetToken(aPurchase);
        String theReceipt = GetReceipt(aPurchase);

        // The token-to-order-ID mapping is registered before the call, because the consume
        // callback identifies the purchase only by its token.
        mConsumeResponseListener.AddReceipt(theToken, theReceipt);

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(theToken)
                .build();

        mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
    }

    @Override
    protected void OnReadinessChanged() {
        super.OnReadinessChanged();

        if (IsReady()) {
            GSPayGoogle theThis = this;

            // Delayed call to load the list of previous purchases
            new GSUIThreadRunnable(() -> theThis.RestoreTransactionsLeft(), 100);
        }
    }

    @Override
    public void OnResume() {
        super.OnResume();

        // Each resume while ready queries leftover purchases again. Repeats of the same purchase
        // are filtered by the checks in HandlePurchaseResponse.
        if (IsReady()) {
            RestoreTransactionsLeft();
        }
    }

    /**
     * Asks only for INAPP purchases. The results come through mPurchasesResponseListener, which
     * keeps purchases that ended outside an active flow inside the same handling chain.
     */
    private void RestoreTransactionsLeft() {
        GSLogger.d("GSPayGoogle [main]: RestoreTransactionsLeft");

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, mPurchasesResponseListener);
    }

    String LogGetPrefix(String aMethodName) {
        // For example, "Consume" gives "GSPayGoogle [main]: Consume: ".
        String thePrefix = "GSPayGoogle " + "[main]" + ": " + aMethodName + ": ";

        return thePrefix;
    }

    void LogPush(String aMethodName, Purchase aPurchase) {
        GSLogger.d(LogGetPrefix(aMethodName)
                + "\nSKU: " + GetSKU(aPurchase)
                + "\nreceipt: " + GetReceipt(aPurchase)
                + "\nrequest: " + GetRequestID(aPurchase)
        );
    }

    /**
     * Joins the category, the code and its name, then the library's debug message. For example,
     * code 1 with message "x" gives "Cancelled (code: 1: USER_CANCELED) (message: x)".
     */
    String GetResultDesc(BillingResult anResult) {
        String theResult = "";

        theResult += GetResponseCodeDesc(anResult.getResponseCode());
        theResult += " (message: " + anResult.getDebugMessage() + ")";

        return theResult;
    }

    private String GetResponseCodeDesc(int aResponseCode) {
        String theDesc = "";

        if (aResponseCode == BillingClient.BillingResponseCode.OK) {
            theDesc += "Success";
        } else if (aResponseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            theDesc += "Cancelled";
        } else {
            theDesc += "Failure";
        }

        // Adding code and its description
        theDesc += " (" + "code: " + aResponseCode + ": " + GetResponseCodeAsString(aResponseCode) + ")";

        return theDesc;
    }

    /**
     * Maps a library response code to the framework's fail reason. OK, the two connection codes
     * and any unlisted code all end up as UNKNOWN, and OK and unlisted codes also log a message.
     */
    private GSPayFailReason GetFailReason(int aCode) {
        GSPayFailReason theReason = GSPayFailReason.UNKNOWN;

        // TODO: not all responses set, revise!
        switch (aCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                theReason = GSPayFailReason.UNKNOWN;
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                theReason = GSPayFailReason.NOT_SUPPORTED;
                break;

            case BillingClient.BillingResponseCode.OK:
                GSLogger.e(LogGetPrefix("GetFailReason") + "trying to get fail reason for a successful status code");
                theReason = GSPayFailReason.UNKNOWN;
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                theReason = GSPayFailReason.CANCELLED;
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                theReason = GSPayFailReason.NETWORK;
                break;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                theReason = GSPayFailReason.UNAVAILABLE_SKU;
                break;

            case BillingClient.BillingResponseCode.ERROR:
                theReason = GSPayFailReason.FAILED;
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                theReason = GSPayFailReason.DEVELOPER;
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                theReason = GSPayFailReason.ALREADY_OWNED;
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                theReason = GSPayFailReason.NOT_OWNED;
                break;

            default:
                GSLogger.w(LogGetPrefix("GetFailReason") + "trying to get fail reason for a non supported status code: " + aCode);
                break;
        }

        return theReason;
    }

    /**
     * Takes the lock for the lookup. The same thread may call it while already holding the lock,
     * because Java monitors are reentrant.
     */
    private ProductDetails GetProduct(String aSKU) {
        ProductDetails theProduct = null;

        synchronized(mProductsLock) {
            theProduct = GetProduct(aSKU, mProductsAvailable);
        }

        return theProduct;
    }

    /**
     * Returns the first entry whose product ID matches, or null for a null list or no match.
     */
    private ProductDetails GetProduct(String aSKU, List<ProductDetails> aCollection) {
        ProductDetails theReturn = null;

        if (aCollection != null) {
            for (ProductDetails aProductDetails : aCollection) {
                if (aProductDetails.getProductId().equals(aSKU)) {
                    theReturn = aProductDetails;
                    break;
                }
            }
        }

        return theReturn;
    }

    private String GetRequestID(Purchase aPurchase) { // TODO: not used when specifying product details explicitly - review!
        String theReturn = "";

        if (aPurchase != null) {
            // We should be fully functional without this field, but it comes with the receipt
            AccountIdentifiers theIDs = aPurchase.getAccountIdentifiers();

            if (theIDs != null) {
                theReturn = theIDs.getObfuscatedProfileId();
            }
        }

        return theReturn;
    }

    /**
     * The order ID acts as the receipt and is the key for the local purchase records.
     */
    private String GetReceipt(Purchase aPurchase) {
        return aPurchase != null ? aPurchase.getOrderId() : "";
    }

    private String GetToken(Purchase aPurchase) {
        return aPurchase != null ? aPurchase.getPurchaseToken() : "";
    }

    private String GetSignature(Purchase aPurchase) {
        return aPurchase != null ? aPurchase.getSignature() : "";
    }

    private String GetFullResponseJSON(Purchase aPurchase) {
        return aPurchase != null ? aPurchase.getOriginalJson() : "";
    }

    /**
     * A null purchase gives quantity 0.
     */
    private int GetQuantity(Purchase aPurchase) {
        return aPurchase != null ? aPurchase.getQuantity() : 0;
    }

    /**
     * Always takes the first product of the purchase. More than one raises an alert but still
     * returns the first. An exception, such as from an empty product list, is logged and the
     * result stays an empty string.
     */
    private String GetSKU(Purchase aPurchase) {
        String theSKU = "";

        if (aPurchase != null) {
            try {
                // IMPORTANT! Getting the first SKU found, maybe not ideal!
                theSKU = aPurchase.getProducts().get(0);

                if (aPurchase.getProducts().size() != 1) {
                    // TODO: probably disable in production to avoid false reviews, though interesting to see in staging
                    final String MSG = LogGetPrefix("GetSKU") + "more than one SKU within "
                            + "purchase: " + aPurchase.toString();

                    mServices.AlertError(MSG, "gspaygoogle_unsupported_multiple_skus");
                }
            } catch (Exception anException) {
                GSLogger.d(LogGetPrefix("GetSKU") + "exception (will return '" + theSKU + "'): " + anException.getMessage());
            }
        }

        return theSKU;
    }

    /**
     * Looks the type up in the product cache using the purchase's SKU. It returns an empty string
     * when the product has not been queried.
     */
    private String GetType(Purchase aPurchase) {
        String theResult = "";

        if (aPurchase != null) {
            ProductDetails theProduct = GetProduct(GetSKU(aPurchase));

            if (theProduct != null) {
                theResult = theProduct.getProductType();
            }
        }

        return theResult;
    }

    /**
     * Names the purchase state for logs. An unrecognised state value also raises an alert each
     * time it is described.
     */
    private String GetStateDescription(Purchase aPurchase) {
        String theDescription;

        if (aPurchase != null) {
            switch (aPurchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    theDescription = "PURCHASED";
                    break;

                case Purchase.PurchaseState.PENDING:
                    theDescription = "PENDING";
                    break;

                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    theDescription = "UNSPECIFIED_STATE";
                    break;

                default:
                    theDescription = "UNKNOWN (" + aPurchase.getPurchaseState() + ")";

                    final String MSG = LogGetPrefix("GetStateDescription") + "try to get desc of unknown purchase state ("
                            + aPurchase.getPurchaseState() + ")";

                    mServices.AlertError(MSG, "gspaygoogle_unsupported_purchase_state");
                    break;
            }
        } else {
            theDescription = "UNKNOWN (purchase is null)";
        }

        return theDescription;
    }

    private void CurrentPurchaseRequestsAdd(String anID) {
        // HashSet ignores duplicates, so reusing a restored request ID does not add it twice.
        mCurrentPurchaseRequests.add(anID);

        GSLogger.d(LogGetPrefix("CurrentPurchaseRequestsAdd") + "added request to current purchases pool: " + mCurrentPurchaseRequests.toString()); // TODO: JSON array version
    }

    private void CurrentPurchaseRequestsRemove(String anID) {
        if (mCurrentPurchaseRequests.contains(anID)) {
            GSLogger.d(LogGetPrefix("CurrentPurchaseRequestsRemove") + "remove request '" + anID + "' from current purchases pool: " + mCurrentPurchaseRequests.toString()); // TODO: JSON array version

            boolean isRemoved = mCurrentPurchaseRequests.remove(anID);
            GSLogger.d(LogGetPrefix("CurrentPurchaseRequestsRemove") + "result = " + isRemoved); // TODO: remove
        } else {
            GSLogger.d(LogGetPrefix("CurrentPurchaseRequestsRemove") + "cannot find purchase with request '" + anID + "' in active purchases pool: " + mCurrentPurchaseRequests.toString()); // TODO: JSON array version
        }
    }

    /**
     * Used only by HandlePurchaseResponse, and only after a local record for the receipt has been
     * found.
     */
    private boolean CurrentPurchaseRequestsCheck(String anID) {
        boolean isContains = mCurrentPurchaseRequests.contains(anID);

        return isContains;
    }

    /**
     * Local copies of the library's response code values. The ternary chain maps each to its name.
     * For example, 7 gives "ITEM_ALREADY_OWNED", and a code outside -3..8, such as 12, gives
     * "UNKNOWN".
     */
    private String GetResponseCodeAsString(int aCode) {
        final int SERVICE_TIMEOUT = -3;
        final int FEATURE_NOT_SUPPORTED = -2;
        final int SERVICE_DISCONNECTED = -1;
        final int OK = 0;
        final int USER_CANCELED = 1;
        final int SERVICE_UNAVAILABLE = 2;
        final int BILLING_UNAVAILABLE = 3;
        final int ITEM_UNAVAILABLE = 4;
        final int DEVELOPER_ERROR = 5;
        final int ERROR = 6;
        final int ITEM_ALREADY_OWNED = 7;
        final int ITEM_NOT_OWNED = 8;

        // TODO: not sure that BillingResponseCode is appropriate value to check
        String theString = aCode == SERVICE_TIMEOUT ? "SERVICE_TIMEOUT" :
                aCode == FEATURE_NOT_SUPPORTED ? "FEATURE_NOT_SUPPORTED" :
                        aCode == SERVICE_DISCONNECTED ? "SERVICE_DISCONNECTED" :
                                aCode == OK ? "OK" :
                                        aCode == USER_CANCELED ? "USER_CANCELED" :
                                                aCode == SERVICE_UNAVAILABLE ? "SERVICE_UNAVAILABLE" :
                                                        aCode == BILLING_UNAVAILABLE ? "BILLING_UNAVAILABLE" :
                                                                aCode == ITEM_UNAVAILABLE ? "ITEM_UNAVAILABLE" :
                                                                        aCode == DEVELOPER_ERROR ? "DEVELOPER_ERROR" :
                                                                                aCode == ERROR ? "ERROR" :
                                                                                        aCode == ITEM_ALREADY_OWNED ? "ITEM_ALREADY_OWNED" :
                                                                                                aCode == ITEM_NOT_OWNED ? "ITEM_NOT_OWNED" :
                                                                                                        "UNKNOWN";

        return theString;
    }

    @Override
    public String GetName() {
        return NAME;
    }

    @Override
    public String GetVersion() {
        return VERSION;
    }

    @Override
    public boolean IsSandbox() {
        return false; // Google Play doesn't have a dedicated Sandbox state
    }

    @Override
    public boolean IsQAPUSupported() {
        // Declaring support lets PurchaseImpl reuse the base-class request ID whenever
        // IsQAPUActive reports a quick-purchase flow active for the SKU.
        return true;
    }
}
