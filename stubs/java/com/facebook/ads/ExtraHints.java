// Stand-in for Audience Network's ExtraHints: extra targeting data attached to a request.
package com.facebook.ads;

public class ExtraHints {
    private final String extraData;

    private ExtraHints(String extraData) {
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }

    public static class Builder {
        private String extraData;

        public Builder extraData(String data) {
            extraData = data;
            return this;
        }

        public ExtraHints build() {
            return new ExtraHints(extraData);
        }
    }
}
