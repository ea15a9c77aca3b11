/*
 * Rewards for one achievement: experience, item stacks by material name, commands, a reclaim flag
 * and a completion message.
 */
package top.pelnonex.serveradvancements.model;

import java.util.List;

public record RewardDefinition(
        int experience,
        List<RewardItem> items,
        List<String> commands,
        boolean allowReclaim,
        String completionMessage
) {
    public record RewardItem(String material, int amount) {
    }
}
