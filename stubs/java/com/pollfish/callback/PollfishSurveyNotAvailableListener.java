// Stand-in for Pollfish's PollfishSurveyNotAvailableListener callback.
package com.pollfish.callback;

public interface PollfishSurveyNotAvailableListener {
    void onPollfishSurveyNotAvailable();
}
