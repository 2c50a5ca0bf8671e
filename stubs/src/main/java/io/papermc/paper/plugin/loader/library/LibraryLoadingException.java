// Stand-in for Paper's io.papermc.paper.plugin.loader.library.LibraryLoadingException.
package io.papermc.paper.plugin.loader.library;

/**
 * Unchecked, carrying message and cause.
 */
public class LibraryLoadingException extends RuntimeException {
    public LibraryLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
