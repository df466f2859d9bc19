/*
 * Runs one auction for an ad slot. runAuction asks each bidder of the slot for a bid and arms a
 * timeout timer. Bidders answer through onBidResult or onBidFailed, and the timer calls onTimeout
 * for any bidder still silent. Once the number of records reaches the number of bidders, or the
 * timer fires, finishAuction picks the highest positive finished bid, tells the winner and the
 * losers, then informs the listener and stats. State moves from NONE to RUNNING to FINISHED, and
 * the guards keep each step from running in the wrong state. The callbacks and finishAuction are
 * synchronized, so the timer thread and bidder callbacks run one at a time.
 */
package com.jalnolix.gsads.rewarded.auction;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.g.FailureSimulator;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.auction.BidRecord.BidRecordStatus;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsReason;
import com.jalnolix.gsservices.utils.GSHTTPBatching;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Auction class. Holds results from bidders and notifies back a winner.
 */
public class Auction {

    /**
     * Ad type tag passed to every stats call made by this class.
     */
    public static String adType = "rew";

    /**
     * The guards compare against these: runAuction needs NONE, and the bid callbacks and
     * finishAuction need RUNNING.
     */
    public enum AuctionState {
        NONE,
        RUNNING,
        FINISHED
    }

    private GSAds ads;
    private Stats stats;
    /**
     * Empty string means no id chosen yet; finishAuction fills it with a bidder token.
     */
    private String winnerId;
    /**
     * Largest amount seen in onBidResult, including the forced test amount; starting at 0,
     * non-positive bids never raise it.
     */
    private int highestBid;
    private int baseTimeout;
    /**
     * Set to null by finishAuction, which is how onTimeout tells that the auction has already
     * ended.
     */
    private Timer timeoutTimer;
    private AuctionState state;
    private User user;
    /**
     * Holds at most one record per bidder, because removeBid runs before each add; its size is
     * compared with the bidder count to detect the end.
     */
    private List<BidRecord> bids;
    private AdsSlot slot;
    private AuctionListener listener;
    private int auctionNumber;
    /**
     * Taken at construction, so the reported completion time includes any wait before runAuction.
     */
    private long startTime;

    public Auction(GSAds newAds, Stats newstats, User user, AdsSlot newslot, AuctionListener newlistener, int auctionNumber) {
        GSLogger.d("Created auction for " + newslot);

        state = AuctionState.NONE;
        ads = newAds;
        this.user = user;
        slot = newslot;
        listener = newlistener;
        bids = new LinkedList<BidRecord>();
        baseTimeout = AdsReason.GS_AUCTION_TIMEOUT;
        stats = newstats;
        this.auctionNumber = auctionNumber;
        winnerId = "";
        startTime = System.currentTimeMillis();
        highestBid = 0;
        // The start is reported when the object is built, not when runAuction is called.
        stats.OnAuctionStarted(slot.GetID(), adType, slot.GetBiddersCSV());
    }

    /**
     * Extra timeout in seconds: auction number 0 gets AdsSettings.FIRST_AUCTION_TIMEOUT, and any
     * other number gets 0.
     */
    public int getTimeout() {
        int result = 0;
        if (auctionNumber == 0) {
            result = AdsSettings.FIRST_AUCTION_TIMEOUT;
        }

        return result;
    }

    public GSAds getAds() {
        return ads;
    }

    public String getWinnerId() {
        return winnerId;
    }

    public int getHighestBid() {
        return this.highestBid;
    }

    public User getUser() {
        return user;
    }

    public synchronized boolean isOneItemAuction() {
        boolean result = false;
        // True only with exactly one bidder in the slot and the ONE_ITEM_AUCTION setting equal to
        // 1.
        if (slot.GetBidders().size() == 1 && AdsSettings.ONE_ITEM_AUCTION == 1) {
            result = true;
        }

        return result;
    }

    /**
     * Runs the auction
     */
    public synchronized void runAuction() {
        GSLogger.d("Running auction for " + slot);

        // guard
        if (state != AuctionState.NONE) {
            GSLogger.e("Can't RunAuction - we are busy: " + state);
            return;
        }
        // State is set before the bids are requested, so a bidder that answers from inside
        // requestBid on the same thread passes the RUNNING guard; the monitor is reentrant.
        state = AuctionState.RUNNING;

        GSHTTPBatching.StartBatching();
        // run queries
        for (Iterator<Bidder> iterator1 = slot.GetBidders().iterator(); iterator1.hasNext(); ) {
            Bidder bidder = iterator1.next();
            bidder.requestBid(this);
        }

        GSHTTPBatching.EndBatching();

        // set timer
        timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        // Delay in ms is baseTimeout plus the extra seconds times 1000; for a first auction with a
        // setting of 2, that is baseTimeout + 2000.
        timeoutTimer.schedule(task, baseTimeout + (getTimeout() * 1000));
    }

    /**
     * Notification that bidder fails
     *
     * @param bidder to notify
     * @param reason failure reason
     */
    public synchronized void onBidFailed(Bidder bidder, String reason) {
        // Failures are counted in stats before the state guard, so a failure arriving after the
        // finish is still recorded.
        stats.OnBidderFailed(slot.GetID(), bidder.getName(), reason);

        GSLogger.d("BidFailed " + reason + " for " + bidder);

        // guard
        if (state != AuctionState.RUNNING) {
            GSLogger.e("Rewarded: Can't parse BidResult - we are not running: " + state);
            return;
        }

        // Drops any earlier record of this bidder, so each bidder counts once toward the end
        // check.
        removeBid(bidder);

        // add status
        bids.add(new BidRecord(bidder, slot, 0, null, BidRecordStatus.FAILED));

        // check for the end
        if (bids.size() >= slot.GetBidders().size()) {
            finishAuction();
        }
    }

    public synchronized void onTimeout() {
        // A null timer means finishAuction has already run, so a late timer task does nothing.
        if (timeoutTimer == null) {
            GSLogger.d("Auction timeout was already cancelled, so skipping further routines");
            return;
        }
        GSLogger.d("Auction timeout");

        // check which bidders failed to bid in time
        String notbidded = "";
        for (Iterator<Bidder> iterator1 = slot.GetBidders().iterator(); iterator1.hasNext(); ) {
            Bidder bidder = iterator1.next();
            boolean found = false;

            for (Iterator<BidRecord> iterator2 = bids.iterator(); iterator2.hasNext(); ) {
                BidRecord bid = iterator2.next();
                if (bid.bidder == bidder) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Names build a comma-terminated list such as "A,B," for stats, and each silent
                // bidder gets a TIMEOUT record.
                notbidded = notbidded + bidder.getName() + ",";
                // add status
                removeBid(bidder);

                bids.add(new BidRecord(bidder, slot, 0, "", BidRecordStatus.TIMEOUT));
            }
        }

        stats.OnAuctionTimedout(slot.GetID(), adType, notbidded);

        // Runs whatever the record count is; finishAuction's own guard rejects a finish that is
        // not in the RUNNING state.
        finishAuction();
    }

    public synchronized void onBidResult(Bidder bidder, int amount, Object data) {
        try {
            // When the simulator forces this failure mode, the result is dropped, so the auction
            // can only end by timeout or by other responses.
            FailureSimulator.throwIfForced(FailureSimulator.FailureMode.AUCTION_FAIL_TIMEOUT);
        } catch (Exception e) {
            GSLogger.d("Ignoring result due to tests");
            return;
        }

        GSLogger.d("BidResult " + bidder + " for " + amount);

        // guard
        if (state != AuctionState.RUNNING) {
            GSLogger.e("Can't parse BidResult - we are not running: " + state);
            return;
        }

        // For testing: the bidder class chosen as test winner always bids highest
        if (bidder.getClass() == ads.GetWinnerForTest()) {
            GSLogger.d("Setting high bid for test");
            amount = 99999;
        }

        if (amount > highestBid)
            highestBid = amount;

        removeBid(bidder);
        // A repeat bid replaces the earlier record and moves the bidder to the end of the list,
        // which matters for tie-breaking.
        bids.add(new BidRecord(bidder, slot, amount, data, BidRecordStatus.FINISHED));

        // check for the end
        if (bids.size() >= slot.GetBidders().size()) {
            finishAuction();
        }
    }

    /**
     * Finishes auction
     */
    private synchronized void finishAuction() {
        GSLogger.d("Auction finished");
        // Timer and bid callbacks are serialized, so whichever reaches this second sees FINISHED
        // and returns.
        if (state != AuctionState.RUNNING) {
            GSLogger.e("Trying to finish auction in wrong state: " + state);
            return;
        }

        // cancel timer (if it is still ticking - called by bids)
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;

        state = AuctionState.FINISHED;

        // Token check
        for (Iterator<Bidder> iterator1 = slot.GetBidders().iterator(); iterator1.hasNext(); ) {
            // Sets winnerId to the token of the first bidder, in slot order, whose token is
            // non-empty; once it is set, the remaining bidders are skipped. The winner's own
            // non-empty token later overrides this.
            Bidder bidder = iterator1.next();

            if (!winnerId.equals("")) {
                continue;
            }

            if (bidder.getToken().equals("")) {
                continue;
            }

            // the token is read again and may come back null or empty
            String token = bidder.getToken();
            if (token == null || token.equals(""))
                continue;

            winnerId = token;
        }

        // find highest bid
        BidRecord winningBid = null;
        String statusString = "";
        for (Iterator<BidRecord> iterator = bids.iterator(); iterator.hasNext(); ) {
            BidRecord bid = iterator.next();

            // If no slot bidder supplied a token, the first record whose bidder has one is used
            // instead.
            if (winnerId.equals("")) {
                if (!bid.bidder.getToken().equals("")) {
                    String token = bid.bidder.getToken();
                    if (token != null && !token.equals("")) {
                        winnerId = token;
                    }
                }
            }

            // Only FINISHED records with amount > 0 can win, and the strict < keeps the earlier
            // record on a tie: with bids A=5, B=5 and C=3 in list order, A wins.
            if (bid.status == BidRecordStatus.FINISHED) {
                if (winningBid != null) {
                    if (winningBid.amount < bid.amount && bid.amount > 0) {
                        winningBid = bid;
                    }
                } else if (bid.amount > 0) {
                    winningBid = bid;
                }
            }
            // One line per record, "name status amount", shown in the debug popup.
            statusString = statusString + bid.bidder.getName() + " " + bid.status + " " + bid.amount + "\n";
        }

        // the winner's own token, where it has one
        if (winningBid != null && !winningBid.bidder.getToken().equals(""))
            winnerId = winningBid.bidder.getToken();

        if (winningBid != null) {
            statusString = statusString + "\nWINNER " + winningBid.bidder.getName();
            ads.ShowDebugPopup(statusString);
        }

        // notify winner
        if (winningBid != null) {
            GSLogger.d("Auction amount: " + winningBid.amount + " winner: " + winningBid.bidder + " id: " + winnerId);

            // Each loser's status comes from its record: FINISHED with amount 0 gives NO_BID,
            // FINISHED with any other amount gives NOT_HIGHEST_BID, and TIMEOUT gives BID_TIMEOUT;
            // FAILED or no record leaves NO_BID.
            for (Iterator<Bidder> iterator1 = slot.GetBidders().iterator(); iterator1.hasNext(); ) {
                Bidder bidder = iterator1.next();
                if (bidder == winningBid.bidder)
                    bidder.notifyWon();
                else {
                    // find status
                    Bidder.BidStatus reportstatus = Bidder.BidStatus.NO_BID;

                    for (Iterator<BidRecord> iterator2 = bids.iterator(); iterator2.hasNext(); ) {
                        BidRecord bid = iterator2.next();

                        if (bid.bidder != bidder)
                            continue;

                        if (bid.status == BidRecordStatus.FINISHED) {
                            if (bid.amount == 0) {
                                reportstatus = Bidder.BidStatus.NO_BID;
                            } else {
                                reportstatus = Bidder.BidStatus.NOT_HIGHEST_BID;
                            }
                        }

                        if (bid.status == BidRecordStatus.TIMEOUT)
                            reportstatus = Bidder.BidStatus.BID_TIMEOUT;

                        break;

                    }

                    bidder.reportStatus(reportstatus);
                }
            }
            // The listener is called only after every bidder has been notified.
            listener.onAuctionFinished(this, winningBid);

            long completeTime = System.currentTimeMillis() - startTime;
            stats.OnAuctionCompleted(slot.GetID(), adType, slot.GetBiddersCSV(), winningBid.bidder.getName(), completeTime);
        } else {
            // Reached when no FINISHED record had a positive amount; bidders get no notification
            // and the listener receives null.
            GSLogger.w("No winner for auction");

            listener.onAuctionFinished(this, null);

            stats.OnAuctionFailed(slot.GetID(), adType, slot.GetBiddersCSV());
        }
    }

    /**
     * Removes the first record of this bidder, compared by reference. It is not synchronized
     * itself and is called only from synchronized methods.
     */
    private void removeBid(Bidder bidder) {
        for (int i = 0; i < bids.size(); ++i) {
            if (bids.get(i).bidder == bidder) {
                GSLogger.w("Bidder already bidded " + bidder);
                bids.remove(i);
                break;
            }
        }
    }
}
