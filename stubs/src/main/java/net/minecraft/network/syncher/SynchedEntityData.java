// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's metadata slots.
// packAll() (stand-in only; AxoDisplay looks it up by name) returns a fresh snapshot of every slot.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    private record Item<T>(EntityDataAccessor<T> accessor, T value) {
        DataValue<T> pack() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value), accessor.name());
        }
    }

    private final Map<Integer, Item<?>> items = new TreeMap<>();

    public synchronized <T> void define(EntityDataAccessor<T> accessor, T defaultValue) {
        if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Índice de metadata duplicado: " + accessor.id());
        items.put(accessor.id(), new Item<>(accessor, accessor.serializer().copy(defaultValue)));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(EntityDataAccessor<T> accessor) {
        Item<?> item = items.get(accessor.id());
        if (item == null || item.accessor() != accessor) throw new IllegalArgumentException("Metadata no definida: " + accessor.name());
        return accessor.serializer().copy((T) item.value());
    }

    public synchronized <T> void set(EntityDataAccessor<T> accessor, T value) {
        Item<?> item = items.get(accessor.id());
        if (item == null || item.accessor() != accessor) throw new IllegalArgumentException("Metadata no definida: " + accessor.name());
        items.put(accessor.id(), new Item<>(accessor, accessor.serializer().copy(value)));
    }

    /** Every slot in index order, values copied now. */
    public synchronized List<DataValue<?>> packAll() {
        List<DataValue<?>> packed = new ArrayList<>(items.size());
        for (Item<?> item : items.values()) packed.add(item.pack());
        return packed;
    }

    /** One packed slot; name is the stand-in's readable slot name. Prints as name=value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value, String name) {
        @Override
        public String toString() { return name + "=" + serializer.format(value); }
    }
}
