// Stand-in for Pollfish's PollfishSurveyReceivedListener callback.
package com.pollfish.callback;

public interface PollfishSurveyReceivedListener {
    void onPollfishSurveyReceived(SurveyInfo surveyInfo);
}
