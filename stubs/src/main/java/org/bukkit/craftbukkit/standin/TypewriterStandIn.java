// Stand-in for the Typewriter plug-in: plug-in name "Typewriter", and the console line
// "cinematic <name> start|end [page]", which starts or ends a cinematic page for the player
// (default page "intro"), firing AsyncCinematicStartEvent / AsyncCinematicEndEvent off the main
// thread, as Typewriter does.
package org.bukkit.craftbukkit.standin;

import com.typewritermc.engine.paper.events.AsyncCinematicEndEvent;
import com.typewritermc.engine.paper.events.AsyncCinematicStartEvent;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class TypewriterStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("cinematic", (server, words) -> {
            if (words.length < 3 || words.length > 4 || !words[2].equalsIgnoreCase("start") && !words[2].equalsIgnoreCase("end")) {
                throw new IllegalArgumentException("Uso: cinematic <nombre> start|end [página]");
            }
            CraftPlayer player = server.players().named(words[1]);
            boolean start = words[2].equalsIgnoreCase("start");
            String page = words.length == 4 ? words[3] : "intro";
            server.getScheduler().runTaskAsynchronously(this, () -> {
                server.getPluginManager().callEvent(start ? new AsyncCinematicStartEvent(player, page)
                    : new AsyncCinematicEndEvent(player, page));
                getLogger().info("Cinemática " + page + (start ? " iniciada" : " terminada") + " para " + player.getName());
            });
        });
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("cinematic");
    }
}
