// Stand-in for the Helpshift SDK's Support. There is no Helpshift service or UI here: each screen
// the game opens (FAQs, one FAQ, a FAQ section, a conversation) is recorded with what the game
// sent (its ApiConfig, the user identifier, the SDK language), where a test reads it (getOpened).
// The unread-reply count is what a test or run sets (setNotificationCount); opening a
// conversation reads the replies and clears it.
package com.helpshift.support;

import android.app.Activity;

import com.helpshift.Core;

import java.util.ArrayList;
import java.util.List;

public final class Support {
    public static final String SCREEN_FAQS = "faqs";
    public static final String SCREEN_SINGLE_FAQ = "faq";
    public static final String SCREEN_FAQ_SECTION = "faq_section";
    public static final String SCREEN_CONVERSATION = "conversation";

    public static final class Opened {
        public final String screen;
        public final String id;
        public final ApiConfig config;
        public final String userIdentifier;
        public final String language;

        Opened(String screen, String id, ApiConfig config, String userIdentifier, String language) {
            this.screen = screen;
            this.id = id;
            this.config = config;
            this.userIdentifier = userIdentifier;
            this.language = language;
        }

        @Override
        public String toString() {
            return screen + (id != null ? " " + id : "") + " user=" + userIdentifier + " lang=" + language;
        }
    }

    private static final Support sInstance = new Support();
    private static final List<Opened> sOpened = new ArrayList<>();
    private static String sUserIdentifier = null;
    private static String sLanguage = null;
    private static int sNotificationCount = 0;

    private Support() {
    }

    public static Support getInstance() {
        return sInstance;
    }

    public static synchronized int getNotificationCount() {
        return sNotificationCount;
    }

    public static synchronized void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
    }

    public static synchronized void setSDKLanguage(String language) {
        sLanguage = language;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        open(SCREEN_FAQS, null, config);
    }

    public static void showSingleFAQ(Activity activity, String publishId, ApiConfig config) {
        open(SCREEN_SINGLE_FAQ, publishId, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, ApiConfig config) {
        open(SCREEN_FAQ_SECTION, sectionPublishId, config);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        open(SCREEN_CONVERSATION, null, config);
        synchronized (Support.class) {
            sNotificationCount = 0;
        }
    }

    // Test/run data: the number of unread replies from support.
    public static synchronized void setNotificationCount(int count) {
        sNotificationCount = count;
    }

    public static synchronized List<Opened> getOpened() {
        return new ArrayList<>(sOpened);
    }

    public static synchronized void clear() {
        sOpened.clear();
        sUserIdentifier = null;
        sLanguage = null;
        sNotificationCount = 0;
    }

    private static synchronized void open(String screen, String id, ApiConfig config) {
        if (!Core.isInstalled()) {
            throw new IllegalStateException("Helpshift is not installed");
        }
        sOpened.add(new Opened(screen, id, config, sUserIdentifier, sLanguage));
    }
}
