// Stand-in for the Bukkit API's PersistentDataType: the INTEGER and STRING value types.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) { this.complexType = complexType; }

    C cast(Object value) { return complexType.isInstance(value) ? complexType.cast(value) : null; }
}
