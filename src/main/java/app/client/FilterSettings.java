/*
 * Immutable filter state holding the enabled entity types, a distance limit and a names flag. Each
 * toggle method copies the set into a mutable EnumSet, edits the copy and builds a new record
 * through the normalizing constructor. So every instance holds an unmodifiable set and a distance
 * of at least 1.
 */
package app.client;

import java.util.EnumSet;
import java.util.Set;

public record FilterSettings(Set<EntityType> enabledTypes, int maxDistance, boolean namesEnabled) {

    public FilterSettings(Set<EntityType> enabledTypes, int maxDistance, boolean namesEnabled) {
        // A null or empty input becomes an empty immutable set; any other input is copied, so
        // later changes to the caller's set do not reach this record.
        this.enabledTypes = enabledTypes == null || enabledTypes.isEmpty()
                ? Set.of()
                : Set.copyOf(enabledTypes);
        // Distances below 1 are raised, e.g. 0 or -5 becomes 1.
        this.maxDistance = Math.max(1, maxDistance);
        this.namesEnabled = namesEnabled;
    }

    public static FilterSettings disabled() {
        return new FilterSettings(Set.of(), 104, true);
    }

    public boolean enabled(EntityType type) {
        return enabledTypes.contains(type);
    }

    public boolean anyEnabled() {
        return !enabledTypes.isEmpty();
    }

    public FilterSettings with(EntityType type, boolean on) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
        // case starts from noneOf instead.
        EnumSet<EntityType> updated = enabledTypes.isEmpty() ? EnumSet.noneOf(EntityType.class)
                : EnumSet.copyOf(enabledTypes);
        if (on) {
            updated.add(type);
        } else {
            updated.remove(type);
        }
        return new FilterSettings(updated, maxDistance, namesEnabled);
    }

    public FilterSettings withObjects(boolean on) {
        EnumSet<EntityType> updated = enabledTypes.isEmpty() ? EnumSet.noneOf(EntityType.class)
                : EnumSet.copyOf(enabledTypes);
        if (on) {
            updated.addAll(EntityType.objectTypes());
        } else {
            updated.removeAll(EntityType.objectTypes());
        }
        return new FilterSettings(updated, maxDistance, namesEnabled);
    }
}
