// Stand-in for Minecraft's VoxelShape (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.phys.shapes;

import java.util.List;

/** A shape made of axis-aligned boxes, each {minX, minY, minZ, maxX, maxY, maxZ}. */
public final class VoxelShape {
    private final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    List<double[]> boxes() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The bounding box {minX, minY, minZ, maxX, maxY, maxZ}; an empty shape has none. */
    public double[] bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape");
        }
        double[] bounds = boxes.get(0).clone();
        for (double[] box : boxes) {
            for (int axis = 0; axis < 3; axis++) {
                bounds[axis] = Math.min(bounds[axis], box[axis]);
                bounds[axis + 3] = Math.max(bounds[axis + 3], box[axis + 3]);
            }
        }
        return bounds;
    }

    /** True when the point lies inside one of the boxes (min inclusive, max exclusive). */
    public boolean contains(double x, double y, double z) {
        for (double[] box : boxes) {
            if (x >= box[0] && x < box[3] && y >= box[1] && y < box[4] && z >= box[2] && z < box[5]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("VoxelShape[");
        for (double[] box : boxes) {
            text.append(java.util.Arrays.toString(box));
        }
        return text.append(']').toString();
    }
}
