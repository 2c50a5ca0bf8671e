// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a ByteBuf wrapper (all ByteBuf calls,
// release() included, go to the wrapped buffer) with the VarInt helpers AxoDisplay and the stand-in
// packet codecs use.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** 7 bits per byte, low bits first, high bit set while more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt demasiado largo");
            byte next = readByte();
            result |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return result;
        }
    }

    /** Length as VarInt, then each element as VarInt. */
    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray() {
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) throw new IllegalStateException("Longitud de arreglo inválida: " + length);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }
}
