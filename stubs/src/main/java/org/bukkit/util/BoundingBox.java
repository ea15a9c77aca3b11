// Stand-in for the Paper server API (not Paper's code): an axis-aligned box, min inclusive, max exclusive.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** Grows the box by the given amounts on both sides of each axis. */
    public BoundingBox expand(double x, double y, double z) {
        minX -= x; minY -= y; minZ -= z; maxX += x; maxY += y; maxZ += z;
        return this;
    }

    public boolean contains(Vector point) {
        return point.getX() >= minX && point.getX() < maxX && point.getY() >= minY && point.getY() < maxY
                && point.getZ() >= minZ && point.getZ() < maxZ;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxZ() { return maxZ; }

    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }
}
