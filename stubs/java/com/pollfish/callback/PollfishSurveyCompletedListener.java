// Stand-in for Pollfish's PollfishSurveyCompletedListener callback.
package com.pollfish.callback;

public interface PollfishSurveyCompletedListener {
    void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
