// Stand-in for Pollfish's PollfishUserRejectedSurveyListener callback.
package com.pollfish.callback;

public interface PollfishUserRejectedSurveyListener {
    void onUserRejectedSurvey();
}
