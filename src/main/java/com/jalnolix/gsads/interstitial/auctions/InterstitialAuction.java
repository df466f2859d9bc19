/*
 * Runs one bidding round for an interstitial slot. runAuction asks every bidder of the slot for a
 * price and starts a timer. Bidders answer through onBidResult or onBidFailed, and finishAuction
 * picks the highest positive finished bid once every bidder has an entry or the timer fires. The
 * state moves from NONE to RUNNING to FINISHED, so each instance serves one auction. The public
 * entry points are synchronized, because bids arrive from other threads and the timeout comes from
 * the Timer thread.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.g.FailureSimulator;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsReason;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements one Auction between list of bidders
 */

public class InterstitialAuction {
    /**
     * Ad type tag passed to the auction-level stats events of this class.
     */
    public static String adType = "int";

    private GSAds ads;
    private int timeoutMillis;
    /**
     * Set only while the timeout is pending; onTimeout reads null as "finishAuction already ran".
     */
    private Timer timer;

    public enum AuctionState {
        NONE,
        RUNNING,
        FINISHED,
    };

    private AuctionState state;
    private User user;
    private AdsSlotInterstitial slot;
    private AuctionListener listener;
    /**
     * Holds at most one entry per bidder, because every add is preceded by removeBid. Its size is
     * compared with the slot's bidder count to tell when everyone has answered.
     */
    private List<AuctionBid> bids;
    private Stats stats;


    //                   AUKCIONO INICIALIZAVIMAS                  //
    public InterstitialAuction(GSAds ads,Stats stats, User user, AdsSlotInterstitial slot, AuctionListener listener) {

        GSLogger.d("Created auction for " + slot);


        this.state = AuctionState.NONE;
        this.ads = ads;
        this.user = user;
        this.slot = slot;
        this.listener = listener;
        this.bids = new LinkedList<AuctionBid>();
        this.timeoutMillis = AdsReason.GS_AUCTION_TIMEOUT;
        this.stats = stats;
        // The start is reported as soon as the object is built, before runAuction is called.
        this.stats.OnAuctionStarted(
                this.slot.GetID(),
                adType,
                slot.GetBiddersCSV());
    }


    //                   AUKCIONO UZBAIGIMAS                  //
    private synchronized void finishAuction() {

        GSLogger.d("Auction finished");

        // Stops a second finish, e.g. a late bid or timeout after the end, so the listener is
        // notified at most once.
        if (state != AuctionState.RUNNING) {
            GSLogger.e("Trying to finish auction in wrong state: " + state);
            return;
        }

        // Cancelling stops a pending timeout. Clearing the field lets a timeout that already fired
        // and is waiting for the lock return without doing anything.
        if (timer != null) timer.cancel();
        timer = null;

        state = AuctionState.FINISHED;

        //Ieskome laimetojo (kas daugiausia pasiule)
        AuctionBid best = null;
        String debug = "";
        // Only FINISHED bids with an amount above zero can win. On ties the earlier entry stays,
        // because the comparison is strict. Example: A FINISHED 150, B FAILED 0 and C FINISHED 150
        // give A as the winner.
        for (AuctionBid b : bids) {
            if (b.status == AuctionBid.BidStatus.FINISHED) {
                if (best != null) {
                    if (b.amount > best.amount && b.amount > 0) {
                        best = b; // laimetojas
                    }
                } else if (b.amount > 0) {
                    best = b; // laimetojas
                }
            }
            debug += b.bidder.getName() + " " + b.status + " " + b.amount + "\n";
        }

        //RODYK PARTINIO TESTO DIALOGA
        if(best != null) {
            debug += "\nWINNER " + best.bidder.getName();
            this.ads.ShowDebugPopup(debug);
        }

        if (best != null) {

            GSLogger.d("Auction amount: " + best.amount + " winner: " + best.bidder);

            //Visiems nelaimetojams pranesk apie pralaimejima
            //Laimejusiam pakrauk reklama
            List<InterstitialBidder> list = slot.GetBidders();
            // Walks the slot's bidders rather than the bids, so bidders with no entry are told
            // about their loss too. Only the winner loads its ad.
            for (InterstitialBidder b : list) {

                if (b == best.bidder) {
                    b.loadAd();
                } else {

                    //Surask kuo sitas partneris pralaimejo
                    InterstitialBidder.BidFailure f = InterstitialBidder.BidFailure.NO_BID;
                    for (AuctionBid ab : bids) {
                        if (ab.bidder != b) continue;
                        if (ab.status == AuctionBid.BidStatus.FINISHED) {
                            f = ab.amount == 0 ? InterstitialBidder.BidFailure.NO_BID : InterstitialBidder.BidFailure.NOT_HIGHEST_BID;
                        }
                        if (ab.status == AuctionBid.BidStatus.TIMEOUT)
                            f = InterstitialBidder.BidFailure.BID_TIMEOUT;
                        break;
                    }

                    b.reportFailure(f);
                }
            }

            //Pranesk apie auciono pabaiga
            this.listener.onAuctionFinished(this, best);
            // The completion stat carries the winner's name, with the price argument fixed at
            // 0.0f.
            this.stats.OnAuctionCompleted(
                    slot.GetID(),
                    adType,
                    slot.GetBiddersCSV(),
                    best.bidder.getName(),
                    0.0f);

        } else {

            GSLogger.w("No winner for auction");

            // The listener gets null when no entry had a positive FINISHED amount, including when
            // every bidder failed or timed out.
            this.listener.onAuctionFinished(this, null);
            this.stats.OnAuctionFailed(
                    slot.GetID(),
                    adType,
                    slot.GetBiddersCSV());
        }
    }


    //                  SURANDAMAS AUKCIONO TIMEOUT                //
    public synchronized void onTimeout() {

        // The timer is null if finishAuction already ran or runAuction was never called.
        if (timer == null) {
            GSLogger.d("Auction timeout was already cancelled, so skipping further routines");
            return;
        }

        GSLogger.d("Auction timeout");

        String missedBidders = "";

        //Atkabink nepastebejusius zidikus
        for (InterstitialBidder b : slot.GetBidders()) {
            boolean bidded = false;
            for (AuctionBid ab : bids) {
                if (ab.bidder == b) {
                    bidded = true;
                    break;
                }
            }
            if (bidded) continue;

            missedBidders += b.getName() + ",";

            removeBid(b);
            bids.add(new AuctionBid(b, slot, 0, "", AuctionBid.BidStatus.TIMEOUT));
        }

        this.stats.OnAuctionTimedout(
                slot.GetID(),
                adType,
                missedBidders);

        // Finishes with whatever has arrived; replies that come later are refused by the RUNNING
        // checks.
        finishAuction();
    }

    //                   AUKCIONO PALEIDIMAS                  //
    public synchronized void runAuction() {

        GSLogger.d("Running auction for " + slot);

        // Only a fresh auction can run, so a second call only logs.
        if (state != AuctionState.NONE) {
            GSLogger.e("Can't RunAuction - we are busy: " + state);
            return;
        }

        state = AuctionState.RUNNING;

        //Surenkam visus zidikus ir pradedam zaisti
        List<InterstitialBidder> bidders = slot.GetBidders();

        //Iterruok per bidderius ir paprasyk jo kaina
        for (InterstitialBidder bidder : bidders) {
            // The shown Admob bidders reply from a GSAsync task, so their results come back on
            // other threads and wait for this lock.
            bidder.handleAuctionResult(this);
        }
        GSLogger.d("Participants: " + bidders.size());
        //Startuok taimeri
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMillis);
    }

    //                   REZULTATO IS REKLAMOS DALINIO PRASYMAS                  //
    public synchronized void onBidResult(InterstitialBidder bidder, int bidAmount, Object resp) {

        try {
            // If throwIfForced throws, this result is dropped and the bidder stays without an
            // entry until the timeout marks it.
            FailureSimulator.throwIfForced(FailureSimulator.FailureMode.AUCTION_FAIL_TIMEOUT);
        } catch (Exception ex) {
            GSLogger.d("Ignoring result due to tests");
            return;
        }

        GSLogger.d("BidResult " + bidder + " for " + bidAmount);

        if (state != AuctionState.RUNNING) {
            GSLogger.e("Interstitial: Can't parse BidResult - we are not running: " + state);
            return;
        }

        // A bidder whose class equals ads.GetWinnerForTest() gets amount 99999, so it wins unless
        // another entry is higher.
        if( bidder.getClass() == ads.GetWinnerForTest() ) {
            GSLogger.d("Setting high bid for test");
            bidAmount = 99999;
        }

        // Replacing any earlier entry keeps one entry per bidder, so a repeated reply cannot
        // inflate the count checked below.
        removeBid(bidder);
        bids.add(new AuctionBid(bidder, slot, bidAmount, resp, AuctionBid.BidStatus.FINISHED));
        // Finishes early once every slot bidder has an entry; otherwise the timer decides when the
        // auction ends.
        if (bids.size() >= slot.GetBidders().size()) finishAuction();
    }

    public synchronized void onBidFailed(InterstitialBidder bidder, String reason) {
        // Stats are recorded before the state check, so failures that arrive after the end are
        // still counted.
        this.stats.OnBidderFailed(slot.GetID(), bidder.getName(), reason);
        GSLogger.d("BidFailed " + reason + " for " + bidder);

        if (state != AuctionState.RUNNING) {
            GSLogger.e("Can't parse BidResult - we are not running: " + state);
            return;
        }

        removeBid(bidder);
        // FAILED entries carry amount 0 and null data and can never win.
        bids.add(new AuctionBid(bidder, slot, 0, null, AuctionBid.BidStatus.FAILED));
        //jeigu visi reklamos dalys dalyvauja aukcione
        if (bids.size() >= slot.GetBidders().size()) finishAuction();
    }


    //                  TRINAMAS JEIGU KARTOJASI SPELE                  //
    private void removeBid(InterstitialBidder bidder) {
        // Removing only the first match is enough, because every add is preceded by this call.
        for (int i = 0; i < bids.size(); i++) {
            if (bids.get(i).bidder == bidder) {
                GSLogger.w("Bidder already bidded " + bidder);
                bids.remove(i);
                break;
            }
        }
    }
}
