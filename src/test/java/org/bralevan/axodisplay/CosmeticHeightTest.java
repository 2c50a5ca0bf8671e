/*
 * Checks that a plate's translation y, read from the entity data Bob receives for Alice's plate,
 * rises by the height of Alice's headwear. writeConfig appends cosmetic-height rules to the
 * shipped config.yml before start. alicePlateYAfter clears the received lines, runs a console
 * command, ticks 20 and reads y through alicePlateY, so each reading reflects only packets sent
 * after that command. Starting from a base of 0.2, the tests trace rule matches, a refused reload,
 * configured offsets and model heights taken from resource packs.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30: the plate rises by the height of what the player wears on the head. */
class CosmeticHeightTest {

    private static final Path PLUGIN = Path.of("target", "classes");
    /**
     * Captures the text between the first and second commas after "translation=": in
     * "translation=a,0.5,c" group 1 is "0.5". The trailing comma requires a third component to
     * follow.
     */
    private static final Pattern TRANSLATION_Y = Pattern.compile("translation=[^,]+,([^,]+),");

    @Test
    void aHelmetMatchingARuleRaisesThePlateAndTakingItOffLowersIt(@TempDir Path directory) throws Exception {
        writeConfig(directory, "");
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(20);
            // With no headwear the plate sits at 0.2. The DIAMOND_HELMET rule of 0.3 then gives
            // 0.2 + 0.3 = 0.5, and removing the helmet returns the plate to 0.2.
            assertEquals(0.2, alicePlateY(server), 1e-6);

            assertEquals(0.5, alicePlateYAfter(server, "helmet Alice DIAMOND_HELMET"), 1e-6);
            assertEquals(0.2, alicePlateYAfter(server, "helmet Alice none"), 1e-6);

            // A rule whose key is misspelled would match every item: the reload refuses it and the old rules stay.
            Path config = directory.resolve("plugins/AxoDisplay/config.yml");
            // The appended lines use the four-space item indent of the rules list that ends
            // writeConfig's block, so "materal" becomes a third key of a new rule.
            Files.writeString(config, Files.readString(config) + "    - materal: GOLDEN_HELMET\n      height: 0.6\n      priority: 1\n");
            server.console("ad reload");
            server.tick(20);
            // The refusal is printed on the console with the file and the section in brackets.
            assertTrue(server.output().contains("[console] AxoDisplay: config.yml [cosmetic-height]: "
                + "cosmetic-height rule requires a match criterion"), String.join("\n", server.output()));
            // Getting 0.5 again shows the DIAMOND_HELMET rule loaded before the refused reload is
            // still in force.
            assertEquals(0.5, alicePlateYAfter(server, "helmet Alice DIAMOND_HELMET"), 1e-6);
        } finally {
            server.stop();
        }
    }

    /**
     * Custom items are known by their provider's id: an offset keyed by it, else their model's
     * height from a provider's default pack or a configured pack; a cosmetic helmet counts too.
     */
    @Test
    void providerItemsAndCosmeticHelmetsRaiseThePlateByOffsetOrPackModel(@TempDir Path directory) throws Exception {
        // The two-space indent places resource-packs and offsets beside rules under
        // cosmetic-height.
        writeConfig(directory, """
              resource-packs:
                - packs/mine
              offsets:
                "nexo:tophat": 0.6
            """);
        Path nexoPack = Files.createDirectories(directory.resolve("plugins/Nexo/pack")).resolve("pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(nexoPack))) {
            zip.putNextEntry(new ZipEntry("assets/nexo/models/crown.json"));
            // The crown model reaches y 24, which is 8 pixels above a 16-pixel block, and 8 / 16 =
            // 0.5 lifts the plate to 0.7.
            zip.write("{\"elements\":[{\"from\":[4,0,4],\"to\":[12,24,12]}]}".getBytes(StandardCharsets.UTF_8));
        }
        Path hat = Files.createDirectories(directory.resolve("packs/mine/assets/ns/models")).resolve("hat.json");
        // The hat model reaches y 32: (32 − 16) / 16 = 1.0, for 1.2 in all.
        Files.writeString(hat, "{\"elements\":[{\"from\":[0,0,0],\"to\":[16,32,16]}]}");
        // A legacy override naming its model without a namespace: "item/wing" is "minecraft:item/wing".
        Path items = Files.createDirectories(directory.resolve("packs/mine/assets/minecraft/models/item"));
        // custom_model_data 1002 on DIAMOND points to item/wing, which resolves to wing.json in
        // the minecraft namespace. Its top at 28 gives (28 − 16) / 16 = 0.75, for 0.95.
        Files.writeString(items.resolve("diamond.json"), "{\"overrides\":[{\"predicate\":{\"custom_model_data\":1002},\"model\":\"item/wing\"}]}");
        Files.writeString(items.resolve("wing.json"), "{\"elements\":[{\"from\":[0,0,0],\"to\":[16,28,16]}]}");
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN)
            .withStandIn(CraftServer.standIn("Nexo"))
            .withStandIn(CraftServer.standIn("ItemsAdder"))
            .withStandIn(CraftServer.standIn("HMCCosmetics")));
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(20);

            // tophat has no model, only an offset keyed by nexo:tophat: 0.2 + 0.6 = 0.8.
            assertEquals(0.8, alicePlateYAfter(server, "nexo Alice tophat"), 1e-6);
            assertEquals(0.7, alicePlateYAfter(server, "nexo Alice crown"), 1e-6);
            assertEquals(0.95, alicePlateYAfter(server, "nexo Alice wing DIAMOND"), 1e-6);
            assertEquals(1.2, alicePlateYAfter(server, "itemsadder Alice ns:hat"), 1e-6);
            // The helmet slot is cleared first, so the 0.5 comes from the cosmetic helmet alone
            // through the DIAMOND_HELMET rule of 0.3.
            server.console("helmet Alice none");
            assertEquals(0.5, alicePlateYAfter(server, "hmccosmetics Alice DIAMOND_HELMET"), 1e-6);
        } finally {
            server.stop();
        }
    }

    /** config.yml as shipped, with a DIAMOND_HELMET rule of 0.3 and the given cosmetic-height lines. */
    private static void writeConfig(Path directory, String more) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        // Reading config.yml from target/classes keeps the shipped settings. The appended block
        // opens with a blank line and starts at column 0, so cosmetic-height is a top-level key.
        Files.writeString(data.resolve("config.yml"), Files.readString(PLUGIN.resolve("config.yml")) + """

            cosmetic-height:
              rules:
                - material: DIAMOND_HELMET
                  height: 0.3
            """ + more);
    }

    private static double alicePlateYAfter(CraftServer server, String line) {
        // Clearing first means the last line alicePlateY reads was sent after this command, not
        // before it.
        server.clearReceived();
        server.console(line);
        server.tick(20);
        return alicePlateY(server);
    }

    /** The translation's y in the last entity data Bob received for Alice's plate. */
    private static double alicePlateY(CraftServer server) {
        List<String> data = server.received("Bob").stream()
            .filter(line -> line.contains("SetEntityData") && line.contains("Alice\"")).toList();
        // getLast throws on an empty list, so the test fails when no such data was sent. group(1)
        // also needs a successful find, and without one it throws IllegalStateException.
        Matcher matcher = TRANSLATION_Y.matcher(data.getLast());
        matcher.find();
        return Double.parseDouble(matcher.group(1));
    }
}
