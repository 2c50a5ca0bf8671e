// Stand-in of the Paper server's console: runs one line typed on the stand-in server's standard input.
// Its own lines drive the simulated clients (join, quit, as, op, perm, move, tp, sneak, gamemode,
// kill, respawn, effect, health, helmet, channel, complete, wait, stop); any other line is a server command run as the console.
package org.bukkit.craftbukkit;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;

final class ConsoleLines {
    static final String USAGE = "Comandos del servidor de prueba: join <nombre> [bedrock], quit <nombre>, as <nombre> <comando>,"
        + " op <nombre>, perm <nombre> <permiso> <true|false>, move <nombre> <x> <y> <z>,"
        + " tp <nombre> <x> <y> <z> [mundo], sneak <nombre> <on|off>, gamemode <nombre> <modo>, kill <nombre>,"
        + " respawn <nombre>, effect <nombre> invisibility <on|off>, health <nombre> <n>, helmet <nombre> <material|none>, channel <nombre> <canal>...,"
        + " complete <nombre|console> <comando a medias>, wait <ticks>, stop;"
        + " cualquier otra línea es un comando del servidor (ad reload, axodisplay modules).";

    private final CraftServer server;

    ConsoleLines(CraftServer server) {
        this.server = server;
    }

    void run(String input) {
        String line = input.strip();
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        try {
            if (words[0].equalsIgnoreCase("complete") && words.length >= 3) {
                // The rest of the raw line, trailing space kept: "ad " completes a new argument.
                String partial = input.stripLeading().split("\\s+", 3)[2];
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                server.getConsoleSender().sendMessage("Sugerencias: "
                    + server.getPluginManager().getCommandMap().complete(sender, partial));
                return;
            }
            if (!runOwn(words, line)) dispatch(server.getConsoleSender(), line);
        } catch (IllegalArgumentException wrong) {
            server.getConsoleSender().sendMessage(wrong.getMessage());
        } catch (RuntimeException error) {
            server.getLogger().log(Level.SEVERE, "Error al ejecutar la línea de consola: " + line, error);
        }
    }

    /** False when the line is not one of the host's own. */
    private boolean runOwn(String[] words, String line) {
        SimulatedPlayers players = server.players();
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                expect(words, 2, 3, "join <nombre> [bedrock]");
                if (words.length == 3 && !words[2].equalsIgnoreCase("bedrock")) throw usage("join <nombre> [bedrock]");
                players.join(words[1], words.length == 3);
            }
            case "quit" -> {
                expect(words, 2, 2, "quit <nombre>");
                players.quit(player(words[1]));
            }
            case "as" -> {
                if (words.length < 3) throw usage("as <nombre> <comando>");
                dispatch(player(words[1]), line.split("\\s+", 3)[2]);
            }
            case "op" -> {
                expect(words, 2, 2, "op <nombre>");
                player(words[1]).setOp(true);
                server.getConsoleSender().sendMessage(words[1] + " ahora es operador");
            }
            case "perm" -> {
                expect(words, 4, 4, "perm <nombre> <permiso> <true|false>");
                player(words[1]).setPermission(words[2], bool(words[3], "true", "false", "perm <nombre> <permiso> <true|false>"));
            }
            case "move" -> {
                expect(words, 5, 5, "move <nombre> <x> <y> <z>");
                players.move(player(words[1]), number(words[2]), number(words[3]), number(words[4]));
            }
            case "tp" -> {
                expect(words, 5, 6, "tp <nombre> <x> <y> <z> [mundo]");
                CraftPlayer player = player(words[1]);
                CraftWorld world = words.length == 6 ? server.getOrCreateWorld(words[5]) : (CraftWorld) player.getWorld();
                players.teleport(player, number(words[2]), number(words[3]), number(words[4]), world);
            }
            case "sneak" -> {
                expect(words, 3, 3, "sneak <nombre> <on|off>");
                players.sneak(player(words[1]), bool(words[2], "on", "off", "sneak <nombre> <on|off>"));
            }
            case "gamemode" -> {
                expect(words, 3, 3, "gamemode <nombre> <survival|creative|adventure|spectator>");
                GameMode mode;
                try {
                    mode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    throw usage("gamemode <nombre> <survival|creative|adventure|spectator>");
                }
                players.gameMode(player(words[1]), mode);
            }
            case "kill" -> {
                expect(words, 2, 2, "kill <nombre>");
                players.kill(player(words[1]));
            }
            case "respawn" -> {
                expect(words, 2, 2, "respawn <nombre>");
                players.respawn(player(words[1]));
            }
            case "effect" -> {
                expect(words, 4, 4, "effect <nombre> invisibility <on|off>");
                if (!words[2].equalsIgnoreCase("invisibility")) throw usage("effect <nombre> invisibility <on|off>");
                players.invisibility(player(words[1]), bool(words[3], "on", "off", "effect <nombre> invisibility <on|off>"));
            }
            case "helmet" -> {
                expect(words, 3, 3, "helmet <nombre> <material|none>");
                CraftPlayer player = player(words[1]);
                Material material = null;
                if (!words[2].equalsIgnoreCase("none")) {
                    material = Material.matchMaterial(words[2]);
                    if (material == null || !material.isItem() || material.isAir()) throw usage("helmet <nombre> <material|none>");
                }
                player.getInventory().setHelmet(material == null ? null : new ItemStack(material));
                server.getConsoleSender().sendMessage("Casco de " + player.getName() + ": " + (material == null ? "ninguno" : material));
            }
            case "health" -> {
                expect(words, 3, 3, "health <nombre> <n>");
                players.health(player(words[1]), number(words[2]));
            }
            case "channel" -> {
                expect(words, 3, Integer.MAX_VALUE, "channel <nombre> <canal>...");
                players.registerChannels(player(words[1]), List.of(words).subList(2, words.length));
            }
            case "wait" -> {
                expect(words, 2, 2, "wait <ticks>");
                server.tick(ticks(words[1]));
            }
            case "stop" -> server.stop();
            case "help", "?" -> server.getConsoleSender().sendMessage(USAGE);
            default -> {
                var extra = CraftServer.CONSOLE_LINES.get(words[0].toLowerCase(Locale.ROOT));
                if (extra == null) return false;
                extra.accept(server, words);
            }
        }
        return true;
    }

    /** Runs a server command; an unknown one gets the Spanish unknown-command line. */
    private void dispatch(CommandSender sender, String command) {
        if (!server.getPluginManager().getCommandMap().dispatch(sender, command)) {
            sender.sendMessage("§cComando desconocido: " + command
                + (sender instanceof CraftPlayer ? "" : " (help: los comandos del servidor de prueba)"));
        }
    }

    private CraftPlayer player(String name) {
        return server.players().named(name);
    }

    static int ticks(String text) {
        try {
            int ticks = Integer.parseInt(text);
            if (ticks >= 0) return ticks;
        } catch (NumberFormatException ignored) {
            // Reported below.
        }
        throw new IllegalArgumentException("Número de ticks inválido: " + text);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException wrong) {
            throw new IllegalArgumentException("Número inválido: " + text);
        }
    }

    private static boolean bool(String text, String yes, String no, String usage) {
        if (text.equalsIgnoreCase(yes)) return true;
        if (text.equalsIgnoreCase(no)) return false;
        throw usage(usage);
    }

    private static void expect(String[] words, int min, int max, String usage) {
        if (words.length < min || words.length > max) throw usage(usage);
    }

    private static IllegalArgumentException usage(String usage) {
        return new IllegalArgumentException("Uso: " + usage);
    }
}
