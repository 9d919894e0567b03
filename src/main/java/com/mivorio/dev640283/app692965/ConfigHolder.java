package com.mivorio.dev640283.app692965;

/** Lazily created app-wide singleton, touched at start-up. */
final class ConfigHolder {
    static final class Holder {
        static final ConfigHolder INSTANCE = new ConfigHolder();
    }

    private ConfigHolder() {
    }
}
