// Stand-in for the Paper server API (not Paper's code): one player's progress on one advancement.
package org.bukkit.advancement;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> awarded;

    public AdvancementProgress(Advancement advancement, Set<String> awarded) {
        this.advancement = advancement;
        this.awarded = awarded;
    }

    public boolean isDone() {
        return advancement.getRequirements().stream().allMatch(group -> group.stream().anyMatch(awarded::contains));
    }

    /** False when the criterion is unknown or already awarded. */
    public boolean awardCriteria(String criterion) {
        return advancement.getCriteria().contains(criterion) && awarded.add(criterion);
    }

    public boolean revokeCriteria(String criterion) {
        return awarded.remove(criterion);
    }

    public Set<String> getAwardedCriteria() {
        Set<String> result = new HashSet<>(advancement.getCriteria());
        result.retainAll(awarded);
        return result;
    }

    public Set<String> getRemainingCriteria() {
        Set<String> result = new HashSet<>(advancement.getCriteria());
        result.removeAll(awarded);
        return result;
    }
}
