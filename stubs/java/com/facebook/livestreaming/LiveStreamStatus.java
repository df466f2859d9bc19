// Stand-in for the Facebook live streaming SDK's LiveStreamStatus: a stream's state
// (LIVE = 2 and STOPPED = 4 as its caller reads them; PAUSED = 3).
package com.facebook.livestreaming;

public class LiveStreamStatus {
    public static final int LIVE = 2;
    public static final int PAUSED = 3;
    public static final int STOPPED = 4;

    private final int code;
    private final String message;

    public LiveStreamStatus(int code, String message) {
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
