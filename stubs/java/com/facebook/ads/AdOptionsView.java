// Stand-in for Audience Network's AdOptionsView (the AdChoices icon of a native ad).
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    /**
     * Ignores the ad and layout and shows nothing.
     */
    public AdOptionsView(Context context, NativeAd nativeAd, ViewGroup nativeAdLayout) {
        super(context);
    }
}
