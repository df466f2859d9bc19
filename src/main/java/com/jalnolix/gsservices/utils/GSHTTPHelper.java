/*
 * Performs one HTTP request for a URL and reports the body or an error to a GSHTTPListener.
 * MakeRequest first offers itself to GSHTTPBatching; if the batch takes it, the batch later calls
 * Success or Failed. Otherwise the request runs on a new GSAsync thread, as a GET or, when
 * SetPostData was called, as a POST. Callbacks arrive on that worker thread or the batch's thread,
 * not the UI thread.
 */
package com.jalnolix.gsservices.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class GSHTTPHelper {

    private String url = null;
    private String postData = null;
    private GSHTTPListener listener = null;
    private boolean decodeResponse;

    public GSHTTPHelper(String p_url) {
        url = p_url;
        postData = null;
        decodeResponse = false;
        listener = null;
    }

    /**
     * Usable only after MakeRequest, which sets the listener.
     */
    public void Failed(String error) {
        listener.OnError(error);
    }

    public String GetURL() {
        return url;
    }

    public void MakeRequest(final boolean decodeResponse, GSHTTPListener listener) {
        // Stored before batching is tried, because a batched request is answered later through
        // Success and Failed, which rely on these fields.
        this.decodeResponse = decodeResponse;
        this.listener = listener;

        if (GSHTTPBatching.TryToBatch(this)) {
            GSLogger.d("Request will be batched: " + url);
            return;
        }

        new GSAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(GSHTTPHelper.this.url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {

                        // A body switches the request to POST with a fixed UTF-8 length; without
                        // one the connection keeps its default GET.
                        if (postData != null) {
                            byte[] data = postData.getBytes(Charset.forName("UTF-8"));
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);
                            urlConnection.setFixedLengthStreamingMode(data.length);
                            urlConnection.getOutputStream().write(data);
                        }

                        urlConnection.connect();
                        int code = urlConnection.getResponseCode();

                        // Any status other than 200, other 2xx codes included, is reported as an
                        // error after its headers are logged.
                        if (code != 200) {
                            Map<String, List<String>> map = urlConnection.getHeaderFields();
                            GSLogger.d("Printing Response Header...\n");

                            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                GSLogger.d(entry.getKey() + ": "
                                        + entry.getValue());
                            }

                            listener.OnError("Non-ok http: " + code);
                        } else {
                            //success
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            String response = readStream(in);

                            // Goes through Success so direct and batched answers are decoded the
                            // same way.
                            Success(response);
                        }

                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.OnError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Returns this so it can be chained, and must be called before MakeRequest to take effect.
     */
    public GSHTTPHelper SetPostData(String data) {
        this.postData = data;
        return this;
    }

    public void Success(String data) {
        // With decoding on, the body passes through GSUtils.Decode before the listener sees it.
        if (decodeResponse) {
            listener.OnSuccess(GSUtils.Decode(data));
        } else {
            listener.OnSuccess(data);
        }
    }

    /**
     * Reads one byte at a time until end of stream and converts the collected bytes with the
     * platform default charset.
     */
    private String readStream(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString();
    }
}
