// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API server here: a request
// is answered from the data a test or run gave for its graph path (setResponse /
// setErrorResponse); a path without data answers with an error. Every executed request is
// kept (getExecutedRequests) with its path, method, parameters and token.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    private static final Map<String, JSONObject> sResponses = new HashMap<>();
    private static final Map<String, FacebookRequestError> sErrors = new HashMap<>();
    private static final List<GraphRequest> sExecuted = new ArrayList<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
        if (parameters != null) {
            this.parameters = new Bundle(parameters);
        }
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        }
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newCustomAudienceThirdPartyIdRequest(AccessToken accessToken, Context context,
                                                                    Callback callback) {
        String owner = accessToken != null ? "me" : "app";
        return new GraphRequest(accessToken, owner + "/custom_audience_third_party_id", null,
                HttpMethod.GET, callback);
    }

    // Test/run data: the JSON answer for a graph path.
    public static void setResponse(String graphPath, JSONObject json) {
        synchronized (sResponses) {
            sErrors.remove(graphPath);
            sResponses.put(graphPath, json);
        }
    }

    // Test/run data: an error answer for a graph path.
    public static void setErrorResponse(String graphPath, int errorCode, String message) {
        synchronized (sResponses) {
            sResponses.remove(graphPath);
            sErrors.put(graphPath, new FacebookRequestError(400, errorCode, "GraphMethodException", message));
        }
    }

    public static List<GraphRequest> getExecutedRequests() {
        synchronized (sResponses) {
            return new ArrayList<>(sExecuted);
        }
    }

    public static void clear() {
        synchronized (sResponses) {
            sResponses.clear();
            sErrors.clear();
            sExecuted.clear();
        }
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    // Answers on the main thread, as the SDK's async task does.
    public void executeAsync() {
        // The answer is picked on the calling thread with no network call, and only the callback
        // is posted to the main looper. Nothing is returned, unlike the SDK's
        // GraphRequestAsyncTask.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(response);
            }
        });
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        deliver(response);
        return response;
    }

    private GraphResponse answer() {
        synchronized (sResponses) {
            sExecuted.add(this);
            JSONObject json = sResponses.get(graphPath);
            if (json != null) {
                return new GraphResponse(this, json, null);
            }
            FacebookRequestError error = sErrors.get(graphPath);
            if (error == null) {
                error = new FacebookRequestError(404, 803, "OAuthException",
                        "No data for graph path '" + graphPath + "'");
            }
            return new GraphResponse(this, null, error);
        }
    }

    private void deliver(GraphResponse response) {
        if (callback == null) {
            return;
        }
        // Progress is reported once, already complete. The size adds byte-array lengths to the
        // string lengths of other values: caption "hi" plus a 10-byte picture gives onProgress(12,
        // 12). The SDK reports upload progress as it goes.
        if (callback instanceof OnProgressCallback) {
            long size = payloadSize();
            ((OnProgressCallback) callback).onProgress(size, size);
        }
        callback.onCompleted(response);
    }

    private long payloadSize() {
        long size = 0;
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value instanceof byte[]) {
                size += ((byte[]) value).length;
            } else if (value != null) {
                size += String.valueOf(value).length();
            }
        }
        return size;
    }
}
