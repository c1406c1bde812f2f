// Stand-in for the Bukkit server API (org.bukkit.persistence): the value types a PersistentDataContainer stores, for building and running the plug-in without a Minecraft server.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Simple<>(String.class);

    Class<C> getComplexType();

    record Simple<T>(Class<T> type) implements PersistentDataType<T, T> {
        public Class<T> getComplexType() { return type; }
    }
}
