/*
 * Keeps a saved queue of store purchases, each with its receipt JSON, signature, price and
 * currency, and sends them one at a time to a validation server. New payments are added, written
 * to an encoded file, and followed by a TryToSend call, as are load, resume, connectivity,
 * settings and user id events. TryToSend sends right away only when the queue is not blocked, is
 * not empty, a user id is known and uploadState is None; with a positive delay it instead starts
 * one sleeping thread that later calls TryToSend(0). The validation callbacks drop the head
 * payment on success, duplicate or wrong receipt and keep it on other errors, backing off after
 * network errors. Pausing interrupts the sleeping thread and stops new delayed retries.
 */
package com.jalnolix.gsgameplay.payments;

import android.app.Activity;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.billing.GSPaymentFailReason;
import com.jalnolix.gsservices.billing.GSPurchaseValidator;
import com.jalnolix.gsservices.billing.GSPayPurchaseValidatorListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSPaymentManager implements GSPurchaseValidator
{
    /**
     * Provides the services used for file storage, the user id and the project id.
     */
    GSGameplay gameplay = null;
    /**
     * While true, no delayed retry is scheduled, and a sleeping retry thread exits without
     * sending.
     */
    boolean paused = false;

    /**
     * Ordered by arrival; only the head is ever validated. PendingPayment does not override
     * equals, so remove(payment) removes that exact object, and a receipt added twice stays as two
     * entries.
     */
    List<PendingPayment> pendingPayments;
    /**
     * None means idle; Uploading is held while a validation request is in flight, so only one
     * request runs at a time.
     */
    UploadState uploadState;
    /**
     * Delay in seconds before the next retry after a network error; TryToSend multiplies it by
     * 1000 for sleep.
     */
    int retryDelay;
    /**
     * True from scheduling a delayed retry until its thread wakes, so a second delayed retry is
     * refused.
     */
    boolean retryQueued;
    /**
     * Kept so OnPause can interrupt the sleep; the thread clears it itself when it wakes.
     */
    Thread retryThread;

    public GSPaymentManager(GSGameplay gameplay)
    {
        this.gameplay = gameplay;
        pendingPayments = new LinkedList<>();
        uploadState = UploadState.None;
        retryDelay = AdsSettings.PAY_RETRY;
        retryQueued = false;
        retryThread = null;
        LoadPayments();
    }

    /**
     * If reading fails before the array is found, the existing list is kept; a bad element later
     * leaves only the entries parsed before it.
     */
    public void LoadPayments()
    {
        GSLogger.d("Loading payments");
        try
        {
            String encoded = gameplay.GetServices().LoadEncodedFile("gi.p");
            GSLogger.d("Loaded: " + encoded);
            JSONObject root = new JSONObject(encoded);
            JSONArray payments = root.getJSONArray("payments");
            pendingPayments = new LinkedList<PendingPayment>();

            for (int i = 0; i < payments.length(); i++)
            {
                JSONObject element = payments.getJSONObject(i);
                // All four keys are required; getString throws if one is missing, ending the load.
                PendingPayment paying = new PendingPayment(element.getString("json"), element.getString("sign"), element.getString("price"), element.getString("currency"));
                pendingPayments.add(paying);
            }
            GSLogger.d("Loaded " + pendingPayments.size() + " pending payments");
        }
        catch (Exception exp)
        {
            GSLogger.d("Failed to load payments: " + exp.getMessage());
        }

        // Runs even after a failed load, so anything already queued is still attempted.
        TryToSend(0);
    }

    public void OnInternetAvailable()
    {
        TryToSend(0);
    }

    public void OnPause(Activity activity)
    {
        GSLogger.d("Pause pay received");
        paused = true;
        // Read into a local first because the retry thread can set retryThread to null at any
        // time; it is read again inside the lock.
        Thread thread = retryThread;
        if (thread != null)
        {
            synchronized (thread)
            {
                Thread current = retryThread;
                if (current != null)
                {
                    // Interrupting cuts Thread.sleep short; the thread then sees paused, clears
                    // retryQueued and exits without sending.
                    current.interrupt();
                }
            }
        }
    }

    public void OnResume(Activity activity)
    {
        GSLogger.d("Resume pay received");
        paused = false;
        // A delayed retry dropped by the pause is replaced by an immediate attempt.
        TryToSend(0);
    }

    public void OnSettingsUpdated()
    {
        TryToSend(0);
    }

    public void Payment(String in_json, String in_sign, String in_price, String in_currency)
    {
        GSLogger.d("Incoming payment: " + in_price);

        PendingPayment paying = new PendingPayment(in_json, in_sign, in_price, in_currency);

        pendingPayments.add(paying);

        // Saved before sending so the receipt outlives a restart that happens before the server
        // answers.
        SavePayments();

        TryToSend(0);
    }

    /**
     * Rewrites the whole queue in the format LoadPayments reads, replacing the previous file
     * contents.
     */
    public void SavePayments()
    {
        GSLogger.d("Saving payments");
        try
        {
            JSONObject root = new JSONObject();
            JSONArray payments = new JSONArray();
            root.put("payments", payments);
            for (PendingPayment paying : pendingPayments)
            {
                JSONObject pay = new JSONObject();
                pay.put("json", paying.json);
                pay.put("sign", paying.sign);
                pay.put("price", paying.price);
                pay.put("currency", paying.currency);
                payments.put(pay);
            }
            String dataToWrite = root.toString();
            gameplay.GetServices().SaveEncodedFile("gi.p", dataToWrite);
            GSLogger.d("Saved: " + dataToWrite);
        }
        catch (Exception exp)
        {
            GSLogger.d("Failed to save payments: " + exp.getMessage());
        }
    }

    /**
     * Callers set uploadState to Uploading first; with an empty queue this only returns the state
     * to None.
     */
    public void SendPayment()
    {
        if (pendingPayments.size() > 0)
        {
            GSLogger.d("Trying to send payment");
            // The head stays in the queue until the server answers, so a failed or interrupted
            // request loses nothing.
            final PendingPayment payment = pendingPayments.get(0);
            Validate(payment.json, payment.sign, payment.price, payment.currency, new GSPayPurchaseValidatorListener()
            {
                @Override
                public void OnPurchaseValidated()
                {
                    GSLogger.d("Payment sent and validated");
                    synchronized (pendingPayments)
                    {
                        pendingPayments.remove(payment);
                    }
                    // Saves the queue without the removed payment so it is not sent again after a
                    // restart.
                    SavePayments();
                    synchronized (uploadState)
                    {
                        if (uploadState == UploadState.Uploading)
                        {
                            uploadState = UploadState.None;
                        }
                    }
                    // A success resets the backoff to its starting value.
                    retryDelay = AdsSettings.PAY_RETRY;
                    TryToSend(0);
                }

                @Override
                public void OnPurchaseFailedToValidate(GSPaymentFailReason reason)
                {
                    // Validate reports any server status other than OK or DUPLICATE this way;
                    // resending would not help, so the payment is dropped.
                    if (reason == GSPaymentFailReason.WRONG_RECEIPT)
                    {
                        GSLogger.d("Payment - wrong receipt");
                        synchronized (pendingPayments)
                        {
                            pendingPayments.remove(payment);
                        }
                        SavePayments();
                        synchronized (uploadState)
                        {
                            if (uploadState == UploadState.Uploading)
                            {
                                uploadState = UploadState.None;
                            }
                        }
                        retryDelay = AdsSettings.PAY_RETRY;
                        TryToSend(0);
                    }
                    else if (reason == GSPaymentFailReason.NETWORK_ERROR)
                    {
                        GSLogger.d("Payment network error - will retry");
                        synchronized (uploadState)
                        {
                            if (uploadState == UploadState.Uploading)
                            {
                                uploadState = UploadState.None;
                            }
                        }
                        // The delay grows before its first use; say PAY_RETRY is 5, PAY_INCREASE 2
                        // and PAY_MAX_RETRY 60: successive failures wait 10, 20, 40, 60, then 60
                        // seconds.
                        retryDelay *= AdsSettings.PAY_INCREASE;
                        if (retryDelay >= AdsSettings.PAY_MAX_RETRY)
                        {
                            retryDelay = AdsSettings.PAY_MAX_RETRY;
                        }
                        // The payment stays at the head and the same one is sent when the delay
                        // ends.
                        TryToSend(retryDelay);
                    }
                    else
                    {
                        // Other reasons keep the payment and retry at once without changing
                        // retryDelay.
                        GSLogger.d("Payment - unknown error");
                        synchronized (uploadState)
                        {
                            if (uploadState == UploadState.Uploading)
                            {
                                uploadState = UploadState.None;
                            }
                        }
                        TryToSend(0);
                    }
                }

                @Override
                public void OnPurchaseDuplicate()
                {
                    // The server already has this receipt, so it is dropped like a success.
                    GSLogger.d("Payment duplicate");
                    synchronized (pendingPayments)
                    {
                        pendingPayments.remove(payment);
                    }
                    SavePayments();
                    synchronized (uploadState)
                    {
                        if (uploadState == UploadState.Uploading)
                        {
                            uploadState = UploadState.None;
                        }
                    }
                    retryDelay = AdsSettings.PAY_RETRY;
                    TryToSend(0);
                }
            });
        }
        else
        {
            synchronized (uploadState)
            {
                if (uploadState == UploadState.Uploading)
                {
                    uploadState = UploadState.None;
                }
            }
        }
    }

    /**
     * Sending waits for a user id, so a new one starts another attempt.
     */
    public void SetUserID(String userID)
    {
        TryToSend(0);
    }

    public void TryToSend(final int delay)
    {
        // A value of 1 halts all sending; payments stay queued and saved.
        if (AdsSettings.PAY_QUEUE_BLOCKED == 1)
        {
            GSLogger.d("Blocking pay queue");
            return;
        }

        if (pendingPayments.size() <= 0)
        {
            GSLogger.d("Nothing to push - no payments");
            return;
        }

        // Validate posts the user id, so nothing is sent until one exists.
        if (gameplay.GetServices().GetUser().GetUserID() == null || gameplay.GetServices().GetUser().GetUserID().isEmpty())
        {
            GSLogger.d("Can't send payments prior to getting user id");
            return;
        }

        if (delay > 0)
        {
            if (retryQueued)
            {
                GSLogger.d("Pay already queued");
                return;
            }
            if (paused)
            {
                GSLogger.d("Pay in pause state - ignoring queue");
                return;
            }

            // Set before the thread starts so any call made meanwhile sees a retry as already
            // queued.
            retryQueued = true;

            retryThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    GSLogger.d("Retrying in " + (delay * 1000) + " seconds");
                    try
                    {
                        // An interrupt from OnPause throws out of sleep; the empty catch lets the
                        // code fall through to the paused check.
                        Thread.sleep(delay * 1000);
                    }
                    catch (Exception exp)
                    {
                    }

                    if (paused)
                    {
                        GSLogger.d("Removed sleeping queue thread");
                        retryQueued = false;
                        Thread thread = retryThread;
                        if (thread != null)
                        {
                            synchronized (thread)
                            {
                                retryThread = null;
                            }
                        }
                        return;
                    }

                    GSLogger.d("Pushing pay after delay");

                    // Cleared before TryToSend(0) so a later network error can schedule a new
                    // retry.
                    retryQueued = false;
                    Thread thread = retryThread;
                    if (thread != null)
                    {
                        synchronized (thread)
                        {
                            retryThread = null;
                        }
                    }

                    TryToSend(0);
                }
            });
            retryThread.start();
        }
        else
        {
            // Checking and setting under one lock stops two callers from both starting a request.
            synchronized (uploadState)
            {
                if (uploadState != UploadState.None)
                {
                    GSLogger.d("Can't send payment, state: " + uploadState);
                    return;
                }
                uploadState = UploadState.Uploading;
            }
            SendPayment();
        }
    }


    /**
     * Posts a form with c (the receipt JSON and signature, encoded with GSUtils.Encode), key, app,
     * user and store, then maps the reply's status to one listener callback.
     */
    @Override
    public void Validate(String json, String sign, String price, String currency, final GSPayPurchaseValidatorListener listener)
    {
        GSLogger.d("Validating payment");

        JSONObject payment = new JSONObject();
        try
        {
            payment.put("pay_json", json);
            payment.put("pay_sign", sign);
        }
        catch (Exception exp)
        {
        }

        String url = "";
        String postData = "";
        String key = "YOUR_VALIDATE_KEY";

        // Price and currency are passed in but not added to the request.
        postData += "c=" + GSUtils.Encode(payment.toString());

        url = AdsSettings.VALIDATE_URL;

        postData += "&";
        postData += "key=" + key;
        postData += "&";
        postData += "app=" + gameplay.GetServices().GetProjectID();
        postData += "&";
        postData += "user=" + gameplay.GetServices().GetUser().GetUserID();
        postData += "&";
        postData += "store=gp";

        GSLogger.d("Getting url: " + url);
        // the validation key is masked in the log
        GSLogger.d("With post data: " + postData.replace("key=" + key, "key=***"));

        new GSHTTPHelper(url).SetPostData(postData).MakeRequest(true, new GSHTTPListener()
        {
            @Override
            public void OnSuccess(String reply)
            {
                GSLogger.d("Request got: " + reply);
                try
                {
                    JSONObject root = new JSONObject(reply);
                    String status = root.getString("status");


                    // OK means validated, DUPLICATE means already recorded, and any other status
                    // is treated as a wrong receipt, which drops the payment.
                    if (status.equals("OK"))
                    {
                        listener.OnPurchaseValidated();
                    }
                    else if (status.equals("DUPLICATE"))
                    {
                        listener.OnPurchaseDuplicate();
                    }
                    else
                    {
                        listener.OnPurchaseFailedToValidate(GSPaymentFailReason.WRONG_RECEIPT);
                    }
                }
                catch (Exception exp)
                {
                    GSLogger.d("Failed to parse validation response: " + exp.getMessage());
                }
            }

            @Override
            public void OnError(String err)
            {
                GSLogger.d("Request failed: " + err);
                // Any transport failure is reported as a network error, which keeps the payment
                // and triggers backoff.
                listener.OnPurchaseFailedToValidate(GSPaymentFailReason.NETWORK_ERROR);
            }
        });
    }
}
