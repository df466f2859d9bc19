// Stand-in for the Facebook SDK's GraphResponse: the answer the GraphRequest stand-in gives
// from the data a test or run set for the request's graph path.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        // Any error prints as 400, even a 404.
        return "{Response: path: " + request.getGraphPath()
                + ", responseCode: " + (error == null ? 200 : 400)
                + ", graphObject: " + jsonObject
                + ", error: " + error + "}";
    }
}
