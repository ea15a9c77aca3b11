/*
 * Immutable configuration for one achievement: display data, position and parent link, the
 * conditions to meet, visibility and notification flags, and its rewards.
 */
package top.pelnonex.serveradvancements.model;

import java.util.List;

public record AchievementDefinition(
        String id,
        String name,
        String description,
        String icon,
        AdvancementFrame frame,
        String parent,
        double x,
        double y,
        List<ConditionDefinition> conditions,
        boolean hidden,
        boolean showToast,
        boolean announceChat,
        boolean enabled,
        RewardDefinition rewards
) {
}
