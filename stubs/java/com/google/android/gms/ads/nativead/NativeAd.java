// Stand-in for Google Mobile Ads' NativeAd: a blank native ad (empty texts, a green disc for its icon
// and a blue box for its image); it logs its impression once a NativeAdView shows it.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

/**
 * Every asset is fixed: the text getters give empty strings, each getDrawable call builds a new
 * shape drawable, image URIs are Uri.EMPTY and the media has no video; the impression goes to the
 * AdListener given by the loader.
 */
public class NativeAd {
    private final AdListener adListener;
    private final Image icon = shape(GradientDrawable.OVAL, 0xFF43A047, 64, 64);
    private final Image image = shape(GradientDrawable.RECTANGLE, 0xFF1E88E5, 320, 180);

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "";
    }

    public String getBody() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public String getStore() {
        return "";
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public MediaContent getMediaContent() {
        return new MediaContent(false);
    }

    private static Image shape(final int shape, final int color, final int width, final int height) {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(shape);
                drawable.setColor(color);
                drawable.setSize(width, height);
                return drawable;
            }

            @Override
            public Uri getUri() {
                return Uri.EMPTY;
            }
        };
    }

    void recordImpression() {
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
