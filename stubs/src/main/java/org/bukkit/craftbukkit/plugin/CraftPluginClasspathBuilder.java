// Stand-in for Paper's classpath builder: the PluginClasspathBuilder the stand-in server hands to
// a plug-in's loader, then asks for the jar files of the libraries the loader added.
package org.bukkit.craftbukkit.plugin;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class CraftPluginClasspathBuilder implements PluginClasspathBuilder {
    private final List<ClassPathLibrary> libraries = new ArrayList<>();

    @Override
    public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
        libraries.add(library);
        return this;
    }

    /** Registers every added library and returns the jars they resolved, in order. */
    public List<Path> resolveLibraries() {
        List<Path> jars = new ArrayList<>();
        for (ClassPathLibrary library : libraries) library.register(jars::add);
        return jars;
    }
}
