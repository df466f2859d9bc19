// Stand-in for the Play Licensing Library's Policy: the licence response codes a checker reports.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
