/*
 * Displayer that GsBidder creates for a winning bid with a non-http URL; it plays the ad already
 * downloaded into the mediator's AdCache. It mirrors CachedVideoDisplayer, with the same intent
 * extras built from the cache's video id and cache key, the same result mapping and the same cache
 * reset afterwards. It differs in four ways: it carries the auction slot and bidder, reports cache
 * ids with null turned into "", records the show through the GsMediator integrations of GSAds, and
 * counts it under the cache's bid id.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

public class LocalVideoDisplayer implements AdsDisplayer {
    private AdsDisplayListener listener;
    private String bidderId;
    private String url;
    private GsMediator mediator;
    private Context context;
    private AdsSlot slot;
    private Bidder bidder;
    private GSAds ads;

    public LocalVideoDisplayer(String bId, String url, AdsSlot slot, Bidder bidder, GsMediator mediator) {
        this.bidderId = bId;
        this.url = url;
        this.mediator = mediator;
        this.slot = slot;
        this.bidder = bidder;
    }

    @Override
    public String GetFID() {
        // A null cache key is reported as an empty string.
        return mediator.getCache().getCacheKey() == null ? "" : mediator.getCache().getCacheKey();
    }

    @Override
    public String GetAdID() {
        // getResultId gives the bid payload or, failing that, the video id; null becomes "".
        if(mediator.getCache().getResultId() == null)
            return "";
        else
            return mediator.getCache().getResultId();
    }

    /**
     * Reports not prepared, unlike the other two displayers; readiness is answered by
     * RequestVideo.
     */
    @Override
    public boolean IsVideoPrepared() {
        return false;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public void RequestVideo(Context c, AdsRequestListener2 lis) {
        if (mediator.getCache().isReady()) {
            lis.onRequestComplete();
        } else {
            lis.OnRequestFailed("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GSAds ads, Activity act, AdsDisplayListener l) {
        this.ads = ads;
        listener = l;
        context = act;

        Intent intent = new Intent(context, GSInhouseActivity.class);

        intent.putExtra("gs_video_url", context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getVideoId() + ".mp4");
        intent.putExtra("gs_final_url", "file://" + context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getCacheKey() + "/index.html");
        intent.putExtra("gs_meta_url", context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getCacheKey() + "/meta.json");
        intent.putExtra("gs_ad_id", mediator.getCache().getVideoId());
        intent.putExtra("gs_app_id", ads.GetProjectID());
        intent.putExtra("gs_ad_mode", 0);
        act.startActivityForResult(intent, AdsSettings.GS_REQUEST_CODE);

        // The show is recorded on every GsMediator integration of the given GSAds, not only on
        // this displayer's mediator, under the bid id (payload or request id).
        for (GSAdsListener items : ads.GetIntegrations()) {
            if (items instanceof GsMediator) {
                ((GsMediator) items).recordShow(mediator.getCache().getBidId());
            }
        }

        listener.OnVideoStarted();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AdsSettings.GS_REQUEST_CODE) {
            // ads is null until ShowVideo runs, so results for a displayer that never showed are
            // dropped.
            if (ads == null) {
                return;
            }
            
            boolean success = false;
            boolean clicked = false;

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

                // clicked comes from give_clicked whatever the reward, so a click is reported even
                // when the video was cancelled.
                clicked = (clk == 1);

                // Only give_reward 1 counts as finished and success; any other value, including a
                // missing extra or null data, is a cancel.
                if (rew == 1) {
                    listener.OnVideoFinished();
                    success = true;
                } else {
                    listener.OnVideoCancelled();
                    success = false;
                }
            } else {
                GSLogger.d("Result code is non-ok: " + resultCode + " so video failed");

                // 0 is RESULT_CANCELED and maps to a cancel; any other non-OK code is reported as
                // a failure.
                if (resultCode == 0) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }

                success = false;
            }

            // The outcome is reported first, then reset clears this ad's files and starts
            // preparing the next, so the cache is not ready again until that load ends.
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

    @Override
    public String GetPlacement() {
        return "";
    }
}
