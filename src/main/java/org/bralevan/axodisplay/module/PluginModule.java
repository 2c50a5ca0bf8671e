/*
 * Lists the switchable modules, each with a config key, a display name, a default flag and its
 * direct dependencies. ModuleManager enables modules in declaration order and disables them in
 * reverse, so each constant is declared after everything it depends on. Every module other than
 * DISPLAY depends on DISPLAY, and ECOSMETICS also depends on PLACEHOLDER_API.
 */
package org.bralevan.axodisplay.module;

import java.util.List;

/**
 * Módulos con encendido independiente.
 *
 * <p>La configuración es la fuente de verdad y se aplica después de resolver las dependencias.</p>
 */
public enum PluginModule {

    /**
     * DISPLAY has no dependencies. If it is switched off in config, no other module is wanted.
     */
    DISPLAY("display", "Display", true),
    ANIMATIONS("animations", "Animaciones", true, DISPLAY),
    TAGS("tags", "Tags", true, DISPLAY),
    PLACEHOLDER_API("integrations.placeholder-api", "PlaceholderAPI", true, DISPLAY),
    MINI_PLACEHOLDERS("integrations.mini-placeholders", "MiniPlaceholders", true, DISPLAY),
    BEDROCK("integrations.bedrock", "Bedrock", true, DISPLAY),
    VANISH("integrations.vanish", "Vanish", true, DISPLAY),
    TAB("integrations.tab", "TAB", true, DISPLAY),
    LUNAR_CLIENT("integrations.lunar-client", "Lunar Client", true, DISPLAY),
    SIMPLE_VOICE_CHAT("integrations.simple-voice-chat", "Simple Voice Chat", true, DISPLAY),
    /**
     * Must stay declared after PLACEHOLDER_API so that module is enabled first in the same pass.
     */
    ECOSMETICS("integrations.ecosmetics", "ECosmetics", true, DISPLAY, PLACEHOLDER_API),
    NETTY_INTERCEPTOR("netty-interceptor", "Interceptor Netty", true, DISPLAY),
    NAMETAG_SUPPRESSION("nametag-suppression", "Supresión de nametag", true, DISPLAY);

    private final String configKey;
    private final String displayName;
    private final boolean enabledByDefault;
    private final List<PluginModule> dependencies;

    PluginModule(String configKey, String displayName, boolean enabledByDefault, PluginModule... dependencies) {
        this.configKey = configKey;
        this.displayName = displayName;
        this.enabledByDefault = enabledByDefault;
        // List.of turns the varargs into an immutable list; an empty argument list gives an empty
        // list.
        this.dependencies = List.of(dependencies);
    }

    /**
     * Prefixes the key, so TAGS maps to "modules.tags" and PLACEHOLDER_API to
     * "modules.integrations.placeholder-api".
     */
    public String configPath() {
        return "modules." + configKey;
    }

    public String displayName() {
        return displayName;
    }

    public boolean enabledByDefault() {
        return enabledByDefault;
    }

    public List<PluginModule> dependencies() {
        return dependencies;
    }
}
