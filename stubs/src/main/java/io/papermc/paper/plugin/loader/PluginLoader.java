// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginLoader: the paper-plugin.yml "loader:"
// class, run before the plug-in's classes load to add libraries to its class path.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
