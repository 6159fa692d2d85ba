// Stand-in for Minecraft's Property (1.20.1): only what Dralerix and the other stand-ins use.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** A named block-state property with a fixed list of values, each known by its lower-case name. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    public Property(String name, Class<T> valueClass, List<T> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Property " + name + " has no values");
        }
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        // Enums are named by their lower-cased constant name; Minecraft's EnumProperty uses each
        // value's getSerializedName.
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** The value with the given name, if this property has one. */
    public Optional<T> getValue(String valueName) {
        for (T value : values) {
            if (getName(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", values=" + values + "}";
    }
}
