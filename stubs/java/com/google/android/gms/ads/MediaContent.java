// Stand-in for Google Mobile Ads' MediaContent of a native ad (a blank ad has no video).
package com.google.android.gms.ads;

public class MediaContent {
    private final boolean hasVideo;

    public MediaContent(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }
}
