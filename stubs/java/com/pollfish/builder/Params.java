// Stand-in for Pollfish's Params: the api key, modes and callbacks the app initialises Pollfish with.
package com.pollfish.builder;

import com.pollfish.callback.PollfishClosedListener;
import com.pollfish.callback.PollfishOpenedListener;
import com.pollfish.callback.PollfishSurveyCompletedListener;
import com.pollfish.callback.PollfishSurveyNotAvailableListener;
import com.pollfish.callback.PollfishSurveyReceivedListener;
import com.pollfish.callback.PollfishUserNotEligibleListener;
import com.pollfish.callback.PollfishUserRejectedSurveyListener;

public class Params {
    public final String apiKey;
    /**
     * These three modes are only stored: Pollfish here never reads them, whereas Pollfish shows
     * test surveys while releaseMode is false.
     */
    public final boolean rewardMode;
    public final boolean releaseMode;
    public final boolean offerwallMode;
    public final PollfishSurveyReceivedListener surveyReceivedListener;
    /**
     * Stored only: Pollfish here never calls this or the rejected-survey listener, whereas
     * Pollfish calls them when a user is not eligible or declines a survey.
     */
    public final PollfishUserNotEligibleListener userNotEligibleListener;
    public final PollfishSurveyNotAvailableListener surveyNotAvailableListener;
    public final PollfishOpenedListener openedListener;
    public final PollfishClosedListener closedListener;
    public final PollfishSurveyCompletedListener surveyCompletedListener;
    public final PollfishUserRejectedSurveyListener userRejectedSurveyListener;

    private Params(Builder b) {
        apiKey = b.apiKey;
        rewardMode = b.rewardMode;
        releaseMode = b.releaseMode;
        offerwallMode = b.offerwallMode;
        surveyReceivedListener = b.surveyReceivedListener;
        userNotEligibleListener = b.userNotEligibleListener;
        surveyNotAvailableListener = b.surveyNotAvailableListener;
        openedListener = b.openedListener;
        closedListener = b.closedListener;
        surveyCompletedListener = b.surveyCompletedListener;
        userRejectedSurveyListener = b.userRejectedSurveyListener;
    }

    public static class Builder {
        private final String apiKey;
        private boolean rewardMode;
        private boolean releaseMode;
        private boolean offerwallMode;
        private PollfishSurveyReceivedListener surveyReceivedListener;
        private PollfishUserNotEligibleListener userNotEligibleListener;
        private PollfishSurveyNotAvailableListener surveyNotAvailableListener;
        private PollfishOpenedListener openedListener;
        private PollfishClosedListener closedListener;
        private PollfishSurveyCompletedListener surveyCompletedListener;
        private PollfishUserRejectedSurveyListener userRejectedSurveyListener;

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder rewardMode(boolean value) {
            rewardMode = value;
            return this;
        }

        public Builder releaseMode(boolean value) {
            releaseMode = value;
            return this;
        }

        public Builder offerwallMode(boolean value) {
            offerwallMode = value;
            return this;
        }

        public Builder pollfishSurveyReceivedListener(PollfishSurveyReceivedListener l) {
            surveyReceivedListener = l;
            return this;
        }

        public Builder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener l) {
            userNotEligibleListener = l;
            return this;
        }

        public Builder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener l) {
            surveyNotAvailableListener = l;
            return this;
        }

        public Builder pollfishOpenedListener(PollfishOpenedListener l) {
            openedListener = l;
            return this;
        }

        public Builder pollfishClosedListener(PollfishClosedListener l) {
            closedListener = l;
            return this;
        }

        public Builder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener l) {
            surveyCompletedListener = l;
            return this;
        }

        public Builder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener l) {
            userRejectedSurveyListener = l;
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }
}
