// Stand-in for Nearby Messages' Strategy: how far and how long a message is published.
package com.google.android.gms.nearby.messages;

public final class Strategy {
    public static final int DISTANCE_TYPE_DEFAULT = 0;
    public static final int DISTANCE_TYPE_EARSHOT = 1;

    private final int distanceType;
    private final int discoveryMode;
    private final int ttlSeconds;

    private Strategy(Builder builder) {
        distanceType = builder.distanceType;
        discoveryMode = builder.discoveryMode;
        ttlSeconds = builder.ttlSeconds;
    }

    @Override
    public String toString() {
        return "Strategy{distanceType=" + distanceType + ", discoveryMode=" + discoveryMode
                + ", ttlSeconds=" + ttlSeconds + "}";
    }

    public static final class Builder {
        private int distanceType = DISTANCE_TYPE_DEFAULT;
        private int discoveryMode = 3;
        private int ttlSeconds = 300;

        public Builder() {
        }

        public Builder setDistanceType(int distanceType) {
            this.distanceType = distanceType;
            return this;
        }

        public Builder setDiscoveryMode(int discoveryMode) {
            this.discoveryMode = discoveryMode;
            return this;
        }

        /**
         * Any value is kept here, unlike the library, which throws IllegalArgumentException for a
         * TTL outside its allowed range.
         */
        public Builder setTtlSeconds(int ttlSeconds) {
            this.ttlSeconds = ttlSeconds;
            return this;
        }

        public Strategy build() {
            return new Strategy(this);
        }
    }
}
