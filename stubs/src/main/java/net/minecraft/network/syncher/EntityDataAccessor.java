// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: a metadata slot (index and
// type), here with a readable name for the stand-in's logs.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer, String name) {
}
