// Stand-in for Paper's io.papermc.paper.plugin.loader.library.ClassPathLibrary: something that
// puts jar files on a plug-in's class path.
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary {
    /** Adds this library's jars to the store; throws LibraryLoadingException when they cannot be had. */
    void register(LibraryStore store) throws LibraryLoadingException;
}
