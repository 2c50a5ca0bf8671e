/*
 * Two end-to-end checks of "ad reload" on a running server. The first rewrites grupos.yml between
 * reloads. A valid edit replaces the plate text, unparseable YAML is reported as a failed
 * migration, and a non-numeric priority is reported with the file name and key path. A player
 * joining after those refusals still gets the last good text. The second switches lang in
 * config.yml and checks that both the reload reply and a later command reply come back in English.
 * Helpers run one reload and pull plate texts out of the logged packet lines.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 11 and 17: "ad reload" puts edited files on the plates; a file that does not parse or does
 * not validate is refused, named in the error, and the running configuration stays; lang: en_US
 * answers in English after a reload.
 */
class ReloadTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void anEditedFileReachesThePlatesAndABrokenOneChangesNothing(@TempDir Path directory) throws Exception {
        Path groups = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay")).resolve("grupos.yml");
        Files.writeString(groups, groups("Antes"));
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            // The plate line is "<word> %player_name%", so with the word Antes, Bob sees "Antes
            // Alice" on Alice's plate.
            assertTrue(plateTexts(server, "Bob").contains("Antes Alice"), String.join("\n", server.received("Bob")));

            Files.writeString(groups, groups("Después"));
            // reload clears received lines first, so the next plate check sees only texts sent by
            // this reload.
            List<String> replies = reload(server);
            assertTrue(replies.contains("[console] AxoDisplay » Configuración recargada."), String.join("\n", replies));
            assertTrue(plateTexts(server, "Bob").contains("Después Alice"), String.join("\n", server.received("Bob")));
            // The rebuilt plates replace the old ones on the client: both old plates are removed.
            assertEquals(2, server.received("Bob").stream().filter(line -> line.startsWith("[Bob <- packet] RemoveEntities")).count(),
                String.join("\n", server.received("Bob")));

            // An unclosed flow list makes the YAML unparseable; the reply counts it as one failed
            // file and names grupos.yml.
            Files.writeString(groups, "groups:\n  default:\n    lines: [\n");
            replies = reload(server);
            assertTrue(replies.stream().anyMatch(line -> line.startsWith("[console] AxoDisplay: migraciones: 1 archivo(s) fallaron")),
                String.join("\n", replies));
            assertTrue(replies.stream().anyMatch(line -> line.contains("No se pudo migrar grupos.yml")), String.join("\n", replies));

            // The YAML is valid this time, but priority "alta" is not a number, so the error names
            // the path groups.default.priority.
            Files.writeString(groups, groups("Mal").replace("priority: 0", "priority: alta"));
            replies = reload(server);
            assertTrue(replies.stream().anyMatch(line -> line.startsWith("[console] AxoDisplay: grupos.yml [groups.default.priority]")),
                String.join("\n", replies));

            // The last good configuration still builds the plates: a newcomer gets the "Después" text.
            server.clearReceived();
            server.join("Carol");
            server.tick(10);
            List<String> texts = plateTexts(server, "Bob");
            assertTrue(texts.contains("Después Carol"), String.join("\n", server.received("Bob")));
            // No text from the refused "Mal" file may appear on any plate.
            assertFalse(texts.stream().anyMatch(text -> text.startsWith("Mal")));
        } finally {
            server.stop();
        }
    }

    @Test
    void englishRepliesAfterReloadingWithLangEnUs(@TempDir Path directory) throws Exception {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Bob");
            Path config = directory.resolve("plugins").resolve("AxoDisplay").resolve("config.yml");
            // Only the lang line changes; the reply to the reload itself already comes in English.
            Files.writeString(config, Files.readString(config).replace("lang: es_ES", "lang: en_US"));
            assertTrue(reload(server).contains("[console] AxoDisplay » Configuration reloaded."));
            // The toggle turns Bob's display off, and its English reply shows the language held
            // for player messages too.
            server.console("as Bob ad toggle");
            server.tick(5);
            assertTrue(server.received("Bob").contains("[Bob <- chat] AxoDisplay » Your display is off."),
                String.join("\n", server.received("Bob")));
        } finally {
            server.stop();
        }
    }

    /**
     * The doubled percent signs come out of formatted as single ones, so groups("Antes") yields
     * the line "Antes %player_name%".
     */
    private static String groups(String word) {
        return """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%s %%player_name%%"
            """.formatted(word);
    }

    /** Runs "ad reload" from the console and returns what was printed meanwhile. */
    private static List<String> reload(CraftServer server) {
        // The output size is taken before the command, so the returned sublist holds only lines
        // printed during the reload and the 20 ticks after it.
        int before = server.output().size();
        server.clearReceived();
        server.console("ad reload");
        server.tick(20);
        List<String> output = server.output();
        return output.subList(before, output.size());
    }

    private static List<String> plateTexts(CraftServer server, String viewer) {
        // Takes the text between ` text="` and the next quote; 7 is the length of ` text="`, so a
        // text holding a quote would be cut at that quote.
        return server.received(viewer).stream()
            .filter(line -> line.contains("SetEntityData") && line.contains(" text=\""))
            .map(line -> line.substring(line.indexOf(" text=\"") + 7, line.indexOf('"', line.indexOf(" text=\"") + 7)))
            .toList();
    }
}
