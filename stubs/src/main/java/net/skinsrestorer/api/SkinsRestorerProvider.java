// Stand-in for SkinsRestorer's net.skinsrestorer.api.SkinsRestorerProvider: the API instance while
// the SkinsRestorer stand-in is enabled (set by it), null otherwise.
package net.skinsrestorer.api;

public final class SkinsRestorerProvider {
    private static volatile SkinsRestorer instance;

    private SkinsRestorerProvider() {
    }

    public static SkinsRestorer get() {
        return instance;
    }

    /** Set by the SkinsRestorer stand-in on enable, cleared (null) on disable. */
    public static void set(SkinsRestorer skinsRestorer) {
        instance = skinsRestorer;
    }
}
