/*
 * Moves the player through the server's teleport interfaces by sending raw menu invocations, one
 * step per call, and reports location by region id. Each teleport method is called repeatedly.
 * Where a destination region is checked, it first reports arrival. Otherwise it opens the
 * interface while its group widget is not usable, then finds the destination entry by text. It
 * selects that entry until it carries the white highlight, and only then sends the teleport
 * invocation. SpawnPkLoadouts uses isAtHome to gate loadout preparation.
 */
package com.raldanor.servers.spawnpk.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;
import com.raldanor.core.WorldPoint;

import java.util.Locale;

/**
 * Teleports through SpawnPK's teleport interfaces using direct menu invocations. Destination
 * entries are looked up among the live widgets by their text.
 */
public final class SpawnPkTeleporter {

    /** Region ID of the home teleport destination. */
    public static final int HOME_REGION_ID = 12342;

    /** Region ID of the Haunted dreadbones teleport destination. */
    public static final int DREADBONES_REGION_ID = 11833;

    /**
     * The chosen tab's widget id is the invocation target used when a money-making entry is not
     * visible.
     */
    public enum MoneyMakingTab {
        EASY(55021),
        MEDIUM(55018),
        HARD(55015);

        final int widgetId;

        MoneyMakingTab(int widgetId) {
            this.widgetId = widgetId;
        }

        public int widgetId() {
            return widgetId;
        }
    }

    private final ScriptContext context;

    public SpawnPkTeleporter(ScriptContext context) {
        this.context = context;
    }

    /** True while the player is in the home-teleport destination region. */
    public boolean isAtHome() {
        return isInRegion(HOME_REGION_ID);
    }

    /** True while the player is in the Haunted dreadbones destination region. */
    public boolean isAtDreadbones() {
        return isInRegion(DREADBONES_REGION_ID);
    }

    public boolean isInRegion(int regionId) {
        return regionId(context.api().state().location()) == regionId;
    }

    /**
     * Packs the 64-tile chunk coordinates as (x>>6)<<8 | y>>6, so (3200, 3520) gives 50<<8 | 55 =
     * 12855. Null or the zero point gives -1, which matches no region.
     */
    public static int regionId(WorldPoint location) {
        if (location == null || location.equals(WorldPoint.ZERO)) return -1;
        return (location.x() >> 6 << 8) | (location.y() >> 6);
    }

    public ActionResult teleportHome() {
        if (isAtHome()) return ActionResult.accepted("Already at SpawnPK home");
        return invoke(0, 646, 0, 30_000, "Cast", "Home teleport");
    }

    public ActionResult teleportDreadbones() {
        if (isAtDreadbones()) return ActionResult.accepted("Already at Haunted dreadbones");
        if (!hasUsableWidget(18_616)) {
            return invoke(1210, 315, 513, 1174, "Open", "Boss teleports");
        }
        Widget destination = findWidget("Haunted dreadbones", 60_412);
        // A missing entry here is waited on, unlike teleportBoss, which opens the boss page.
        if (destination == null) return ActionResult.accepted("Waiting for Haunted dreadbones teleport entry");
        if (!isHighlighted("Haunted dreadbones")) return selectWidget(destination);
        return invoke(11_696, 315, 4, 60_420, "Teleport", "Haunted dreadbones");
    }

    public ActionResult teleportBoss(String destination) {
        if (destination == null || destination.isBlank()) {
            return ActionResult.rejected("Boss teleport destination is required");
        }
        String target = destination.trim();
        if (!hasUsableWidget(18_616)) {
            return invoke(745, 315, 0, 30_083, "Open", "Boss teleports");
        }
        // There is no destination check in this method, so the caller decides when to stop calling
        // it.
        Widget entry = findWidget(target, 60_412);
        if (entry == null) {
            return invoke(94, 315, 500, 60_424, "Open", "Boss teleport page");
        }
        if (!isHighlighted(target)) return selectWidget(entry);
        return invoke(173_391_872, 315, 495, 60_448, "Teleport", target);
    }

    public ActionResult teleportMoneyMaking(String destination, MoneyMakingTab tab) {
        if (destination == null || destination.isBlank()) {
            return ActionResult.rejected("Money-making teleport destination is required");
        }
        String target = destination.trim();
        MoneyMakingTab selectedTab = tab == null ? MoneyMakingTab.EASY : tab;
        if (!hasUsableWidget(18_551)) {
            return invoke(300, 315, 332, 1_164, "Open", "Money-making teleports");
        }
        // If no entry from id 55,000 matches, the chosen tab (EASY when none is given) is opened,
        // so a destination on another tab needs that tab passed in.
        Widget entry = findWidget(target, 55_000);
        if (entry == null) {
            return invoke(4_278, 646, 1, selectedTab.widgetId, "Open", selectedTab.name());
        }
        if (!isHighlighted(target)) return selectWidget(entry);
        return invoke(173_391_872, 315, 495, 55_012, "Teleport", target);
    }

    /**
     * Opens the skilling teleport interface, selects the Skilling zone entry and teleports there.
     */
    public ActionResult teleportSkillingZone() {
        final String target = "Skilling zone";
        if (isInRegion(11_051)) return ActionResult.accepted("Already at the skilling zone");
        if (!hasUsableWidget(18_516)) {
            return invoke(79_855_616, 315, 51, 1_167, "Open", "Skilling teleports");
        }
        Widget entry = findWidget(target, 60_412);
        if (entry == null) return ActionResult.accepted("Waiting for Skilling zone teleport entry");
        if (!isHighlighted(target)) return selectWidget(entry);
        return invoke(90_980_352, 315, 43, 63_745, "Teleport", target);
    }

    /**
     * Selection targets the entry's own widget id and name, and repeats on each call until
     * isHighlighted sees the white tag.
     */
    private ActionResult selectWidget(Widget entry) {
        return invoke(4_278, 646, 1, entry.getId(), "Select", entry.getName());
    }

    /**
     * Accepts a usable widget in the group or one whose own id equals the value.
     */
    private boolean hasUsableWidget(int groupId) {
        return context.api().widgets().query()
                .filter(widget -> widget.getGroupId() == groupId || widget.getId() == groupId)
                .usable()
                .exists();
    }

    /**
     * Only widgets from firstEntryId up count as entries: 60,412 on the boss and skilling pages,
     * 55,000 on the money-making interface, whose ids lie below 60,412.
     */
    private Widget findWidget(String label, int firstEntryId) {
        String target = normalize(label);
        // Matching is a substring test on normalized text plus name, so a short label can hit a
        // longer entry, and the first usable match is taken.
        return context.api().widgets().query()
                .filter(widget -> widget.getId() >= firstEntryId)
                .filter(widget -> normalize(widget.getText() + " " + widget.getName()).contains(target))
                .usable()
                .first();
    }

    /** The selected entry is the one whose text carries the white colour tag. */
    private boolean isHighlighted(String label) {
        // The label is compared in normalized form, but the colour is tested on raw lowercased
        // text because normalize strips @whi@. Widgets of any id are considered here, not only
        // entries.
        String target = normalize(label);
        return context.api().widgets().query()
                .filter(widget -> {
                    String value = widget.getText() + " " + widget.getName();
                    return normalize(value).contains(target)
                            && value.toLowerCase(Locale.ROOT).contains("@whi@");
                })
                .usable()
                .exists();
    }

    /**
     * Every interface step goes through this one raw menu invocation of identifier, opcode, two
     * params, option and target text.
     */
    private ActionResult invoke(int identifier, int opcode, int param0, int param1,
                                String option, String target) {
        return context.api().invoke(identifier, opcode, param0, param1, option, target);
    }

    /**
     * Same cleanup as SpawnPkLoadouts.normalize, so labels with colour tags or extra spaces still
     * match.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.replaceAll("@[^@]+@", "")
                .replaceAll("<[^>]+>", "")
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
