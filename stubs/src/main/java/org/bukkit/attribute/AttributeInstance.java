package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Stand-in for the Paper API: one entity's attribute, its base value and its modifiers. */
public class AttributeInstance {

    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.base = attribute.getDefaultValue();
    }

    /** Base plus ADD_NUMBER, then ADD_SCALAR on that sum, then each MULTIPLY_SCALAR_1. */
    public double getValue() {
        double sum = base;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) sum += m.getAmount();
        double value = sum;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) value += sum * m.getAmount();
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        // The result is unclamped; Minecraft holds it within the attribute's allowed range.
        return value;
    }

    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public void addModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied: " + modifier.getKey());
    }

    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getKey());
    }
}
