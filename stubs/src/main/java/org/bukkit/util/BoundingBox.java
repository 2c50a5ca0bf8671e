// Stand-in for Bukkit's org.bukkit.util.BoundingBox: an axis-aligned box with a slab ray trace.
package org.bukkit.util;

public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /** The two corners may come in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /**
     * First point where the ray from start along direction (not necessarily normalised, must not be
     * zero) enters the box within maxDistance, or null. A start inside the box hits at the start.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (direction.lengthSquared() == 0) throw new IllegalArgumentException("La dirección no puede ser nula");
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        double enter = 0;
        double exit = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            if (step[axis] == 0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / step[axis];
            double t2 = (max[axis] - origin[axis]) / step[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return null;
        }
        return new RayTraceResult(new Vector(origin[0] + step[0] * enter, origin[1] + step[1] * enter, origin[2] + step[2] * enter));
    }

    @Override
    public String toString() {
        return "BoundingBox{" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "}";
    }
}
