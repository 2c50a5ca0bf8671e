// Stand-in for Paper's io.papermc.paper.plugin.loader.library.LibraryStore: receives the jar
// files a ClassPathLibrary resolves.
package io.papermc.paper.plugin.loader.library;

import java.nio.file.Path;

public interface LibraryStore {
    void addLibrary(Path library);
}
