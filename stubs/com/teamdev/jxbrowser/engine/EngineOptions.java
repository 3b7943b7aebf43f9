// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.engine;

/** Options an engine is made with; the stand-in renders nothing, so only the licence key is kept. */
public record EngineOptions(String licenseKey) {

    /**
     * Drops the rendering mode, as the feature, autoplay, security and file-access setters below
     * drop their settings; JxBrowser applies them all.
     */
    public static Builder newBuilder(RenderingMode renderingMode) { return new Builder(); }

    /** Collects the options. */
    public static final class Builder {
        private String key;

        public Builder licenseKey(String key) { this.key = key; return this; }
        public Builder enableProprietaryFeature(ProprietaryFeature feature) { return this; }
        public Builder enableAutoplay() { return this; }
        public Builder disableWebSecurity() { return this; }
        public Builder allowFileAccessFromFiles() { return this; }
        public EngineOptions build() { return new EngineOptions(key); }
    }
}
