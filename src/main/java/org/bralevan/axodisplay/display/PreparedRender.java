/*
 * Builds its packet on the first call to packet(), then returns that cached result, including
 * null, without calling the factory again.
 */
package org.bralevan.axodisplay.display;

import java.util.function.Supplier;

final class PreparedRender<K> {
    private final K key;
    private final Supplier<Object> factory;
    private Object packet;
    private boolean attempted;

    PreparedRender(K key, Supplier<Object> factory) {
        this.key = key;
        this.factory = factory;
    }

    K key() {
        return key;
    }

    Object packet() {
        if (!attempted) {
            packet = factory.get();
            attempted = true;
        }
        return packet;
    }
}
