// Stand-in for Feather's net.digitalingot.feather.serverapi.api.player.FeatherPlayer: a player on
// the Feather client and the mods enabled on it; only the members AxoDisplay calls. Each change is
// logged by the Feather stand-in.
package net.digitalingot.feather.serverapi.api.player;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import net.digitalingot.feather.serverapi.api.model.FeatherMod;

/**
 * Keeps enabled mods in a copy-on-write set; getEnabledMods gives an already completed future of a
 * snapshot, and enable or disable logs the resulting set.
 */
public class FeatherPlayer {
    private final UUID uniqueId;
    private final String name;
    private final Logger logger;
    private final Set<FeatherMod> enabled;

    public FeatherPlayer(UUID uniqueId, String name, Collection<FeatherMod> enabledMods, Logger logger) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.logger = logger;
        this.enabled = new CopyOnWriteArraySet<>(enabledMods);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public CompletableFuture<Collection<FeatherMod>> getEnabledMods() {
        return CompletableFuture.completedFuture(List.copyOf(enabled));
    }

    public void disableMods(Collection<FeatherMod> mods) {
        enabled.removeAll(mods);
        logger.info("Mods desactivados en el cliente de " + name + ": " + mods + "; activos: " + enabled);
    }

    public void enableMods(Collection<FeatherMod> mods) {
        enabled.addAll(mods);
        logger.info("Mods activados en el cliente de " + name + ": " + mods + "; activos: " + enabled);
    }
}
