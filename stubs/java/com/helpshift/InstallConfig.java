// Stand-in for the Helpshift SDK's InstallConfig: the options the game installs Helpshift with.
package com.helpshift;

public final class InstallConfig {
    public final boolean enableInAppNotification;
    public final boolean enableDefaultFallbackLanguage;
    public final boolean enableLogging;

    private InstallConfig(Builder builder) {
        enableInAppNotification = builder.enableInAppNotification;
        enableDefaultFallbackLanguage = builder.enableDefaultFallbackLanguage;
        enableLogging = builder.enableLogging;
    }

    public static final class Builder {
        private boolean enableInAppNotification = false;
        private boolean enableDefaultFallbackLanguage = false;
        private boolean enableLogging = false;

        public Builder() {
        }

        public Builder setEnableInAppNotification(boolean enable) {
            enableInAppNotification = enable;
            return this;
        }

        public Builder setEnableDefaultFallbackLanguage(boolean enable) {
            enableDefaultFallbackLanguage = enable;
            return this;
        }

        public Builder setEnableLogging(boolean enable) {
            enableLogging = enable;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
