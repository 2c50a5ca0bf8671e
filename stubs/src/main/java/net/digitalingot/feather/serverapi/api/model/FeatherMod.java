// Stand-in for Feather's net.digitalingot.feather.serverapi.api.model.FeatherMod: a client mod by
// name, equal to any other of the same name.
package net.digitalingot.feather.serverapi.api.model;

import java.util.Objects;

public class FeatherMod {
    private final String name;

    public FeatherMod(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatherMod other && other.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
