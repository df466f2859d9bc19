// Stand-in for Pollfish's PollfishOpenedListener callback.
package com.pollfish.callback;

public interface PollfishOpenedListener {
    void onPollfishOpened();
}
