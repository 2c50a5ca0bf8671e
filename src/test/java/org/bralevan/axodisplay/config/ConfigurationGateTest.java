/*
 * Tests ConfigurationGate.publish when the activation step throws. The new value is visible during
 * activation, and the restore step runs with the previous value already back. The activation's own
 * exception is rethrown, with the restore failure attached to it as a suppressed exception.
 */
package org.bralevan.axodisplay.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A reload whose activation fails puts the previous configuration back (AxoDisplayPlugin.publish relies on it). */
class ConfigurationGateTest {

    @Test
    void aFailedActivationRestoresThePreviousValueAndRethrows() throws Exception {
        ConfigurationGate<String> gate = new ConfigurationGate<>();
        gate.initialize("anterior");
        List<String> seen = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("activación fallida");

        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> gate.publish("nueva",
            () -> { seen.add("activate:" + gate.current()); throw failure; },
            () -> { seen.add("restore:" + gate.current()); throw new IllegalArgumentException("restauración fallida"); }));

        assertSame(failure, thrown);
        // The order shows that restore ran after activation failed, and that the gate had already
        // switched back to the previous value before calling restore.
        assertEquals(List.of("activate:nueva", "restore:anterior"), seen);
        assertEquals("anterior", gate.current());
        assertEquals("restauración fallida", thrown.getSuppressed()[0].getMessage());
        // The write lock was released: a reader on another thread goes on.
        CompletableFuture.runAsync(() -> gate.read(() -> seen.add("read"))).get(5, TimeUnit.SECONDS);
        assertEquals("read", seen.getLast());
    }
}
