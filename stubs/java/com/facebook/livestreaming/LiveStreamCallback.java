// Stand-in for the Facebook live streaming SDK's LiveStreamCallback: stream errors, status
// changes and the id of the stream's video.
package com.facebook.livestreaming;

public interface LiveStreamCallback {
    void onLiveStreamError(LiveStreamError error);

    void onLiveStreamStatusChange(LiveStreamStatus status);

    void onVideoIdReceived(String videoId);
}
