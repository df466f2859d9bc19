/*
 * Collects requests aimed at the ads base URL between StartBatching and EndBatching and sends them
 * as one batch request. It then hands each part of the reply back to its original GSHTTPHelper.
 * Shared static state moves from FREE to STARTING on start, to FINALIZING on end, and back to FREE
 * once the batch reply is handled or fails. Only STARTING accepts requests. TryToBatch writes the
 * pending list under lock, and the send and reply code read it after the state has left STARTING.
 */
package com.jalnolix.gsservices.utils;

import com.jalnolix.gsservices.settings.AdsSettings;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSHTTPBatching {

    private static BatchState state = BatchState.FREE;

    private static final Object lock = new Object();

    private static List<GSHTTPHelper> pendingRequests = new LinkedList<>();

    public static void EndBatching() {
        synchronized (lock) {
            // Only a started batch can be ended, so a second EndBatching, or one without
            // StartBatching, is ignored.
            if (state != BatchState.STARTING) {
                GSLogger.d("Trying to end batch with non-starting state: " + state);
                return;
            }
            // Leaving STARTING stops TryToBatch from taking more requests. It also lets the batch
            // request itself, which goes through MakeRequest too, be sent directly instead of
            // being batched into itself.
            state = BatchState.FINALIZING;
        }

        GSLogger.d("Finalizing batch with requests: " + pendingRequests.size());

        // nothing was batched: release the state right away
        if (pendingRequests.size() > 0) {
            sendBatch();
        } else {
            synchronized (lock) {
                state = GSHTTPBatching.BatchState.FREE;
            }
        }
    }

    public static void StartBatching() {
        synchronized (lock) {
            // Starting is refused while a previous batch is still being sent or awaited.
            if (state == BatchState.FREE) {
                state = BatchState.STARTING;
                GSLogger.d("Waiting for batched requests");
            } else {
                GSLogger.d("Trying to start batch with non-free state: " + state);
            }
        }
    }

    public static boolean TryToBatch(GSHTTPHelper helper) {
        synchronized (lock) {
            if (state == BatchState.STARTING && isBatchUrl(helper.GetURL())) {
                pendingRequests.add(helper);
                return true;
            }

            return false;
        }
    }

    private static void sendBatch() {
        try {
            JSONObject batch = new JSONObject();
            JSONArray reqs = new JSONArray();
            for (GSHTTPHelper req : pendingRequests) {
                JSONObject r = new JSONObject();
                // Each request becomes func and params from the URL after the base: BASE_URL +
                // "stats?id=1" gives func stats and params id=1. A URL with no question mark, or
                // with more than one, is sent whole as func with empty params.
                String url = req.GetURL().substring(AdsSettings.BASE_URL.length());
                String[] split = url.split("\\?");
                if (split.length == 2) {
                    r.put("func", split[0]);
                    r.put("params", split[1]);
                } else {
                    r.put("func", url);
                    r.put("params", "");
                }
                reqs.put(r);
            }
            batch.put("requests", reqs);
            GSLogger.d("Batch request: " + batch.toString());
            // The whole batch travels URL-encoded in the q query parameter of a GET request, and
            // the reply is left undecoded.
            new GSHTTPHelper(AdsSettings.BASE_URL + "batch?q=" + URLEncoder.encode(batch.toString())).MakeRequest(false, new GSHTTPListener() {

                @Override
                public void OnError(String error) {
                    // A transport error or non-200 status for the batch fails every pending
                    // request.
                    failBatch();
                }

                @Override
                public void OnSuccess(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONArray results = res.getJSONArray("reponses");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject r = results.getJSONObject(i);
                            String func = r.getString("func");
                            String params = r.getString("params");
                            JSONObject result = r.getJSONObject("result");
                            int code = result.getInt("statusCode");
                            if (code == 200) {
                                String body = result.getString("body");
                                // Replies are matched by func and params, not by position; each
                                // match is removed, so duplicate requests are answered one per
                                // reply in list order.
                                GSHTTPHelper requester = findRequester(func, params);
                                if (requester != null) {
                                    pendingRequests.remove(requester);
                                    requester.Success(body);
                                } else {
                                    GSLogger.d("Failed to find requester: " + func + " / " + params);
                                }
                            } else {
                                GSLogger.d("Request failed with non-200: " + code);
                                GSHTTPHelper requester = findRequester(func, params);
                                if (requester != null) {
                                    pendingRequests.remove(requester);
                                    requester.Failed("Batch non-200");
                                } else {
                                    GSLogger.d("Failed to find requester: " + func + " / " + params);
                                }
                            }
                        }

                        // Requests the reply did not mention are failed before the list is
                        // replaced and the state returns to FREE.
                        for (GSHTTPHelper req : pendingRequests) {
                            req.Failed("Batch missing response");
                        }

                        synchronized (lock) {
                            pendingRequests = new LinkedList<>();
                            state = BatchState.FREE;
                        }
                    } catch (Exception ex) {
                        GSLogger.d("Failed to parse batch result: " + ex.getMessage());
                        // A malformed reply fails whatever is still pending; requests already
                        // answered were removed above and are not failed again.
                        failBatch();
                    }
                }
            });
        } catch (Exception ex) {
            GSLogger.d("Failed to prepare batch request: " + ex.getMessage());
            failBatch();
        }
    }

    private static GSHTTPHelper findRequester(String func, String params) {
        // Uses the same split as sendBatch, so the func and params echoed by the server compare
        // equal to the stored URL.
        for (GSHTTPHelper req : pendingRequests) {
            String url = req.GetURL().substring(AdsSettings.BASE_URL.length());
            String[] split = url.split("\\?");
            if (split.length == 2) {
                if (split[0].equals(func) && split[1].equals(params)) {
                    return req;
                }
            } else {
                if (split[0].equals(func) && params.equals("")) {
                    return req;
                }
            }
        }
        return null;
    }

    /**
     * Reports failure to every request still pending, then clears the list and frees the state so
     * a new batch can start.
     */
    private static void failBatch() {
        GSLogger.d("Batch failed");
        for (GSHTTPHelper req : pendingRequests) {
            req.Failed("Failed batch");
        }

        synchronized (lock) {
            pendingRequests = new LinkedList<>();
            state = BatchState.FREE;
        }
    }

    private static boolean isBatchUrl(String url) {
        return url.startsWith(AdsSettings.BASE_URL);
    }

    private enum BatchState {
        FREE,
        STARTING,
        FINALIZING
    }

}
