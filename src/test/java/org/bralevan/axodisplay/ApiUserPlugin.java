/*
 * Exercises the AxoDisplay service API from a separate plugin. onEnable looks AxoDisplayApi up in
 * the Bukkit services manager; only when it is found does it register this class as an event
 * listener and install an "api" handler in CraftServer.CONSOLE_LINES, which onDisable removes
 * again. run dispatches on the second console word and resolves the player name to a UUID with id.
 * For the calls that return a CompletableFuture, report logs the outcome, and change events from
 * the API are logged as they arrive.
 */
package org.bralevan.axodisplay;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axodisplay.api.AxoDisplayApi;
import org.bralevan.axodisplay.api.AxoDisplayChangeEvent;
import org.bralevan.axodisplay.api.DisplayLayerSpec;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in of another author that uses AxoDisplay's API (job 22), loaded from its own folder after
 * AxoDisplay (see PluginApiTest). While enabled it adds the console line
 * "api text|layer|layer-visible|value|condition|anim ..." and logs each AxoDisplayChangeEvent.
 */
public final class ApiUserPlugin extends JavaPlugin implements Listener {

    /**
     * Stays null when the service is missing; in that case the console handler is never installed,
     * so run cannot reach it.
     */
    private AxoDisplayApi api;

    @Override
    public void onEnable() {
        api = getServer().getServicesManager().load(AxoDisplayApi.class);
        // Returning early leaves both the listener and the console handler unregistered, so a
        // missing service only logs the severe line.
        if (api == null) {
            getLogger().severe("AxoDisplayApi no está registrada");
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        CraftServer.CONSOLE_LINES.put("api", (server, words) -> run(server, words));
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("api");
    }

    @EventHandler
    public void onChange(AxoDisplayChangeEvent event) {
        getLogger().info("Cambio " + event.getChange() + " " + event.getDetail());
    }

    private void run(CraftServer server, String[] words) {
        // Words from index 4 on, joined by spaces, form the free-text tail used by layer,
        // layer-visible and value. Math.min keeps copyOfRange from being given a start past the
        // end: for "api text Alice", copyOfRange(words, 3, 3) gives an empty tail.
        String rest = String.join(" ", Arrays.copyOfRange(words, Math.min(words.length, 4), words.length));
        // Lines of fewer than three words fall through to the usage warning. words[0] is "api",
        // words[1] the action and words[2] the player name or key.
        switch (words.length < 3 ? "" : words[1]) {
            // The text action joins everything from index 3 into one line, so "api text Alice hola
            // mundo" sets the single line "hola mundo".
            case "text" -> report(words, api.setText(id(server, words[2]), List.of(String.join(" ",
                Arrays.copyOfRange(words, 3, words.length)))));
            case "layer" -> report(words, api.addLayer(id(server, words[2]), DisplayLayerSpec.text(words[3], List.of(rest))));
            case "layer-visible" -> report(words, api.setLayerVisible(id(server, words[2]), words[3], Boolean.parseBoolean(rest)));
            // setDynamicValue and the two register calls are not passed to report, so their
            // completion logs nothing.
            case "value" -> api.setDynamicValue(id(server, words[2]), words[3], rest);
            // The condition ignores the player and returns the boolean parsed from words[3] when
            // the console line ran.
            case "condition" -> api.registerCondition(words[2], player -> Boolean.parseBoolean(words[3]));
            case "anim" -> {
                List<String> frames = List.of(Arrays.copyOfRange(words, 3, words.length));
                // Frames advance every 20 ticks and wrap around. With three frames, tick 45 gives
                // 45 / 20 = 2, and 2 % 3 = 2, which is the third frame.
                api.registerTextAnimation(words[2], tick -> frames.get((int) (tick / 20 % frames.size())));
            }
            default -> getLogger().warning("Uso: api text|layer|layer-visible|value|condition|anim ...");
        }
    }

    /**
     * Returns null for a name the server does not find, and that null is passed on to the API as
     * it is.
     */
    private UUID id(CraftServer server, String name) {
        Player player = server.players().find(name);
        return player == null ? null : player.getUniqueId();
    }

    private void report(String[] words, CompletableFuture<Boolean> result) {
        // Runs once the future completes and prints the boolean result, or the throwable if it
        // failed; in the failure case done is null.
        result.whenComplete((done, error) -> getLogger().info("api " + words[1] + ": " + (error == null ? done : error)));
    }
}
