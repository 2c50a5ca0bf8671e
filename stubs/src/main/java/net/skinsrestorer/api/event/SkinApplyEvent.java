// Stand-in for SkinsRestorer's API event net.skinsrestorer.api.event.SkinApplyEvent, posted on its
// event bus when a player's skin was applied; only the members AxoDisplay calls.
package net.skinsrestorer.api.event;

public class SkinApplyEvent {
    private final Object player;

    public SkinApplyEvent(Object player) {
        this.player = player;
    }

    /** The player as the platform's player type. */
    public <P> P getPlayer(Class<P> playerClass) {
        return playerClass.cast(player);
    }
}
