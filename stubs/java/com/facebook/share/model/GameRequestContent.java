// Stand-in for the Facebook SDK's GameRequestContent: a game request's message, data and recipients.
package com.facebook.share.model;

public final class GameRequestContent {
    private final String message;
    private final String data;
    private final String to;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.data = builder.data;
        this.to = builder.to;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "{GameRequestContent message:" + message + " data:" + data + " to:" + to + "}";
    }

    public static final class Builder {
        private String message;
        private String data;
        private String to;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
