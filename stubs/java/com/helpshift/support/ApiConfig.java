// Stand-in for the Helpshift SDK's ApiConfig: what the game sends along when it opens a support
// screen (metadata, custom issue fields, the conversation's prefilled text).
package com.helpshift.support;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiConfig {
    public final Metadata customMetadata;
    public final Map<String, String[]> customIssueFields;
    public final String conversationPrefillText;

    private ApiConfig(Builder builder) {
        customMetadata = builder.customMetadata;
        customIssueFields = builder.customIssueFields;
        conversationPrefillText = builder.conversationPrefillText;
    }

    public static final class Builder {
        private Metadata customMetadata = null;
        private Map<String, String[]> customIssueFields = null;
        private String conversationPrefillText = null;

        public Builder() {
        }

        public Builder setCustomMetadata(Metadata metadata) {
            customMetadata = metadata;
            return this;
        }

        public Builder setCustomIssueFields(Map<String, String[]> fields) {
            customIssueFields = fields != null ? new LinkedHashMap<>(fields) : null;
            return this;
        }

        public Builder setConversationPrefillText(String text) {
            conversationPrefillText = text;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
