// Stand-in of the Paper server's launcher: starts the stand-in server with the plug-in jars given on the
// command line, ticks it 20 times a second on this (main) thread and runs the lines read from standard
// input between ticks. "wait n" holds the next lines for n ticks; at the end of the input the server
// runs the lines left, then stops.
//
//   java -cp <stubs and their libraries> org.bukkit.craftbukkit.Main [--dir carpeta] [--version versión]
//        [--view-distance n] [--with plug-in de prueba]... plugin.jar...
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    private static final String END_OF_INPUT = "\u0000fin";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        // The library resolver and HikariCP log through SLF4J, which has no provider here; keep its notice quiet.
        if (System.getProperty("slf4j.internal.verbosity") == null) System.setProperty("slf4j.internal.verbosity", "ERROR");
        Path directory = Path.of("target", "server");
        String version = CraftServer.DEFAULT_BUKKIT_VERSION;
        int viewDistance = 10;
        List<Path> plugins = new ArrayList<>();
        List<CraftServer.StandInPlugin> standIns = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> directory = Path.of(value(args, ++i));
                case "--version" -> version = value(args, ++i);
                case "--view-distance" -> viewDistance = Integer.parseInt(value(args, ++i));
                case "--with" -> {
                    String name = value(args, ++i);
                    CraftServer.StandInPlugin standIn = CraftServer.standIn(name);
                    if (standIn == null) {
                        System.err.println("No hay ningún plug-in de prueba llamado " + name);
                        System.exit(2);
                    }
                    standIns.add(standIn);
                }
                default -> plugins.add(Path.of(args[i]));
            }
        }
        if (plugins.isEmpty() && standIns.isEmpty()) {
            System.err.println("Uso: Main [--dir carpeta] [--version versión] [--view-distance n] [--with plug-in]... plugin.jar...");
            System.exit(2);
        }

        CraftServer server = CraftServer.start(new CraftServer.Options(directory, plugins, version, viewDistance, standIns));
        server.discardOutput();
        server.getConsoleSender().sendMessage("Listo. " + ConsoleLines.USAGE);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // Same as the end of the input.
            }
            lines.add(END_OF_INPUT);
        }, "Lector de consola");
        reader.setDaemon(true);
        reader.start();

        long holdUntil = 0L;
        long next = System.nanoTime();
        while (!server.isStopped()) {
            while (server.getCurrentTick() >= holdUntil && !server.isStopped()) {
                String line = lines.poll();
                if (line == null) break;
                if (line.equals(END_OF_INPUT)) {
                    server.stop();
                    break;
                }
                String[] words = line.strip().split("\\s+");
                if (words[0].toLowerCase(Locale.ROOT).equals("wait") && words.length == 2) {
                    try {
                        holdUntil = server.getCurrentTick() + ConsoleLines.ticks(words[1]);
                    } catch (IllegalArgumentException wrong) {
                        server.getConsoleSender().sendMessage(wrong.getMessage());
                    }
                } else {
                    server.console(line);
                }
            }
            if (server.isStopped()) break;
            server.tickOnce();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0L) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    private static String value(String[] args, int index) {
        if (index >= args.length) {
            System.err.println("Falta el valor de " + args[index - 1]);
            System.exit(2);
        }
        return args[index];
    }
}
