// Stand-in for Pollfish's SurveyInfo: what a received or completed survey pays and how long it takes.
package com.pollfish.callback;

public class SurveyInfo {
    private final int surveyCPA;
    private final int surveyLOI;

    public SurveyInfo(int surveyCPA, int surveyLOI) {
        this.surveyCPA = surveyCPA;
        this.surveyLOI = surveyLOI;
    }

    @Override
    public String toString() {
        return "SurveyInfo(surveyCPA=" + surveyCPA + ", surveyLOI=" + surveyLOI + ")";
    }
}
