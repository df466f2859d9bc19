package com.jalnolix.gsservices.utils;

public class AdsReason {
    /**
     * 5000 ms is 5 seconds.
     */
    public static int GS_AUCTION_TIMEOUT = 5000; //timeout in milliseconds for an auction to wait for its bidders
}
