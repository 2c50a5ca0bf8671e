// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginClasspathBuilder: collects the
// libraries a plug-in loader asks for.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary library);
}
