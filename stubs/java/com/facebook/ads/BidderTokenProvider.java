// Stand-in for Audience Network's BidderTokenProvider: an opaque token identifying this install
// to the bidder, made once per process.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    private static String token;

    public static synchronized String getBidderToken(Context context) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
