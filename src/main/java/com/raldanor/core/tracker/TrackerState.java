/*
 * Builds an immutable tracker snapshot from a BotAction's target and string attributes. The
 * compact constructor normalises every instance, including those from empty() and fromAction(),
 * and each snapshot is stamped with the creation time in epoch milliseconds. toRows() flattens the
 * entries into a two-column string array of labels and values.
 */
package com.raldanor.core.tracker;

import com.raldanor.core.BotAction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tracker snapshot: an enabled flag, a title and labelled entries.
 */
public record TrackerState(boolean enabled,
                           String title,
                           List<Entry> entries,
                           long timestamp) {
    /**
     * A null title becomes empty and other titles are trimmed. The entries are copied into an
     * unmodifiable list, so later changes to the caller's list do not reach the snapshot, and a
     * null list becomes empty.
     */
    public TrackerState {
        title = title == null ? "" : title.trim();
        entries = List.copyOf(entries == null ? List.of() : entries);
    }

    public static TrackerState empty() {
        return new TrackerState(false, "", List.of(), Instant.now().toEpochMilli());
    }

    /**
     * The enabled flag comes from the "enabled" attribute and is true when that attribute is
     * absent. A target of off, clear or none, in any case, forces it to false whatever the
     * attribute says.
     */
    public static TrackerState fromAction(BotAction action) {
        Map<String, String> attrs = action.attributes();
        boolean enabled = readBoolean(attrs, "enabled", true);
        String rawTitle = action.target() == null ? "" : action.target().trim();
        if (rawTitle.equalsIgnoreCase("off")
                || rawTitle.equalsIgnoreCase("clear")
                || rawTitle.equalsIgnoreCase("none")) {
            enabled = false;
        }

        // The "title" attribute overrides the target. Without it the title is the raw target even
        // when that target disabled the tracker, so a target of "Off" yields the title "Off" with
        // enabled false.
        String title = attrs.getOrDefault("title", rawTitle);
        // Entries come from the keys label.0 to label.(count-1). A missing, unparsable or negative
        // count gives no entries, and blank labels are skipped, so a count of 3 with label.1 blank
        // yields two entries.
        int count = readInt(attrs, "count", 0);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String label = attrs.getOrDefault("label." + i, "").trim();
            String value = attrs.getOrDefault("value." + i, "").trim();
            if (!label.isBlank()) {
                entries.add(new Entry(label, value));
            }
        }
        return new TrackerState(enabled, title, entries, Instant.now().toEpochMilli());
    }

    public String[][] toRows() {
        String[][] rows = new String[entries.size()][2];
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            rows[i][0] = entry.label();
            rows[i][1] = entry.value();
        }
        return rows;
    }

    private static boolean readBoolean(Map<String, String> attrs, String key, boolean fallback) {
        String value = attrs.get(key);
        // A present value is true only for "true" in any case; any other value, such as "yes",
        // gives false rather than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static int readInt(Map<String, String> attrs, String key, int fallback) {
        String value = attrs.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public record Entry(String label, String value) {
        public Entry {
            label = label == null ? "" : label.trim();
            value = value == null ? "" : value.trim();
        }
    }
}
