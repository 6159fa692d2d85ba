// Stand-in for Minecraft's StateDefinition (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

/** An owner's properties and every state made of one value per property. */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final ImmutableList<S> states;

    /** ownerToState names the owner's default state; nothing here needs it. */
    public StateDefinition(Function<O, S> ownerToState, O owner, Factory<O, S> factory,
                           Map<String, Property<?>> properties) {
        this.properties = List.copyOf(new TreeMap<>(properties).values());
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(Map.of());
        for (Property<?> property : this.properties) {
            List<Map<Property<?>, Comparable<?>>> extended = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    ImmutableMap.Builder<Property<?>, Comparable<?>> values = ImmutableMap.builder();
                    extended.add(values.putAll(combination).put(property, value).build());
                }
            }
            combinations = extended;
        }
        ImmutableList.Builder<S> built = ImmutableList.builder();
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            built.add(factory.create(owner, ImmutableMap.copyOf(combination)));
        }
        // Unlike Minecraft, which links each new state to its neighbours here so that changing one
        // property value finds the matching state, this stub builds no such table.
        this.states = built.build();
    }

    /** possibleStates */
    public ImmutableList<S> m_61056_() {
        return states;
    }

    /** The property with the given name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values);
    }
}
