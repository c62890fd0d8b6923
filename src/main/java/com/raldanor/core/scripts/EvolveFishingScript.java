/*
 * Runs a tiered fishing bot: each onLoop call reads the real Fishing level, picks the tier whose
 * minimum level has been reached, and takes at most one game step before returning the delay until
 * the next call. The fields carry state between calls, including the current stage, whether the
 * bank loadout must be rebuilt, the last withdrawn tool set and the fish inventory snapshot behind
 * the statistics. Tool specs, target ids and actions come from per-tier config keys built in
 * defaultConfig, are parsed by splitList and parseToolSet, and are checked against the inventory
 * by hasTool and isKeptTool. At level 99 the loop either works through the prestige interface or
 * asks the host to stop.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.game.Bank;
import com.raldanor.api.game.Skills;
import com.raldanor.api.game.Tracker;
import com.raldanor.api.util.Text;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.api.wrappers.Interactable;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Full Evolve fishing loop from level 0 to 99.
 *
 * It uses Fishing tome, banks fish/refills the correct tier tool, hunts configured
 * Fishing spot NPCs or custom fishing objects, and stops/prestiges when configured.
 */
public final class EvolveFishingScript implements BotScript {
    /**
     * isFish counts an item as a fish when its normalized name equals or contains one of these
     * keywords.
     */
    private static final List<String> FISH_KEYWORDS = List.of(
            "shrimp",
            "trout",
            "salmon",
            "lobster",
            "tuna",
            "swordfish",
            "shark"
    );

    /**
     * Ordered by ascending minLevel, which tierForLevel relies on because it keeps the last tier
     * reached. Tool specs are comma-separated sets. Within a set, "|" separates alternatives, and
     * a ":" suffix gives the needed count, where "all" means any positive count.
     */
    private static final List<FishingTier> TIERS = List.of(
            new FishingTier("shrimp", "Shrimp", 0, 20, "3913", "", "First", "Small fishing net"),
            new FishingTier("trout", "Trout/Salmon", 20, 40, "3417", "", "First", "Fishing rod,Fishing bait:all"),
            new FishingTier("lobster", "Lobster", 40, 50, "3657", "", "First", "Lobster pot"),
            new FishingTier("swordfish", "Swordfish/Tuna", 50, 76, "3657", "", "Third", "Dragon harpoon|Harpoon"),
            new FishingTier("shark", "Shark", 76, 99, "1520", "", "Third", "Dragon harpoon|Harpoon")
    );

    /**
     * Key of the tier the loadout was built for. An empty value makes onLoop treat the next tier
     * as new and set loadoutPending.
     */
    private String currentStage = "";
    /**
     * While true, the loadout step first empties the whole inventory into the bank before
     * withdrawing tools.
     */
    private boolean loadoutPending = true;
    /**
     * Time of the last accepted fishing click, used to space clicks by minFishActionDelayMillis.
     */
    private long lastFishActionMillis;
    /**
     * These three hold the last time a repeated message was logged, so each one appears at most
     * once every five seconds.
     */
    private long lastNoTargetLogMillis;
    private long lastThrottledLogMillis;
    private long lastMissingToolLogMillis;
    /**
     * Tool set whose withdrawal was last accepted. Together with toolWithdrawnMillis it makes the
     * loadout wait for the item to arrive instead of withdrawing again.
     */
    private ToolSet activeTool;
    private long toolWithdrawnMillis;
    private long lastPrestigeClickMillis;
    private long startMillis;
    /**
     * Running totals built only from increases in fish counts between loop calls.
     */
    private int fishCaught;
    private long goldGained;
    private int prestiges;
    /**
     * -1 means no level has been seen yet, so the first call can never be counted as a prestige.
     */
    private int lastLevel = -1;
    /**
     * While false, the next updateTrackedStats call only records a baseline and counts nothing.
     */
    private boolean hasSnapshot;
    private long lastTrackerMillis;
    /**
     * Fish counts per item key from the previous loop call.
     */
    private final Map<String, Integer> inventorySnapshot = new HashMap<>();

    @Override
    public ScriptManifest manifest() {
        return new ScriptManifest(
                "evolve-fishing",
                "Evolve Fishing",
                "Progressive Evolve fishing with banking and tool withdrawal from 0-99.",
                Set.of("RSPS_317", "evolve")
        );
    }

    @Override
    public Map<String, String> defaultConfig() {
        // The insertion order keeps the global keys first and the per-tier keys after them in tier
        // order.
        Map<String, String> config = new LinkedHashMap<>();
        config.put("bankObjectId", "28861");
        config.put("bankAction", "First");
        config.put("targetNames", "Fishing spot");
        config.put("spotRadius", "64");
        config.put("stopAt99", "true");
        config.put("prestige", "false");
        config.put("loopMillis", "400");
        config.put("actionDelayMillis", "850");
        config.put("busyDelayMillis", "1200");
        config.put("minFishActionDelayMillis", "2500");
        // Each tier gets five keys prefixed by its key, for example "troutTools" = "Fishing
        // rod,Fishing bait:all". TargetNames is left empty so targetNamesFor falls back to the
        // global targetNames.
        for (FishingTier tier : TIERS) {
            config.put(tier.tierKey + "NpcIds", tier.npcIds);
            config.put(tier.tierKey + "ObjectIds", tier.objectIds);
            config.put(tier.tierKey + "Actions", tier.actions);
            config.put(tier.tierKey + "Tools", tier.tools);
            config.put(tier.tierKey + "TargetNames", "");
        }
        return config;
    }

    @Override
    public void onStart(ScriptContext context) {
        // Resets all per-run state so a restarted script begins with a fresh loadout and fresh
        // statistics; startMillis anchors the hourly rates.
        currentStage = "";
        loadoutPending = true;
        activeTool = null;
        lastFishActionMillis = 0;
        lastPrestigeClickMillis = 0;
        startMillis = System.currentTimeMillis();
        fishCaught = 0;
        goldGained = 0;
        prestiges = 0;
        lastLevel = -1;
        hasSnapshot = false;
        lastTrackerMillis = 0;
        inventorySnapshot.clear();
        clearPaint(context);
        context.log("Evolve fishing loaded. Bank object=" + bankObjectId(context));
    }

    @Override
    public void onStop(ScriptContext context) {
        context.api().tracker().clear();
        clearPaint(context);
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) {
        // While disconnected, the loop polls once a second without touching any state.
        if (!context.api().game().isConnected()) {
            return ScriptLoopResult.afterMillis(1000);
        }

        long now = System.currentTimeMillis();
        int fishingLevel = context.api().skills().getRealLevel(Skills.Skill.FISHING);
        // Statistics are updated before any branch, so gains are counted even on ticks that
        // prestige or stop.
        updateTrackedStats(context, now, fishingLevel);

        // Prestige is checked before stopAt99, so with prestige enabled the script keeps
        // prestiging at 99 instead of stopping.
        if (fishingLevel >= 99 && context.config().getBoolean("prestige", false)) {
            return runPrestige(context, now);
        }

        if (context.config().getBoolean("stopAt99", true) && fishingLevel >= 99) {
            context.requestStop("Fishing level is 99.");
            return ScriptLoopResult.afterMillis(1000);
        }

        // A tier change, for example reaching level 40 while on trout, sets loadoutPending so
        // stageFishingLoadout banks everything and withdraws the new tier's tools.
        FishingTier tier = tierForLevel(fishingLevel);
        if (!tier.tierKey.equals(currentStage)) {
            currentStage = tier.tierKey;
            loadoutPending = true;
            context.log("Fishing stage: " + tier.label + " (" + fishingLevel + "/" + tier.maxLevel + ")");
        }

        // Every tick first tries option 1 on the Fishing tome. An accepted interaction ends the
        // tick, so the rest of the loop runs only when the tome is absent or the interaction is
        // rejected.
        Item tomeItem = context.api().inventory().getItem("Fishing tome");
        ActionResult tome = tomeItem == null ? ActionResult.rejected("Fishing tome not found") : tomeItem.interact(1);
        if (tome.accepted()) {
            return ScriptLoopResult.afterMillis(actionDelayMillis(context));
        }

        // With a full inventory the bank is opened first, then one non-tool stack is deposited per
        // tick. depositNonTools also returns accepted once only tools remain, and that result
        // re-checks the tools, so a missing tool sends the next tick into the loadout.
        if (context.api().inventory().isFull()) {
            if (!context.api().bank().isOpen()) {
                ActionResult open = openBank(context);
                return ScriptLoopResult.afterMillis(open.accepted() ? actionDelayMillis(context) : loopMillis(context));
            }
            ActionResult deposit = depositNonTools(context, tier);
            if (deposit.accepted()) {
                loadoutPending = findUnownedTool(context, tier) != null;
                activeTool = null;
                return ScriptLoopResult.afterMillis(actionDelayMillis(context));
            }
            logThrottled(context, "Unable to deposit inventory: " + deposit.message());
            return ScriptLoopResult.afterMillis(loopMillis(context));
        }

        // If the bank is still open after the loadout, leftover non-tool items are deposited one
        // per tick before the bank is closed.
        if (context.api().bank().isOpen() && !loadoutPending) {
            List<ToolSet> tools = toolSetsFor(context, tier);
            List<Item> items = context.api().inventory().query().list();
            boolean hasNonToolItems = items.stream().anyMatch(item -> !isKeptTool(item, tools, items));
            if (hasNonToolItems) {
                return ScriptLoopResult.afterMillis(depositNonTools(context, tier).accepted() ? actionDelayMillis(context) : loopMillis(context));
            }
        }

        // The loadout runs while it is pending or while any tool set is unsatisfied; closing the
        // bank and fishing happen only after that.
        ToolSet missingTool = findUnownedTool(context, tier);
        if (loadoutPending || missingTool != null) {
            return stageFishingLoadout(context, tier, missingTool);
        }

        if (context.api().bank().isOpen()) {
            ActionResult close = context.api().bank().closeBank();
            return ScriptLoopResult.afterMillis(close.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        // While the player animates, the loop waits busyDelayMillis (at least 500 ms) instead of
        // clicking again.
        if (context.api().players().getLocal().isAnimating()) {
            return ScriptLoopResult.afterMillis(Math.max(500, configInt(context, "busyDelayMillis", 1200)));
        }

        // With the default of 2500, a click at t=10,000 blocks further clicks until t=12,500.
        if (now - lastFishActionMillis < Math.max(500, configInt(context, "minFishActionDelayMillis", 2500))) {
            return ScriptLoopResult.afterMillis(loopMillis(context));
        }

        ActionResult fish = fishCurrentSpot(context, tier);
        if (fish.accepted()) {
            lastFishActionMillis = now;
            return ScriptLoopResult.afterMillis(actionDelayMillis(context));
        }

        // A missing target is logged at most every five seconds, naming the per-tier keys to
        // configure.
        if (now - lastNoTargetLogMillis >= 5000) {
            context.log("No fishing target found for " + tier.label
                    + ". Configure " + tier.tierKey + "NpcIds/" + tier.tierKey + "ObjectIds if Evolve uses custom spots.");
            lastNoTargetLogMillis = now;
        }
        return ScriptLoopResult.afterMillis(loopMillis(context));
    }

    private void clearPaint(ScriptContext context) {
        // Submits a disabled SCRIPT_PAINT action so no overlay from an earlier run stays on
        // screen.
        context.submit(BotAction.builder(ActionType.SCRIPT_PAINT, "clear")
                .attribute("enabled", Boolean.FALSE)
                .build());
    }

    /**
     * Keeps the last tier whose minLevel the level reaches. Level 45 passes shrimp (0), trout (20)
     * and lobster (40) but not swordfish (50), so lobster is chosen. Levels below 0 keep the first
     * tier.
     */
    private static FishingTier tierForLevel(int fishingLevel) {
        FishingTier selected = TIERS.get(0);
        for (FishingTier tier : TIERS) {
            if (fishingLevel >= tier.minLevel) {
                selected = tier;
            }
        }
        return selected;
    }

    /**
     * Counts fish and gold by comparing the current fish stacks with the snapshot from the
     * previous call, then publishes the totals to the tracker.
     */
    private void updateTrackedStats(ScriptContext context, long now, int fishingLevel) {
        Map<String, Integer> currentCounts = new HashMap<>();
        Map<String, Integer> prices = new HashMap<>();
        for (Item item : context.api().inventory().query().list()) {
            if (!isFish(item)) {
                continue;
            }
            // Items are keyed by id when it is positive and by normalized name otherwise. Each
            // slot counts at least one, and slots with the same key are summed.
            String key = item.getId() > 0 ? "id:" + item.getId() : "name:" + Text.normalize(item.getName());
            currentCounts.merge(key, Math.max(1, item.getQuantity()), Integer::sum);
            prices.put(key, Math.max(0, item.getPrice()));
        }

        // The first call only records a baseline, so fish already carried at start are not
        // counted.
        if (!hasSnapshot) {
            inventorySnapshot.clear();
            inventorySnapshot.putAll(currentCounts);
            hasSnapshot = true;
        } else {
            // Only increases count. A stack going from 10 to 14 adds 4 fish and 4 times the price
            // in gold. Banking that drops it to 0 adds nothing and resets the baseline to 0.
            for (Map.Entry<String, Integer> entry : currentCounts.entrySet()) {
                int previous = inventorySnapshot.getOrDefault(entry.getKey(), 0);
                int gained = entry.getValue() - previous;
                if (gained > 0) {
                    fishCaught += gained;
                    goldGained += gained * prices.getOrDefault(entry.getKey(), 0);
                }
            }
            inventorySnapshot.clear();
            inventorySnapshot.putAll(currentCounts);
        }

        // The level falling from 99 or above to below 99 counts as a prestige. Clearing the stage
        // makes the next tick pick a tier and rebuild the loadout.
        if (lastLevel >= 99 && fishingLevel < 99) {
            prestiges++;
            currentStage = "";
            loadoutPending = true;
        }
        lastLevel = fishingLevel;

        // The tracker is refreshed at most once per second.
        if (now - lastTrackerMillis >= 1000) {
            lastTrackerMillis = now;
            context.api().tracker().update(
                    "Evolve Fishing",
                    Tracker.stat("Gold/hr", formatAmount(hourlyRate(goldGained, now))),
                    Tracker.stat("Total fish", formatAmount(fishCaught)),
                    Tracker.stat("Fish/hr", formatAmount(hourlyRate(fishCaught, now))),
                    Tracker.stat("Gold total", formatAmount(goldGained)),
                    Tracker.stat("Prestiges", formatAmount(prestiges))
            );
        }
    }

    /**
     * 120 fish after 30 minutes gives 120 × 3,600,000 / 1,800,000 = 240 per hour. Elapsed time is
     * floored at 1000 ms, so a call right after start never divides by zero.
     */
    private long hourlyRate(long amount, long now) {
        return Math.round((amount * 3_600_000D) / Math.max(1000L, now - startMillis));
    }

    /**
     * Thresholds apply to the absolute value, with one decimal and Locale.ROOT for a dot
     * separator: 1,234,567 gives "1.2m", 15,500 gives "15.5k" and 999 gives "999".
     */
    private static String formatAmount(long amount) {
        long absolute = Math.abs(amount);
        if (absolute >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.1fb", amount / 1_000_000_000D);
        }
        if (absolute >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.1fm", amount / 1_000_000D);
        }
        if (absolute >= 1_000L) {
            return String.format(Locale.ROOT, "%.1fk", amount / 1_000D);
        }
        return String.valueOf(amount);
    }

    private boolean isFish(Item item) {
        String normalized = Text.normalize(item.getName());
        for (String keyword : FISH_KEYWORDS) {
            if (normalized.equals(keyword) || normalized.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one step per tick in this priority: close the bank, confirm on widget 2461, continue a
     * dialogue, choose the Prestige option on widget 64416, otherwise press Ctrl+P at most once
     * every 2500 ms.
     */
    private ScriptLoopResult runPrestige(ScriptContext context, long now) {
        if (context.api().bank().isOpen()) {
            ActionResult close = context.api().bank().closeBank();
            return ScriptLoopResult.afterMillis(close.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        if (context.api().widgets().isUsable(2461)) {
            ActionResult confirm = invokeWidget(context, 2461, "Ok", "Yes, confirm.");
            return ScriptLoopResult.afterMillis(confirm.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        if (context.api().widgets().canContinue()) {
            ActionResult cont = context.api().widgets().clickContinue();
            return ScriptLoopResult.afterMillis(cont.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        if (context.api().widgets().isUsable(64416)) {
            ActionResult prestige = invokeWidget(context, 64416, "Prestige", "Fishing");
            return ScriptLoopResult.afterMillis(prestige.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        if (now - lastPrestigeClickMillis >= 2500) {
            lastPrestigeClickMillis = now;
            ActionResult hotkey = context.api().keyboard().ctrlP();
            return ScriptLoopResult.afterMillis(hotkey.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }
        return ScriptLoopResult.afterMillis(loopMillis(context));
    }

    /**
     * Builds the tier's loadout over several ticks: open the bank, empty the inventory when
     * pending, wait for a recent withdrawal, withdraw the next missing tool set, and finally close
     * the bank.
     */
    private ScriptLoopResult stageFishingLoadout(
            ScriptContext context,
            FishingTier tier,
            ToolSet missingAtStart
    ) {
        ToolSet missing = missingAtStart;
        if (!context.api().bank().isOpen()) {
            ActionResult open = openBank(context);
            return ScriptLoopResult.afterMillis(open.accepted() ? actionDelayMillis(context) : loopMillis(context));
        }

        // depositAll is tried first; if it is rejected, the stack of the first inventory item is
        // deposited by id. Once a deposit is accepted the pending flag is cleared, and the tick
        // ends.
        if (loadoutPending && !context.api().inventory().isEmpty()) {
            ActionResult deposit = context.api().bank().depositAll();
            if (!deposit.accepted()) {
                var first = context.api().inventory().query().first();
                deposit = first == null ? ActionResult.accepted("Inventory already empty")
                        : context.api().bank().depositAll(first.getId());
            }
            if (deposit.accepted()) {
                loadoutPending = false;
                activeTool = null;
                return ScriptLoopResult.afterMillis(actionDelayMillis(context));
            }
            logThrottled(context, "Unable to refresh fishing loadout: " + deposit.message());
            return ScriptLoopResult.afterMillis(loopMillis(context));
        }

        loadoutPending = false;
        // After a withdrawal, the loop waits while the tool is still absent and less than
        // retryDelayMillis (at least 1500 ms) has passed. After that it clears activeTool and
        // re-checks.
        if (activeTool != null) {
            if (!hasTool(context, activeTool) && System.currentTimeMillis() - toolWithdrawnMillis < retryDelayMillis(context)) {
                return ScriptLoopResult.afterMillis(loopMillis(context));
            }
            activeTool = null;
        }

        if (missing == null) {
            missing = findUnownedTool(context, tier);
        }
        if (missing != null) {
            ActionResult withdraw = ActionResult.rejected("No tool alternatives configured");
            // Alternatives are tried in listed order. "Dragon harpoon" is tried by id 21028 and
            // then by name, so with "Dragon harpoon|Harpoon" a plain Harpoon is withdrawn only
            // after both attempts are rejected.
            for (String name : missing.names) {
                if (Text.equals(name, "Dragon harpoon")) {
                    withdraw = withdrawTool(context, "21028", missing.minCount);
                    if (withdraw.accepted()) {
                        break;
                    }
                }
                withdraw = withdrawTool(context, name, missing.minCount);
                if (withdraw.accepted()) {
                    break;
                }
            }
            // The withdrawal is accepted, so it is remembered and the loop waits the retry delay
            // to let the item appear.
            if (withdraw.accepted()) {
                activeTool = missing;
                toolWithdrawnMillis = System.currentTimeMillis();
                return ScriptLoopResult.afterMillis(retryDelayMillis(context));
            }
            // The bank stays open and the message is logged at most every five seconds until the
            // tool can be withdrawn.
            String message = "Missing bank tool for "
                    + tier.label
                    + ": "
                    + String.join("/", missing.names);
            long logNow = System.currentTimeMillis();
            if (logNow - lastMissingToolLogMillis >= 5000) {
                context.log(message);
                lastMissingToolLogMillis = logNow;
            }
            return ScriptLoopResult.afterMillis(loopMillis(context));
        }

        // All tool sets are satisfied, so the bank is closed to let the next tick fish.
        loadoutPending = false;
        ActionResult close = context.api().bank().closeBank();
        return ScriptLoopResult.afterMillis(close.accepted() ? actionDelayMillis(context) : loopMillis(context));
    }

    /**
     * Uses the nearest object with the configured bank id when that id is positive and such an
     * object is found. Otherwise it falls back to the API's own bank-open action.
     */
    private ActionResult openBank(ScriptContext context) {
        int bankObjectId = bankObjectId(context);
        if (bankObjectId > 0) {
            GameObject bank = context.api().gameObjects().nearest(bankObjectId);
            if (bank != null) {
                return bank.interact(bankActionFor(context, bank));
            }
        }
        return context.api().bank().openBankAction();
    }

    private ActionResult invokeWidget(ScriptContext context, int widgetId, String option, String fallback) {
        return context.api().invoke(0, 315, 0, widgetId, option, fallback);
    }

    /**
     * Deposits the whole stack of the first item that is not a kept tool, then returns; callers
     * call it again on later ticks. When nothing needs depositing it reports accepted, so callers
     * treat "only tools" as success.
     */
    private ActionResult depositNonTools(ScriptContext context, FishingTier tier) {
        List<ToolSet> tools = toolSetsFor(context, tier);
        List<Item> items = context.api().inventory().query().list();
        for (Item item : items) {
            if (!isKeptTool(item, tools, items)) {
                return context.api().bank().deposit(item.getId(), Bank.Quantity.ALL);
            }
        }
        return ActionResult.accepted("Inventory contains only required fishing tools");
    }

    /**
     * A numeric name such as "21028" is withdrawn by item id; any other name is withdrawn by name.
     * An "all" set passes Integer.MAX_VALUE as the amount.
     */
    private ActionResult withdrawTool(ScriptContext context, String name, int minCount) {
        try {
            return context.api().bank().withdraw(Integer.parseInt(name), minCount, Bank.WithdrawMode.ITEM);
        } catch (NumberFormatException ignored) {
            return context.api().bank().withdraw(name, minCount, Bank.WithdrawMode.ITEM);
        }
    }

    /**
     * Looks for the nearest matching NPC first. Objects are tried only when object ids are
     * configured for the tier, and by default they are empty.
     */
    private ActionResult fishCurrentSpot(ScriptContext context, FishingTier tier) {
        List<String> actions = splitList(configWithEvolveDefault(context, tier.tierKey + "Actions", tier.actions,
                actionDefaultForTier(tier.tierKey)));
        String targetIds = configWithEvolveDefault(context, tier.tierKey + "NpcIds", tier.npcIds, npcDefaultForTier(tier.tierKey));
        // A swordfish NPC list equal to "1520", which is the shark tier's id list, is replaced by
        // the swordfish tier's own ids.
        if ("swordfish".equals(tier.tierKey) && sameConfigValue(targetIds, "1520")) {
            targetIds = tier.npcIds;
        }
        List<Integer> ids = parseIntIds(targetIds);
        List<String> names = targetNamesFor(context, tier);
        int spotRange = spotRadius(context);

        // Only living NPCs within spotRadius that pass matchesSpot are considered, and the nearest
        // one is used.
        Npc spot = context.api().npcs().query()
                .alive()
                .within(spotRange)
                .filter(candidate -> matchesSpot(candidate, ids, names, actions))
                .nearestFirst();
        if (spot != null) {
            return spot.interact(pickAction(spot, actions));
        }

        List<Integer> objectIds = configIntIds(context, tier.tierKey + "ObjectIds", tier.objectIds);
        if (objectIds.isEmpty()) {
            return ActionResult.rejected("No fishing target found");
        }
        List<String> objectNames = targetNamesFor(context, tier);
        int objectRange = spotRadius(context);
        GameObject object = context.api().gameObjects().query()
                .within(objectRange)
                .filter(candidate -> matchesSpot(candidate, objectIds, objectNames, actions))
                .nearestFirst();
        return object == null ? ActionResult.rejected("No fishing target found") : object.interact(pickAction(object, actions));
    }

    /**
     * Stock action names. configWithEvolveDefault swaps any configured value equal to one of them
     * for the tier's own action, so "Net" configured for shrimp becomes "First".
     */
    private String actionDefaultForTier(String tierKey) {
        return switch (tierKey) {
            case "shrimp" -> "Net";
            case "trout" -> "Lure";
            case "lobster" -> "Cage";
            case "swordfish", "shark" -> "Harpoon";
            default -> "";
        };
    }

    /**
     * Stock NPC id lists that configWithEvolveDefault replaces with the tier's own ids.
     */
    private String npcDefaultForTier(String tierKey) {
        return switch (tierKey) {
            case "shrimp" -> "316,327,331";
            case "trout" -> "309,310,311";
            case "lobster" -> "312";
            case "swordfish" -> "312";
            case "shark" -> "313,314";
            default -> "";
        };
    }

    // A configured value equal to the given stock value is replaced by the tier's own default.
    private String configWithEvolveDefault(ScriptContext context, String key, String fallback, String replacedValue) {
        // A shrimpNpcIds value of "316, 327, 331" matches "316,327,331" once spaces are removed,
        // so the tier default "3913" is used.
        String value = context.config().get(key, fallback);
        return sameConfigValue(value, replacedValue) ? fallback : value;
    }

    /**
     * A blank stock value never matches, so blank stock values never trigger a replacement.
     */
    private boolean sameConfigValue(String first, String second) {
        if (second == null || second.isBlank()) {
            return false;
        }
        return Text.normalize(first).replace(" ", "")
                .equals(Text.normalize(second).replace(" ", ""));
    }

    /**
     * Accepts a candidate when its id or name fits and it offers a usable action. When ids are
     * configured they decide on their own and the name is not checked.
     */
    private boolean matchesSpot(
            Interactable interactable,
            List<Integer> ids,
            List<String> names,
            List<String> actions
    ) {
        boolean idMatch = !ids.isEmpty() && ids.contains(interactable.getId());
        if (!ids.isEmpty() && !idMatch) {
            return false;
        }
        // When no ids are configured, an empty names list accepts any name. Otherwise a non-blank
        // normalized name must equal or be contained in the candidate's name.
        if (!idMatch) {
            String name = interactable.getName();
            boolean nameMatch = names.isEmpty();
            if (!names.isEmpty()) {
                String normalized = Text.normalize(name);
                nameMatch = names.stream()
                        .map(Text::normalize)
                        .anyMatch(candidate -> !candidate.isEmpty()
                                && (normalized.equals(candidate) || normalized.contains(candidate)));
            }
            if (!nameMatch) {
                return false;
            }
        }
        // The action check passes if an id-matched target offers no actions, if no actions are
        // configured, if any configured action is an ordinal word, or if the target offers one of
        // the configured actions.
        return interactable.getActions().isEmpty() && idMatch
                || actions.isEmpty()
                || actions.stream().anyMatch(EvolveFishingScript::isOrdinalWord)
                || actions.stream().anyMatch(interactable::hasAction);
    }

    /**
     * Returns the first configured action the target offers or that is an ordinal word. Failing
     * that, it uses the target's first non-blank action, and "First" when there is none.
     */
    private String pickAction(Interactable interactable, List<String> actions) {
        for (String action : actions) {
            if (interactable.hasAction(action) || isOrdinalWord(action)) {
                return action;
            }
        }
        return interactable.getActions().stream()
                .filter(action -> action != null && !action.isBlank())
                .findFirst()
                .orElse("First");
    }

    /**
     * Keeps the configured action if the bank object offers it or if it is an ordinal word.
     * Otherwise it uses "Bank" when offered, or "First".
     */
    private String bankActionFor(ScriptContext context, GameObject object) {
        String configured = context.config().get("bankAction", "First");
        if (object.hasAction(configured) || isOrdinalWord(configured)) {
            return configured;
        }
        return object.hasAction("Bank") ? "Bank" : "First";
    }

    /**
     * Returns the first unsatisfied tool set in config order, or null when all are present.
     */
    private ToolSet findUnownedTool(ScriptContext context, FishingTier tier) {
        for (ToolSet tool : toolSetsFor(context, tier)) {
            if (!hasTool(context, tool)) {
                return tool;
            }
        }
        return null;
    }

    /**
     * A set is satisfied when any one alternative is present in the needed count. For an "all" set
     * one item is enough; otherwise at least max(1, minCount) are needed.
     */
    private boolean hasTool(ScriptContext context, ToolSet tool) {
        for (String name : tool.names) {
            int count = countItem(context, name);
            if (tool.minCount == Integer.MAX_VALUE && count > 0) {
                return true;
            }
            if (count >= Math.max(1, tool.minCount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numeric names are counted by item id and all other names by item name.
     */
    private int countItem(ScriptContext context, String name) {
        try {
            return context.api().inventory().getCount(Integer.parseInt(name));
        } catch (NumberFormatException ignored) {
            return context.api().inventory().getCount(name);
        }
    }

    /**
     * Only the first alternative of each set found in the inventory is kept. With both "Dragon
     * harpoon" and "Harpoon" held, the Harpoon stack is deposited.
     */
    private boolean isKeptTool(Item item, List<ToolSet> tools, List<Item> inventoryItems) {
        for (ToolSet tool : tools) {
            String ownedName = firstOwnedName(tool, inventoryItems);
            if (!ownedName.isBlank() && matchesItem(item, ownedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks alternatives in listed order and returns the first one held, or "" when none are
     * held.
     */
    private String firstOwnedName(ToolSet tool, List<Item> inventoryItems) {
        for (String name : tool.names) {
            for (Item item : inventoryItems) {
                if (matchesItem(item, name)) {
                    return name;
                }
            }
        }
        return "";
    }

    /**
     * "Dragon harpoon" also matches item id 21028. Numeric names match by id, and other names
     * match by Text.equals on the item name.
     */
    private boolean matchesItem(Item item, String name) {
        if (item == null || name == null || name.isBlank()) {
            return false;
        }
        if (Text.equals(name, "Dragon harpoon") && item.getId() == 21028) {
            return true;
        }
        try {
            return item.getId() == Integer.parseInt(name.trim());
        } catch (NumberFormatException ignored) {
            return Text.equals(item.getName(), name);
        }
    }

    /**
     * Blank or unparseable specs are dropped.
     */
    private List<ToolSet> toolSetsFor(ScriptContext context, FishingTier tier) {
        List<ToolSet> tools = new ArrayList<>();
        for (String toolName : toolNamesFor(context, tier)) {
            ToolSet tool = parseToolSet(toolName);
            if (tool != null) {
                tools.add(tool);
            }
        }
        return tools;
    }

    /**
     * A swordfish or shark tool setting of "Harpoon" is replaced by the tier default "Dragon
     * harpoon|Harpoon".
     */
    private List<String> toolNamesFor(ScriptContext context, FishingTier tier) {
        String key = tier.tierKey + "Tools";
        String configured = context.config().get(key, tier.tools);
        if (("swordfish".equals(tier.tierKey) || "shark".equals(tier.tierKey)) && sameConfigValue(configured, "Harpoon")) {
            configured = tier.tools;
        }
        return splitList(configured);
    }

    /**
     * "Fishing bait:all" gives ["Fishing bait"] with Integer.MAX_VALUE, and "Dragon
     * harpoon|Harpoon" gives two names with a count of 1. A suffix that is not positive, as in
     * "Net:x", stays part of the name. A colon at either end is ignored.
     */
    private ToolSet parseToolSet(String spec) {
        if (spec == null || spec.isBlank()) {
            return null;
        }
        String trimmed = spec.trim();
        int parsedMinCount = 1;
        int separator = trimmed.lastIndexOf(':');
        if (separator > 0 && separator < trimmed.length() - 1) {
            int candidate = parseMinCount(trimmed.substring(separator + 1).trim());
            if (candidate > 0) {
                parsedMinCount = candidate;
                trimmed = trimmed.substring(0, separator).trim();
            }
        }
        List<String> names = Arrays.stream(trimmed.split("\\|"))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .toList();
        if (names.isEmpty()) {
            return null;
        }
        return new ToolSet(names, parsedMinCount);
    }

    /**
     * "all" maps to Integer.MAX_VALUE, which hasTool reads as "any positive count". Non-numeric
     * text gives -1, so the caller rejects it.
     */
    private int parseMinCount(String value) {
        if (Text.equals(value, "all")) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * A non-blank per-tier TargetNames setting overrides the global targetNames.
     */
    private List<String> targetNamesFor(ScriptContext context, FishingTier tier) {
        String tierNames = context.config().get(tier.tierKey + "TargetNames", "");
        if (!tierNames.isBlank()) {
            return splitList(tierNames);
        }
        return configList(context, "targetNames", "Fishing spot");
    }

    /**
     * Non-numeric entries are skipped, so "312,abc" gives [312]. The result cannot be modified.
     */
    private List<Integer> configIntIds(ScriptContext context, String key, String fallback) {
        List<Integer> ids = new ArrayList<>();
        for (String value : configList(context, key, fallback)) {
            try {
                ids.add(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
                // Skip entries that are not numeric ids.
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Same parsing as configIntIds but for a string that has already been resolved.
     */
    private List<Integer> parseIntIds(String value) {
        List<Integer> ids = new ArrayList<>();
        for (String part : splitList(value)) {
            try {
                ids.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                // Skip entries that are not numeric ids.
            }
        }
        return List.copyOf(ids);
    }

    private List<String> configList(ScriptContext context, String key, String fallback) {
        return splitList(context.config().get(key, fallback));
    }

    /**
     * Splits on commas, semicolons and newlines, trims each part and drops empty ones, so " a ,, b
     * " gives [a, b]. Null or blank input gives an empty list.
     */
    private List<String> splitList(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        String[] parts = raw.split("[,;\\n]");
        List<String> values = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return List.copyOf(values);
    }

    private int bankObjectId(ScriptContext context) {
        return configInt(context, "bankObjectId", 28861);
    }

    /**
     * The floors on this and the next delays keep a bad config from making the radius or delays
     * too small.
     */
    private int spotRadius(ScriptContext context) {
        return Math.max(1, configInt(context, "spotRadius", 64));
    }

    private int loopMillis(ScriptContext context) {
        return Math.max(150, configInt(context, "loopMillis", 400));
    }

    private int actionDelayMillis(ScriptContext context) {
        return Math.max(250, configInt(context, "actionDelayMillis", 850));
    }

    /**
     * Never shorter than 1500 ms: with the default action delay of 850, the retry delay is 1500.
     */
    private int retryDelayMillis(ScriptContext context) {
        return Math.max(1500, actionDelayMillis(context));
    }

    /**
     * A non-numeric config value falls back to the given default instead of throwing.
     */
    private int configInt(ScriptContext context, String key, int fallback) {
        try {
            return context.config().getInt(key, fallback);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The deposit and loadout failure messages share this timestamp, so one can hide the other for
     * five seconds.
     */
    private void logThrottled(ScriptContext context, String message) {
        long now = System.currentTimeMillis();
        if (now - lastThrottledLogMillis >= 5000L) {
            context.log(message);
            lastThrottledLogMillis = now;
        }
    }

    /**
     * Ordinal words and digits 1 to 5 select a menu option by position, so matchesSpot, pickAction
     * and bankActionFor accept them without checking the target's action names.
     */
    private static boolean isOrdinalWord(String action) {
        String normalized = Text.normalize(action);
        return normalized.equals("first")
                || normalized.equals("second")
                || normalized.equals("third")
                || normalized.equals("fourth")
                || normalized.equals("fifth")
                || normalized.equals("1")
                || normalized.equals("2")
                || normalized.equals("3")
                || normalized.equals("4")
                || normalized.equals("5");
    }

    /**
     * One fishing stage. maxLevel is used only in the stage log message, and the string fields are
     * the defaults for the per-tier config keys.
     */
    record FishingTier(
            String tierKey,
            String label,
            int minLevel,
            int maxLevel,
            String npcIds,
            String objectIds,
            String actions,
            String tools
    ) {
    }

    /**
     * Interchangeable item names for one tool and the count needed, where Integer.MAX_VALUE stands
     * for "all".
     */
    record ToolSet(List<String> names, int minCount) {
    }
}
