// Stand-in for the MiniPlaceholders plug-in (plug-in name "MiniPlaceholders"); its API is the real
// io.github.miniplaceholders:miniplaceholders-api. On enable it registers, through that API, an
// expansion "server" with the global placeholder <server_online> (players online); on disable it
// unregisters it.
package org.bukkit.craftbukkit.standin;

import io.github.miniplaceholders.api.Expansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import org.bukkit.plugin.java.JavaPlugin;

public final class MiniPlaceholdersStandIn extends JavaPlugin {
    private Expansion expansion;

    @Override
    public void onEnable() {
        expansion = Expansion.builder("server")
            .globalPlaceholder("online", (arguments, context) ->
                Tag.selfClosingInserting(Component.text(getServer().getOnlinePlayers().size())))
            .build();
        expansion.register();
    }

    @Override
    public void onDisable() {
        if (expansion != null && expansion.registered()) expansion.unregister();
        expansion = null;
    }
}
