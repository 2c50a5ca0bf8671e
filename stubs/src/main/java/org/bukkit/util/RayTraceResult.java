// Stand-in for Bukkit's org.bukkit.util.RayTraceResult: where a ray trace hit, and the block if any.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }

    public Block getHitBlock() { return hitBlock; }

    @Override
    public String toString() { return "RayTraceResult{hitPosition=" + hitPosition + ",hitBlock=" + hitBlock + "}"; }
}
