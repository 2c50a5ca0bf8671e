package org.bralevan.axodisplay.platform.paper;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.command.AxoDisplayCommand;

/**
 * Registers /axodisplay (alias /ad) through Paper's command API. AxoDisplayPlugin looks this class
 * up by name, so servers without that API fall back to plugin.yml.
 */
public final class PaperCommandRegistrar {

    private PaperCommandRegistrar() {
    }

    public static void register(AxoDisplayPlugin plugin) {
        AxoDisplayCommand command = new AxoDisplayCommand(plugin);
        plugin.registerCommand("axodisplay", "Comando principal de AxoDisplay", List.of("ad"), new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                command.execute(source.getSender(), args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                return command.complete(source.getSender(), args);
            }
        });
    }
}
