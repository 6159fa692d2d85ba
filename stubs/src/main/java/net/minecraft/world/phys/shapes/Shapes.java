// Stand-in for Minecraft's Shapes (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Builds and joins voxel shapes. */
public final class Shapes {
    private Shapes() {
    }

    /** A shape of one box; a box with no volume gives the empty shape. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        // Only an exactly zero extent gives the empty shape here; Minecraft also treats an extent
        // below 1.0E-7 as empty.
        if (minX == maxX || minY == maxY || minZ == maxZ) {
            return new VoxelShape(List.of());
        }
        return new VoxelShape(List.of(new double[] {minX, minY, minZ, maxX, maxY, maxZ}));
    }

    /**
     * Joins two shapes cell by cell on the grid of both shapes' box edges, keeping each cell the
     * operation accepts; the cells are not merged afterwards.
     */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp operation) {
        if (operation.apply(false, false)) {
            throw new IllegalArgumentException("An operation keeping empty space would give an infinite shape");
        }
        double[][] edges = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> values = new TreeSet<>();
            for (VoxelShape shape : List.of(first, second)) {
                for (double[] box : shape.boxes()) {
                    values.add(box[axis]);
                    values.add(box[axis + 3]);
                }
            }
            edges[axis] = values.stream().mapToDouble(Double::doubleValue).toArray();
        }
        List<double[]> cells = new ArrayList<>();
        for (int x = 0; x + 1 < edges[0].length; x++) {
            for (int y = 0; y + 1 < edges[1].length; y++) {
                for (int z = 0; z + 1 < edges[2].length; z++) {
                    double centerX = (edges[0][x] + edges[0][x + 1]) / 2;
                    double centerY = (edges[1][y] + edges[1][y + 1]) / 2;
                    double centerZ = (edges[2][z] + edges[2][z + 1]) / 2;
                    if (operation.apply(first.contains(centerX, centerY, centerZ),
                            second.contains(centerX, centerY, centerZ))) {
                        cells.add(new double[] {edges[0][x], edges[1][y], edges[2][z],
                                edges[0][x + 1], edges[1][y + 1], edges[2][z + 1]});
                    }
                }
            }
        }
        return new VoxelShape(cells);
    }
}
