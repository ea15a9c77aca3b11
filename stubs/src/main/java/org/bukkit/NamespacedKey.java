// Stand-in for the Paper server API (not Paper's code): a namespace:path key with Minecraft's key rules.
package org.bukkit;

import java.util.regex.Pattern;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || key == null || !NAMESPACE.matcher(namespace).matches() || !PATH.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "path" and ":path" take the minecraft namespace; null or "" throws, as on Paper; anything else that breaks the rules gives null. */
    public static NamespacedKey fromString(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("A key string may not be null or empty");
        int colon = value.indexOf(':');
        String namespace = colon <= 0 ? MINECRAFT : value.substring(0, colon);
        String path = colon < 0 ? value : value.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) return null;
        return new NamespacedKey(namespace, path);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object other) { return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
