package org.bralevan.axodisplay.hook;

import io.github.miniplaceholders.api.MiniPlaceholders;

import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Integración opcional con MiniPlaceholders.
 *
 * Cuando MiniPlaceholders está en el servidor, los textos pueden usar sus
 * placeholders globales y de audiencia del jugador.
 * Esta clase gestiona la deteccion y el parseo con esos resolvers adicionales.
 */
public final class MiniPlaceholdersHook {

    /**
     * Volatile because init writes it and parse may read it from any thread.
     */
    private static volatile boolean available = false;
    private static Logger logger;

    private MiniPlaceholdersHook() {}

    /** Detecta si MiniPlaceholders esta disponible. */
    public static void init(Logger log) {
        logger = log;
        try {
            // Requires both the plugin to be enabled and the API class to be loadable. A load
            // failure is caught below as a Throwable.
            if (Bukkit.getPluginManager().isPluginEnabled("MiniPlaceholders")) {
                Class.forName("io.github.miniplaceholders.api.MiniPlaceholders");
                available = true;
                // A null logger is allowed; the message is then skipped.
                if (logger != null) logger.info("[AxoDisplay] Integración con MiniPlaceholders activada.");
            } else {
                available = false;
            }
        } catch (Throwable t) {
            available = false;
        }
    }

    /**
     * Desactiva el hook y limpia referencias runtime.
     */
    public static void shutdown() {
        available = false;
        logger = null;
    }

    public static boolean isAvailable() { return available; }

    /**
     * Parsea el texto con los resolvers de MiniPlaceholders.
     * Si MiniPlaceholders NO esta disponible, devuelve null y el llamador debe
     * seguir por su ruta normal.
     *
     * @param miniMessage instancia de MiniMessage a usar
     * @param text texto crudo
     * @param player jugador a usar como audiencia para resolver los placeholders
     * @return Component parseado, o null si MiniPlaceholders no esta disponible, el texto esta vacio o falla el parseo
     */
    public static Component parse(MiniMessage miniMessage, String text, Player player) {
        // The identity operator leaves the MiniPlaceholders resolvers unchanged.
        return parse(miniMessage, text, player, UnaryOperator.identity());
    }

    /**
     * Igual que {@link #parse(MiniMessage, String, Player)}, aplicando customResolver
     * sobre los resolvers de MiniPlaceholders.
     */
    public static Component parse(MiniMessage miniMessage, String text, Player player,
                                  UnaryOperator<TagResolver> customResolver) {
        // Null means "not handled", so the caller falls back. Empty text returns null as well.
        if (!available || miniMessage == null || text == null || text.isEmpty()) return null;
        try {
            TagResolver resolver = TagResolver.resolver(
                    MiniPlaceholders.globalPlaceholders(),
                    MiniPlaceholders.audiencePlaceholders());
            // Whatever the operator returns is used as the final resolver.
            resolver = customResolver.apply(resolver);
            // With a player, that player is the target for audience placeholders. Without one,
            // there is no target audience to resolve them against.
            return player != null
                    ? miniMessage.deserialize(text, player, resolver)
                    : miniMessage.deserialize(text, resolver);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
