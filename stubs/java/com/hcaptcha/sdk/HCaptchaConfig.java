// Plain stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk), which can't be had here.
// Holds the settings the app passes in; the stand-in client does not act on them.
package com.hcaptcha.sdk;

public final class HCaptchaConfig {

    private final String siteKey;
    private final HCaptchaSize size;
    private final HCaptchaTheme theme;
    private final boolean diagnosticLog;

    private HCaptchaConfig(Builder builder) {
        this.siteKey = builder.siteKey;
        this.size = builder.size;
        this.theme = builder.theme;
        this.diagnosticLog = builder.diagnosticLog;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String siteKey;
        private HCaptchaSize size;
        private HCaptchaTheme theme;
        private boolean diagnosticLog;

        private Builder() {
        }

        public Builder siteKey(String siteKey) {
            this.siteKey = siteKey;
            return this;
        }

        public Builder size(HCaptchaSize size) {
            this.size = size;
            return this;
        }

        public Builder theme(HCaptchaTheme theme) {
            this.theme = theme;
            return this;
        }

        public Builder diagnosticLog(boolean diagnosticLog) {
            this.diagnosticLog = diagnosticLog;
            return this;
        }

        public HCaptchaConfig build() {
            return new HCaptchaConfig(this);
        }
    }
}
