/*
 * Checks a purchase with a remote service on its own thread. run opens an HTTPS connection,
 * writeStream has the supplied writer send the request body with the shared device id, and
 * readStream decodes the reply for the owner. setupStatic must run first, because while the URL is
 * null every purchase is completed without checking. Results reach the owner through
 * completeVerification or verificationFailed, using -1011 for connection errors and -1003 for a
 * rejected reply.
 */
package com.lorrario.core.billing;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class VerificationRequest implements Runnable {
    private static final String TAG = "com.madhat.billing.VerificationRequest";
    private VerificationStreamWriter writer;
    private Purchase purchase;
    private BillingHelper owner;

    public VerificationRequest(VerificationStreamWriter writer, Purchase purchase, BillingHelper owner) {
        this.writer = writer;
        this.purchase = purchase;
        this.owner = owner;
    }

    /**
     * Shared by all instances and set only through setupStatic.
     */
    private static String VERIFICATION_SERVICE_URL;
    private static String DEVICE_ID;
    public static void setupStatic(String url, String deviceId) {
        VERIFICATION_SERVICE_URL = url;
        DEVICE_ID = deviceId;
    }

    public void run() {
        if(VERIFICATION_SERVICE_URL == null) {
            owner.completeVerification(purchase);
            return;
        }

        URL url;
        try {
            URL orig = new URL(VERIFICATION_SERVICE_URL);
            int port = orig.getPort();
            Log.i(TAG, "port " + port);
            // Connects to the port after the configured one, so 8443 becomes 8444; -1 (no port in
            // the URL) is kept so the https default applies.
            if(port != -1) port ++;
            Log.i(TAG, "connect to port " + port);
            url = new URL("https", orig.getHost(), port, orig.getFile());
        } catch (MalformedURLException e) {
            owner.verificationFailed(-1011, purchase);
            return;
        }

        // Up to ten attempts, sleeping one minute after each failed one; the owner is told of
        // every failure, not only the last.
        int retries = 10;
        do {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                writeStream(out);
                out.flush();

                InputStream in = new BufferedInputStream(connection.getInputStream());
                readStream(in);
                return;
            } catch (IOException e) {
                Log.e(TAG, "", e);
                owner.verificationFailed(-1011, purchase);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            //go to sleep and try again
            try {
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends retrying at once.
                return;
            }
        } while(--retries > 0);
    }

    private void readStream(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);

        // The reply is two modified-UTF strings in order: order id, then status.
        String orderId = dis.readUTF();
        String status = dis.readUTF();
        Log.i(TAG, "verification response " + orderId + " " + status);

        // An ok status for a different order id is still treated as a rejection.
        if(status.equals("ok") && orderId.equals(purchase.getOrderId())) {
            owner.completeVerification(purchase);
        } else {
            owner.verificationFailed(-1003, purchase);
        }
    }

    void writeStream(OutputStream out) throws IOException {
        final DataOutputStream dos = new DataOutputStream(out);
        writer.write(dos, DEVICE_ID);
    }
}
