// Stand-in for the Paper server API (not Paper's code): a loaded advancement, its criteria and the
// requirement groups (each group is met by any one of its criteria).
package org.bukkit.advancement;

import java.util.List;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class Advancement {
    private final NamespacedKey key;
    private final Set<String> criteria;
    private final List<List<String>> requirements;

    public Advancement(NamespacedKey key, Set<String> criteria, List<List<String>> requirements) {
        this.key = key;
        this.criteria = Set.copyOf(criteria);
        this.requirements = List.copyOf(requirements);
    }

    public NamespacedKey getKey() { return key; }
    public Set<String> getCriteria() { return criteria; }
    public List<List<String>> getRequirements() { return requirements; }
}
