/*
 * Displayer for a winning bid whose URL is http or https. It opens that URL directly in
 * GSInhouseActivity with mode 2 instead of cached file paths, so there is nothing to prepare and
 * RequestVideo always succeeds. The show is counted under the ad id given at construction. The
 * activity result goes through the same reward, click and cancel mapping as the local displayers
 * before GSAds is told and the shared AdCache is reset.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

public class RemoteUrlDisplayer implements AdsDisplayer {
    protected AdsDisplayListener listener;
    protected GsMediator mediator;
    protected Context context;
    protected AdsSlot slot;
    protected Bidder bidder;
    protected String adId;
    protected String url;
    protected GSAds ads;

    /**
     * The second argument is the ad URL and is stored in url; ad is the optional ad id.
     */
    public RemoteUrlDisplayer(GsMediator m, String id, AdsSlot s, Bidder b, String ad) {
        mediator = m;
        url = id;
        slot = s;
        bidder = b;
        adId = ad;
    }

    @Override
    public boolean IsVideoPrepared() {
        return true;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    /**
     * No cache key applies to a remote page, so the FID is empty.
     */
    @Override
    public String GetFID() {
        return "";
    }

    /**
     * Without an ad id the URL stands in, cut to 32 characters; e.g. a 40-character URL yields its
     * first 32, while a 20-character one comes back whole.
     */
    @Override
    public String GetAdID() {
        if(adId == null || adId.isEmpty()) {
            if(url.length() <= 32) {
                return url;
            }

            return url.substring(0, 32);
        }

        return adId;
    }

    @Override
    public String GetPlacement() {
        return "";
    }

    @Override
    public void RequestVideo(Context c, AdsRequestListener2 lis) {
        lis.onRequestComplete();
    }

    @Override
    public void ShowVideo(GSAds ads, Activity act, AdsDisplayListener l) {
        this.ads = ads;
        listener = l;
        context = act;

        Intent intent = new Intent(context, GSInhouseActivity.class);

        // Only the final URL is sent; there are no local video or metadata paths.
        intent.putExtra("gs_final_url", url);
        // GetAdID is used here, so the activity gets the URL fallback when adId is empty.
        intent.putExtra("gs_ad_id", GetAdID());
        intent.putExtra("gs_app_id", ads.GetProjectID());
        intent.putExtra("gs_ad_mode", 2);
        act.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE);
        // Unlike the extra above, the show is counted under adId itself, without the URL fallback.
        mediator.recordShow(adId);
        listener.OnVideoStarted();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AdsSettings.GS_REQUEST_CODE) {
            // ads is set only in ShowVideo, so results that arrive before it are ignored.
            if (ads == null) {
                return;
            }

            boolean success = false;
            boolean clicked = false;

            // give_reward 1 means finished and success, and anything else is a cancel;
            // give_clicked 1 marks a click either way.
            if (resultCode == Activity.RESULT_OK) {
                GSLogger.d("Result code is OK, getting data");
                int rew = 0;
                int clk = 0;

                if (data != null) {
                    rew = data.getIntExtra("give_reward", 0);
                }

                if (data != null) {
                    clk = data.getIntExtra("give_clicked", 0);
                }

                GSLogger.d("Give result: " + rew);
                GSLogger.d("Click result: " + clk);

                clicked = (clk == 1);

                if (rew == 1) {
                    listener.OnVideoFinished();
                    success = true;
                } else {
                    listener.OnVideoCancelled();
                    success = false;
                }
            } else {
                GSLogger.d("Result code is non-ok: " + resultCode + " so video failed");

                // 0 is RESULT_CANCELED and maps to a cancel; other non-OK codes are reported as
                // failures.
                if (resultCode == 0) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }

                success = false;
            }

            // The shared AdCache is reset after a remote show too, clearing its files and starting
            // a new prepare.
            ads.DisplayerFinished(this, success, clicked);
            mediator.getCache().reset();
        }
    }

    @Override
    public Bidder GetBidder() {
        return bidder;
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }
}
