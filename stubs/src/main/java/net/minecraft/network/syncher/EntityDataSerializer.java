// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: here only how a value of
// one metadata type is copied (so packed values are snapshots) and printed in the stand-in's logs.
package net.minecraft.network.syncher;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class EntityDataSerializer<T> {
    private final String name;
    private final UnaryOperator<T> copier;
    private final Function<T, String> formatter;

    public EntityDataSerializer(String name, UnaryOperator<T> copier, Function<T, String> formatter) {
        this.name = name;
        this.copier = copier;
        this.formatter = formatter;
    }

    public T copy(T value) { return value == null ? null : copier.apply(value); }

    public String format(T value) { return value == null ? "null" : formatter.apply(value); }

    @Override
    public String toString() { return name; }
}
