// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.engine;

import java.util.Set;
import java.util.TreeSet;

/** Options an engine is made with: rendering mode, licence key and enabled features/switches. */
public record EngineOptions(RenderingMode renderingMode, String licenseKey, Set<String> switches) {

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    /** Collects the options; each call changes this builder. */
    public static final class Builder {
        private final RenderingMode mode;
        private final Set<String> switches = new TreeSet<>();
        private String key;

        private Builder(RenderingMode mode) {
            this.mode = mode;
        }

        public Builder licenseKey(String key) {
            this.key = key;
            return this;
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature) {
            return add(feature.name());
        }

        public Builder enableAutoplay() {
            return add("autoplay");
        }

        public Builder disableWebSecurity() {
            return add("disable-web-security");
        }

        public Builder allowFileAccessFromFiles() {
            return add("allow-file-access-from-files");
        }

        private Builder add(String name) {
            switches.add(name);
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(mode, key, Set.copyOf(switches));
        }
    }
}
