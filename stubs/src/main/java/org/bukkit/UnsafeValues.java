// Stand-in for the Paper server API (not Paper's code): the server's advancement registry, loading
// advancement JSON as the game does (criteria with triggers, requirements, an already loaded parent).
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.advancement.Advancement;

public class UnsafeValues {
    private final Map<NamespacedKey, Advancement> advancements = new LinkedHashMap<>();

    public synchronized Advancement loadAdvancement(NamespacedKey key, String json) {
        if (advancements.containsKey(key)) throw new IllegalArgumentException("Advancement " + key + " already exists");
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        NamespacedKey parent = root.has("parent") ? NamespacedKey.fromString(root.get("parent").getAsString()) : null;
        if (root.has("parent") && !advancements.containsKey(parent)) throw new IllegalArgumentException("Unknown parent " + root.get("parent").getAsString());
        JsonObject criteria = root.getAsJsonObject("criteria");
        if (criteria == null || criteria.isEmpty()) throw new IllegalArgumentException("Advancement " + key + " has no criteria");
        criteria.entrySet().forEach(entry -> {
            // Only the presence of a trigger is checked here; the game also rejects a trigger id
            // it does not know, which this stub accepts.
            if (!entry.getValue().getAsJsonObject().has("trigger")) throw new IllegalArgumentException("Criterion " + entry.getKey() + " has no trigger");
        });
        List<List<String>> requirements = new ArrayList<>();
        if (root.has("requirements")) {
            for (JsonElement group : root.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : group.getAsJsonArray()) {
                    if (!criteria.has(name.getAsString())) throw new IllegalArgumentException("Unknown criterion " + name.getAsString());
                    names.add(name.getAsString());
                }
                requirements.add(names);
            }
        } else {
            criteria.keySet().forEach(name -> requirements.add(List.of(name)));
        }
        Advancement advancement = new Advancement(key, criteria.keySet(), requirements);
        advancements.put(key, advancement);
        return advancement;
    }

    public synchronized boolean removeAdvancement(NamespacedKey key) {
        return advancements.remove(key) != null;
    }

    public synchronized Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }
}
