// Stand-in for Pollfish's PollfishClosedListener callback.
package com.pollfish.callback;

public interface PollfishClosedListener {
    void onPollfishClosed();
}
