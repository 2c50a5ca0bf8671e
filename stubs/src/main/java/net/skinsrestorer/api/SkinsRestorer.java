// Stand-in for SkinsRestorer's API entry point net.skinsrestorer.api.SkinsRestorer: only
// getEventBus, which AxoDisplay calls.
package net.skinsrestorer.api;

import net.skinsrestorer.api.event.EventBus;

public class SkinsRestorer {
    private final EventBus eventBus = new EventBus();

    public EventBus getEventBus() {
        return eventBus;
    }
}
