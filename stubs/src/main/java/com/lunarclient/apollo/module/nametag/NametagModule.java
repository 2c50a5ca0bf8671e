// Stand-in for Apollo's com.lunarclient.apollo.module.nametag.NametagModule: overrideNametag and
// resetNametag, sent to each Apollo player among the recipients and logged as
// "[Apollo-Bukkit] Alice <- overrideNametag Bob lines=[""] visibility=HIDDEN" / "Alice <- resetNametag Bob".
package com.lunarclient.apollo.module.nametag;

import com.lunarclient.apollo.recipients.Recipients;

import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class NametagModule {
    private final Logger logger;

    public NametagModule(Logger logger) {
        this.logger = logger;
    }

    /**
     * In this stub, each recipient only gets a log line. Apollo itself sends the override to each
     * recipient's Lunar client.
     */
    public void overrideNametag(Recipients recipients, UUID player, Nametag nametag) {
        String lines = nametag.lines().stream().map(line -> "\"" + PlainTextComponentSerializer.plainText().serialize(line) + "\"").toList().toString();
        recipients.forEach(viewer -> logger.info(viewer.getName() + " <- overrideNametag " + name(player) + " lines=" + lines
            + " visibility=" + nametag.visibilityOverride()));
    }

    public void resetNametag(Recipients recipients, UUID player) {
        recipients.forEach(viewer -> logger.info(viewer.getName() + " <- resetNametag " + name(player)));
    }

    private static String name(UUID uniqueId) {
        Player player = Bukkit.getPlayer(uniqueId);
        return player != null ? player.getName() : uniqueId.toString();
    }
}
