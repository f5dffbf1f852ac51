// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataType (stubs/): only what SilkAH calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
