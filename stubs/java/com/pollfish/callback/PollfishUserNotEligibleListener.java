// Stand-in for Pollfish's PollfishUserNotEligibleListener callback.
package com.pollfish.callback;

public interface PollfishUserNotEligibleListener {
    void onUserNotEligible();
}
