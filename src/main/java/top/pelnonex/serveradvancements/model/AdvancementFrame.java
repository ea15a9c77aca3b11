/*
 * Frame style of an achievement; parse accepts any case and surrounding spaces, and throws on
 * unknown names.
 */
package top.pelnonex.serveradvancements.model;

import java.util.Locale;

public enum AdvancementFrame {
    TASK,
    GOAL,
    CHALLENGE;

    public static AdvancementFrame parse(String value) {
        return AdvancementFrame.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
