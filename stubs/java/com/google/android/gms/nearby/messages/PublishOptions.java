// Stand-in for Nearby Messages' PublishOptions: the strategy a message is published with.
package com.google.android.gms.nearby.messages;

public final class PublishOptions {
    private final Strategy strategy;

    private PublishOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        /**
         * Null here; Nearby's default is Strategy.DEFAULT.
         */
        private Strategy strategy = null;

        public Builder() {
        }

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public PublishOptions build() {
            return new PublishOptions(strategy);
        }
    }
}
