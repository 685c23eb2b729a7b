package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (the real SDK needs AndroidX here).
 */
public class FirebaseRemoteConfigSettings {
    /**
     * This is read as a public field here, while the SDK offers isDeveloperModeEnabled() instead.
     */
    public final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
