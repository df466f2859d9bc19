// Stand-in for the Facebook live streaming SDK's LiveStreamError.
package com.facebook.livestreaming;

public class LiveStreamError {
    private final int code;
    private final String message;

    public LiveStreamError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
