/*
 * Loads the language YAML named by the plugin config and turns message keys into legacy-formatted
 * strings, with the prefix and any caller placeholders filled in. The one-argument constructor
 * reads everything from disk through reload. The three-argument constructor takes configurations
 * that are already loaded and copies no files. Both fields are volatile, so a getMessage call on
 * another thread sees the references from the last assignment.
 */
package org.bralevan.axodisplay.lang;

import java.io.File;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.ConfigurationCandidate;
import org.bralevan.axodisplay.util.TextUtil;
import org.bukkit.configuration.file.FileConfiguration;

public class LanguageManager {
    private final AxoDisplayPlugin plugin;
    private volatile FileConfiguration langConfig;
    private volatile String prefix;

    public LanguageManager(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * The prefix default here is an empty string, unlike the gradient default in reload.
     */
    public LanguageManager(AxoDisplayPlugin plugin, FileConfiguration config, FileConfiguration language) {
        this.plugin = plugin;
        this.prefix = config.getString("prefix", "");
        this.langConfig = language;
    }

    /**
     * Bundled files are copied only when absent, so files a server owner has edited are kept
     * across reloads.
     */
    public void reload() {
        // Ensure default lang files are saved
        saveDefaultLangFile("es_ES.yml");
        saveDefaultLangFile("en_US.yml");
        
        FileConfiguration config = plugin.getConfig();
        prefix = config.getString("prefix", "<shadow:#000000:1><gradient:#C864FE:#00D2FF><b>AxoDisplay</b> \u00bb</gradient></shadow> ");
        
        String langName = config.getString("lang", "es_ES");
        File langFile = new File(plugin.getDataFolder(), "lang/" + langName + ".yml");
        // An unknown language falls back to Spanish: lang: fr_FR with no lang/fr_FR.yml loads
        // lang/es_ES.yml instead.
        if (!langFile.exists()) {
            // Fallback to default
            langFile = new File(plugin.getDataFolder(), "lang/es_ES.yml");
        }

        langConfig = ConfigurationCandidate.read(langFile.toPath());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMessage(String key) {
        // A missing key yields red text naming the key rather than null, so parse never receives
        // null.
        String raw = langConfig.getString(key, "<red>Missing message key: " + key + "</red>");
        // The prefix is inserted before parsing, so its markup is parsed together with the
        // message.
        raw = raw.replace("{prefix}", prefix);
        return TextUtil.toLegacy(TextUtil.parse(raw));
    }

    public String getMessage(String key, String... replacements) {
        String raw = langConfig.getString(key, "<red>Missing message key: " + key + "</red>");
        raw = raw.replace("{prefix}", prefix);
        // Arguments are read as placeholder/value pairs, and an odd trailing element is ignored:
        // ("player","Steve","x") has length 3, so the loop runs only for i=0 and replaces {player}
        // with Steve.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String placeholder = replacements[i];
            String value = replacements[i + 1];
            raw = raw.replace("{" + placeholder + "}", value);
        }
        return TextUtil.toLegacy(TextUtil.parse(raw));
    }

    private void saveDefaultLangFile(String fileName) {
        File file = new File(plugin.getDataFolder(), "lang/" + fileName);
        // The existence check skips the copy when the file is present.
        if (!file.exists()) {
            plugin.saveResource("lang/" + fileName, false);
        }
    }
}
