package com.mivorio.dev640283.app692965;

/** Lazily created app-wide singleton, touched at start-up. */
final class SettingsHolder {
    static final class Holder {
        static final SettingsHolder INSTANCE = new SettingsHolder();
    }

    private SettingsHolder() {
    }
}
