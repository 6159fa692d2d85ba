// Stand-in for Minecraft's BooleanOp (1.20.1): only what Dralerix and the shape stand-ins use.
package net.minecraft.world.phys.shapes;

/** Decides whether a point belongs to a joined shape from whether it is in the first and the second shape. */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp OR = (first, second) -> first || second;
    BooleanOp AND = (first, second) -> first && second;
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
