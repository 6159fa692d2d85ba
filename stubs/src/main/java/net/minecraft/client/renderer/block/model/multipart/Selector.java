// Stand-in for Minecraft's Selector (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** One part of a multipart model: its variant applies to states matching "when" (property to value, "a|b" for either). */
public class Selector {
    private final Map<String, String> when;
    private final MultiVariant variant;

    public Selector(Map<String, String> when, MultiVariant variant) {
        this.when = Map.copyOf(when);
        this.variant = variant;
    }

    public MultiVariant getVariant() {
        return variant;
    }

    /** Builds the test of this selector's condition against states of the given definition. */
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        Predicate<BlockState> predicate = state -> true;
        for (Map.Entry<String, String> condition : when.entrySet()) {
            predicate = predicate.and(matches(definition, condition.getKey(), condition.getValue()));
        }
        return predicate;
    }

    private static Predicate<BlockState> matches(StateDefinition<Block, BlockState> definition, String name, String values) {
        Property<?> property = definition.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Unknown property '" + name + "'");
        }
        List<Object> accepted = new ArrayList<>();
        // Values are only split on '|'. The game also reads a leading '!' as negation.
        for (String valueName : values.split("\\|")) {
            accepted.add(property.getValue(valueName).orElseThrow(
                    () -> new IllegalArgumentException("Unknown value '" + valueName + "' of property " + name)));
        }
        return state -> accepted.contains(state.getValue(property));
    }
}
