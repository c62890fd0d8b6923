/*
 * Runs a looping combat routine that, on each call of onLoop, performs at most one action and
 * returns the delay before the next call. The checks go in a fixed priority: eating, equipping,
 * combat potions, prayers, prayer potions, walking back to an anchor tile, burying bones, looting,
 * and finally attacking the nearest matching NPC. Whenever an action is accepted, the loop returns
 * early, so lower-priority steps wait for a later loop. Timestamps and flags kept in fields carry
 * throttles, the potion round, enabled prayers and the last attacked target from one loop to the
 * next. Configuration is read fresh on every loop, so changes take effect without a restart.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.util.Text;
import com.raldanor.api.wrappers.Entity;
import com.raldanor.api.wrappers.GroundItem;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionResult;
import com.raldanor.core.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MonsterKillerScript implements BotScript {
    /**
     * Key of the NPC last attacked successfully, built by buildNpcKey; blank means no target is
     * being tracked.
     */
    private String targetKey = "";
    private long lastAttackMillis;
    /**
     * Position in combatPotionNames reached in the current potion round; it persists across loops
     * so each loop resumes with the next name.
     */
    private int potionIndex;
    /**
     * True while a potion round is in progress; a round starts once the refresh interval has
     * passed since the previous round ended.
     */
    private boolean combatPotionsActive;
    private long lastCombatPotionMillis;
    private long lastEquipCheckMillis;
    private long lastNpcMissingLogMillis;
    private long lastPrayerPotionMillis;
    private long lastCombatActivityMillis;
    /**
     * Normalized names of prayers this script has enabled itself; it is the script's own record,
     * not a state read back from the game.
     */
    private final Set<String> activePrayers = new HashSet<>();
    private long lastPrayerCheckMillis;
    private long lastAnchorWarnMillis;
    /**
     * Starts as ZERO, which isValidPoint rejects; the first valid player location replaces it and
     * it is never changed after that.
     */
    private WorldPoint anchor = WorldPoint.ZERO;

    @Override public ScriptManifest manifest() { return new ScriptManifest("monster-killer", "Monster Killer", "Configurable monster killer with NPC targeting, looting, bury bones, food, potions and anchor control.", Set.of("RSPS_317")); }

    /**
     * Keys read in onLoop but absent here (eatBelowPercent, equipLoadout, equipDuringCombat,
     * equipmentItems) fall back to the defaults written at their call sites.
     */
    @Override public Map<String, String> defaultConfig() {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("npcNames", "Rock Crab");
        config.put("attackRadius", "12");
        config.put("attackOnlyIfIdle", "true");
        config.put("minAttackDelayMillis", "600");
        config.put("stopIfNoNpc", "false");
        config.put("lootNames", "Coins");
        config.put("lootRadius", "8");
        config.put("buryBones", "false");
        config.put("inventoryLoadout", "");
        config.put("equipmentCheckMillis", "1200");
        config.put("foodNames", "Shark,Lobster,Swordfish,Monkfish");
        config.put("eatBelowHp", "45");
        config.put("enableCombatPotions", "true");
        config.put("combatPotionNames", "Super attack,Super strength,Attack potion,Strength potion,Ranging potion,Range potion");
        config.put("combatPotionRefreshMillis", "300000");
        config.put("postAttackLockMillis", "4500");
        config.put("combatIdleGraceMillis", "1500");
        config.put("actionDelayMillis", "450");
        config.put("enablePrayer", "false");
        config.put("prayerNames", "Ultimate Strength,Incredible Reflexes,Protect from Melee");
        config.put("prayerCheckMillis", "5000");
        config.put("enablePrayerPotions", "false");
        config.put("prayerPotionNames", "Prayer potion,Super restore");
        config.put("prayerPotionRefreshMillis", "180000");
        config.put("returnToAnchor", "false");
        config.put("maxAnchorDistance", "14");
        config.put("loopMillis", "300");
        return config;
    }

    /**
     * Clearing activePrayers makes the prayer step re-enable every configured prayer after a
     * start.
     */
    @Override public void onStart(ScriptContext context) { refreshAnchor(context); activePrayers.clear(); lastPrayerCheckMillis = 0L; context.log("Monster killer script loaded. Anchor=" + anchor); }

    @Override public ScriptLoopResult onLoop(ScriptContext context) {
        // While disconnected nothing else runs; the loop just polls again after one second.
        if (!context.api().game().isConnected()) return ScriptLoopResult.afterMillis(1000);
        refreshAnchor(context);
        long now = System.currentTimeMillis();
        // The floors stop a zero or tiny configured value from making the loop or the action
        // pacing spin.
        int loopMillis = Math.max(150, getConfigInt(context, "loopMillis", 300));
        int actionDelay = Math.max(250, getConfigInt(context, "actionDelayMillis", 450));

        int currentHp = context.api().combat().getCurrentHealth();
        // A health reading of 0 is treated as unknown, so it never triggers eating; with the
        // default threshold of 45, a health of 40 eats.
        boolean shouldEatByHp = currentHp > 0 && currentHp <= getConfigInt(context, "eatBelowHp", 45);
        int eatBelowPercent = getConfigInt(context, "eatBelowPercent", 0);
        // eatBelowPercent defaults to 0, which switches the percentage check off.
        boolean shouldEatByPercent = currentHp > 0 && eatBelowPercent > 0 && context.api().combat().getMaxHealth() > 0 && context.api().combat().getHealthPercent() <= eatBelowPercent;
        if (shouldEatByHp || shouldEatByPercent) {
            Item food = findFirstItem(context, getConfigList(context, "foodNames"), false);
            // Food is clicked only if it lists no actions or lists Eat; otherwise eat stays null
            // and the loop moves on instead of returning.
            ActionResult eat = food == null ? null : (food.getActions().isEmpty() || food.hasAction("Eat") ? food.interact("Eat") : null);
            if (eat != null && eat.accepted()) return ScriptLoopResult.afterMillis(actionDelay);
        }

        // Equipping is off unless equipLoadout is set, and by default it waits until out of
        // combat; at most one attempt is made per equipmentCheckMillis interval.
        boolean equipmentRefreshDue = context.config().getBoolean("equipLoadout", false)
                && (context.config().getBoolean("equipDuringCombat", false) || !context.api().combat().inCombat())
                && now - lastEquipCheckMillis >= Math.max(250, getConfigInt(context, "equipmentCheckMillis", 1200));
        if (equipmentRefreshDue) {
            ActionResult equip = null;
            List<String> equipItems = getConfigList(context, "equipmentItems");
            if (!equipItems.isEmpty()) equip = context.api().equipment().equip(equipItems.toArray(String[]::new));
            // Stamped whether or not anything was equipped, so a rejected or empty attempt is not
            // retried on every loop.
            lastEquipCheckMillis = now;
            if (equip != null && equip.accepted()) return ScriptLoopResult.afterMillis(actionDelay);
        }

        boolean combatPotionAction = false;
        if (!context.config().getBoolean("enableCombatPotions", true)) {
            combatPotionsActive = false;
        } else {
            List<String> potionNames = getConfigList(context, "combatPotionNames");
            if (potionNames.isEmpty()) {
                combatPotionsActive = false;
            } else {
                // Because lastCombatPotionMillis is set when a round ends, the refresh is counted
                // from the end of the last round, with a minimum of five seconds.
                int refresh = Math.max(5000, getConfigInt(context, "combatPotionRefreshMillis", 300000));
                if (!combatPotionsActive && now - lastCombatPotionMillis >= refresh) { combatPotionsActive = true; potionIndex = 0; }
                if (combatPotionsActive) {
                    Item potion;
                    // Drinks at most one potion per loop: names not found in the inventory, or
                    // whose Drink is rejected, are skipped. With names A, B, C, the first loop
                    // drinks A (index 1); the next finds no B and drinks C (index 3); the third
                    // reaches index 3, ends the round and returns no action.
                    do {
                        if (potionIndex >= potionNames.size()) { combatPotionsActive = false; lastCombatPotionMillis = now; break; }
                        potion = findFirstItem(context, List.of(potionNames.get(potionIndex++)), true);
                    } while (potion == null || !potion.interact("Drink").accepted());
                    // Still active only if a potion was drunk; running out of names ends the round.
                    combatPotionAction = combatPotionsActive;
                }
            }
        }
        if (combatPotionAction) return ScriptLoopResult.afterMillis(actionDelay);

        boolean prayerAction = false;
        if (context.config().getBoolean("enablePrayer", false)) {
            List<String> prayers = getConfigList(context, "prayerNames");
            if (prayers.isEmpty()) {
                activePrayers.clear();
            } else {
                // Blank names are dropped after normalizing, so desired holds only real keys.
                Set<String> desired = new HashSet<>();
                for (String configuredPrayerName : prayers) {
                    String key = Text.normalize(configuredPrayerName);
                    if (!key.isEmpty()) desired.add(key);
                }
                // Forgets prayers that are no longer in the configuration, so editing the list
                // cannot leave stale entries that block re-enabling.
                activePrayers.retainAll(desired);
                boolean outOfPoints = context.api().prayer().getPoints() <= 0;
                if (!desired.isEmpty() && (!activePrayers.containsAll(desired) || outOfPoints)) {
                    if (outOfPoints) {
                        // Once points are gone the game switches prayers off: forget them, so they are
                        // enabled again when points return, and do not spam prayer actions.
                        activePrayers.clear();
                    } else {
                        int interval = Math.max(1000, getConfigInt(context, "prayerCheckMillis", 5000));
                        // Enables at most one missing prayer per loop. A success does not stamp
                        // the timer, so the next loop can enable the following prayer at once; a
                        // pass with no success waits the full interval before retrying.
                        if (now - lastPrayerCheckMillis >= interval) {
                            ActionResult prayerResult = null;
                            for (String configuredPrayerName : prayers) {
                                String key = Text.normalize(configuredPrayerName);
                                if (key.isEmpty() || activePrayers.contains(key)) continue;
                                prayerResult = context.api().prayer().enable(configuredPrayerName);
                                if (prayerResult.accepted()) {
                                    activePrayers.add(key);
                                    prayerAction = true;
                                    break;
                                }
                            }
                            if (!prayerAction) {
                                lastPrayerCheckMillis = now;
                                // Only the last attempted prayer's rejection message is logged,
                                // once per interval.
                                if (prayerResult != null && !prayerResult.accepted()) {
                                    context.log("Prayer is configured, but this adapter rejected the prayer action: " + prayerResult.message());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            activePrayers.clear();
        }
        // Skipped in a loop where a prayer was just enabled. The timer is stamped before drinking,
        // so whether a potion is found or not, only one attempt is made per refresh interval.
        if (!prayerAction && context.config().getBoolean("enablePrayerPotions", false)
                && now - lastPrayerPotionMillis >= Math.max(5000, getConfigInt(context, "prayerPotionRefreshMillis", 180000))) {
            Item prayerPotion = findFirstItem(context, getConfigList(context, "prayerPotionNames"), true);
            lastPrayerPotionMillis = now;
            prayerAction = prayerPotion != null && (prayerPotion.getActions().isEmpty() || prayerPotion.hasAction("Drink")) && prayerPotion.interact("Drink").accepted();
        }
        if (prayerAction) return ScriptLoopResult.afterMillis(actionDelay);

        boolean moved = false;
        // Walks back only once the anchor is known and the player is more than maxAnchorDistance
        // tiles away; with the default 14, a distance of 15 triggers the walk.
        if (context.config().getBoolean("returnToAnchor", false) && isValidPoint(anchor)) {
            int maxDistance = Math.max(1, getConfigInt(context, "maxAnchorDistance", 14));
            if (context.api().pathing().distanceTo(anchor) > maxDistance) {
                if (context.api().pathing().walkToTile(anchor).accepted()) moved = true;
                else if (now - lastAnchorWarnMillis >= 15000) {
                    context.log("Return-to-anchor is configured, but walking is not hooked for this adapter yet.");
                    lastAnchorWarnMillis = now;
                }
            }
        }
        // The longer wait after a walk gives the player time to move before distance is measured
        // again.
        if (moved) return ScriptLoopResult.afterMillis(1200);

        boolean buried = false;
        if (context.config().getBoolean("buryBones", false)) {
            // Buries the first inventory item whose name isBones accepts, one per loop.
            Item bonesItem = context.api().inventory().query().filter(MonsterKillerScript::isBones).first();
            buried = bonesItem != null && bonesItem.interact("Bury").accepted();
        }
        if (buried) return ScriptLoopResult.afterMillis(actionDelay);

        List<String> lootFilters = getConfigList(context, "lootNames");
        boolean buryBones = context.config().getBoolean("buryBones", false);
        List<GroundItem> loot = List.of();
        // With buryBones on, bones on the ground are gathered even when lootNames is empty.
        if (!lootFilters.isEmpty() || buryBones) {
            int radius = Math.max(1, getConfigInt(context, "lootRadius", 8));
            WorldPoint playerLoc = context.api().game().getLocation();
            loot = context.api().groundItems().query()
                    .filter(gi -> matchesLootFilter(gi, lootFilters)
                            || (buryBones && isBones(gi)))
                    .within(radius).list().stream()
                    .sorted(Comparator.comparingInt((GroundItem gi) -> gi.distanceTo(playerLoc))
                            .thenComparing(gi -> buryBones && !isBones(gi)))
                    .toList();
        }
        boolean lootedOrAttemptedLoot = false;
        for (GroundItem item : loot) {
            // With a full inventory, only a non-bone item whose id or name is already held is
            // still picked up; the first accepted Take ends the search.
            if (!context.api().inventory().isFull()
                    || (!isBones(item) && context.api().inventory().contains(i -> i.getId() == item.getId()
                    || Text.equals(i.getName(), item.getName())))) {
                if (item.interact("Take").accepted()) {
                    lootedOrAttemptedLoot = true;
                    break;
                }
            }
        }
        if (lootedOrAttemptedLoot) return ScriptLoopResult.afterMillis(actionDelay);

        if (context.config().getBoolean("attackOnlyIfIdle", true)) {
            // Hold off on a new target for a while after a successful attack click.
            long postAttackLockMillis = Math.max(3000, getConfigInt(context, "postAttackLockMillis", 4500));
            boolean recentlyAttacked = !targetKey.isBlank() && now - lastAttackMillis < postAttackLockMillis;
            // Being in combat or animating counts as activity and refreshes the grace timer, so
            // the idle grace is measured from when fighting actually stopped.
            if (context.api().combat().inCombat()
                    || context.api().players().getLocal().isAnimating()) {
                lastCombatActivityMillis = now;
                return ScriptLoopResult.afterMillis(loopMillis);
            }
            Npc currentTarget = targetKey.isBlank() ? null : context.api().npcs().query().filter(npc -> targetKey.equals(buildNpcKey(npc))).alive().first();
            if (currentTarget == null) targetKey = "";
            // If the tracked NPC is gone but the attack was within the lock, another attack is not
            // started yet, since the previous click may still be taking effect.
            if (currentTarget == null && recentlyAttacked) {
                lastCombatActivityMillis = now;
                return ScriptLoopResult.afterMillis(loopMillis);
            }
            if (currentTarget != null) {
                // A target health of 0 or 100 is not taken as proof of a fight, so an untouched or
                // dead NPC does not hold the loop.
                boolean fightOngoing = currentTarget.isInteractingWithLocalPlayer()
                        || currentTarget.isAnimating()
                        || (currentTarget.getHealthPercentage() > 0 && currentTarget.getHealthPercentage() < 100);
                if (fightOngoing) {
                    lastCombatActivityMillis = now;
                    return ScriptLoopResult.afterMillis(loopMillis);
                }
                if (now - lastAttackMillis < postAttackLockMillis) return ScriptLoopResult.afterMillis(loopMillis);
            }
            // Wait a short grace period after the last combat activity.
            int idleGrace = Math.max(1000, getConfigInt(context, "combatIdleGraceMillis", 1500));
            if (now - lastCombatActivityMillis < idleGrace) return ScriptLoopResult.afterMillis(loopMillis);
        }
        long attackDelay = Math.max(300, getConfigInt(context, "minAttackDelayMillis", 600));
        // Applies whether or not attackOnlyIfIdle is set, so attacks are never closer than 300 ms
        // apart.
        if (now - lastAttackMillis < attackDelay) return ScriptLoopResult.afterMillis(loopMillis);

        List<String> npcNames = getNpcNames(context);
        int attackRadius = Math.max(1, getConfigInt(context, "attackRadius", 12));
        // Picks the nearest living NPC within the radius that has one of the configured names and
        // offers Attack.
        Npc npc = context.api().npcs().query()
                .withName(npcNames.toArray(String[]::new))
                .withOption("Attack")
                .alive()
                .within(attackRadius)
                .nearestFirst();

        if (npc == null) {
            String npcList = String.join(", ", getNpcNames(context));
            boolean fellBackToDefault = getConfigList(context, "npcNames").isEmpty();
            if (fellBackToDefault) npcList += " (default; npcNames is empty)";
            // With stopIfNoNpc the script asks to stop; otherwise the miss is logged at most every
            // five seconds.
            if (context.config().getBoolean("stopIfNoNpc", false)) context.requestStop("NPC not found: " + npcList);
            else if (now - lastNpcMissingLogMillis >= 5000) {
                context.log("NPC not found nearby: " + npcList);
                lastNpcMissingLogMillis = now;
            }
            return ScriptLoopResult.afterMillis(loopMillis);
        }

        if (npc.interact("Attack").accepted()) {
            // Both timers start on the attack, so the post-attack lock and the idle grace are
            // measured from this click.
            lastCombatActivityMillis = lastAttackMillis = now;
            targetKey = buildNpcKey(npc);
        }
        return ScriptLoopResult.afterMillis(loopMillis);
    }

    private static List<String> getNpcNames(ScriptContext context) {
        List<String> names = getConfigList(context, "npcNames");
        // An empty npcNames list falls back to Rock Crab, which matches the default configuration.
        return names.isEmpty() ? List.of("Rock Crab") : names;
    }

    private void refreshAnchor(ScriptContext context) {
        // Once an anchor is set it stays, so calling this on every loop only fills it in the first
        // time a valid location is read.
        if (isValidPoint(anchor)) return;
        WorldPoint location = context.api().game().getLocation();
        if (isValidPoint(location)) anchor = location;
    }

    /**
     * Tries the entries in configured order and returns the first one held, so list order acts as
     * priority.
     */
    private static Item findFirstItem(ScriptContext context, List<String> namesOrIds, boolean stripDoseSuffix) {
        for (String value : namesOrIds) {
            Item item = findItemByIdOrName(context, value, stripDoseSuffix);
            if (item != null) return item;
        }
        return null;
    }

    /**
     * An entry that parses as an integer is looked up only by item id and never by name.
     */
    private static Item findItemByIdOrName(ScriptContext context, String idOrName, boolean stripDoseSuffix) {
        if (idOrName == null || idOrName.isBlank()) return null;
        String clean = idOrName.trim();
        try {
            int itemId = Integer.parseInt(clean);
            return context.api().inventory().getItem(new int[]{itemId});
        } catch (NumberFormatException ignored) {
        }
        return context.api().inventory().query().first(item -> {
            String itemName = Text.normalize(item.getName());
            String wanted = Text.normalize(clean);
            if (itemName.equals(wanted)) return true;
            // With stripDoseSuffix, a trailing count such as (3) is removed from both sides, so an
            // inventory item named with (3) at the end matches the configured name without it.
            return stripDoseSuffix && stripCountSuffix(itemName).equals(stripCountSuffix(wanted));
        });
    }

    private static List<String> getConfigList(ScriptContext context, String key) {
        String raw = context.config().get(key, "");
        if (raw.isBlank()) return List.of();
        // Splits on comma, semicolon, pipe or newline and drops blank pieces; "Shark; Lobster|"
        // gives [Shark, Lobster].
        String[] parts = raw.split("[,;|\\n]");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String cleaned = part.trim();
            if (!cleaned.isEmpty()) result.add(cleaned);
        }
        return result;
    }

    private static int getConfigInt(ScriptContext context, String key, int fallback) {
        try {
            // A value that fails to parse yields the fallback instead of stopping the loop.
            return context.config().getInt(key, fallback);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A numeric filter matches only an equal item id, while a text filter matches any normalized
     * name containing it, so "Coins" also matches longer names that include it.
     */
    private static boolean matchesLootFilter(GroundItem gi, List<String> filters) {
        String giName = Text.normalize(gi.getName());
        for (String filter : filters) {
            String cleaned = filter.trim();
            if (cleaned.isEmpty()) continue;
            try {
                if (Integer.parseInt(cleaned) == gi.getId()) return true;
            } catch (NumberFormatException ignored) {
                String wanted = Text.normalize(cleaned);
                if (!wanted.isEmpty() && giName.contains(wanted)) return true;
            }
        }
        return false;
    }

    /**
     * (0, 0) counts as unknown; the plane is not checked.
     */
    private static boolean isValidPoint(WorldPoint point) {
        return point != null && (point.x() != 0 || point.y() != 0);
    }

    private static boolean isBones(Entity entity) {
        String name = Text.normalize(entity.getName());
        // Matches a name of exactly bones or one ending in " bones", but not names that merely
        // start with bones.
        return name.equals("bones") || name.endsWith(" bones");
    }

    private static String buildNpcKey(Npc npc) {
        // A non-negative index is used as the identity; otherwise the key includes the tile and
        // plane, so it changes whenever that NPC moves.
        if (npc.getIndex() >= 0) {
            return "index:" + npc.getIndex() + ":id:" + npc.getId() + ":name:" + Text.normalize(npc.getName());
        }
        return "id:" + npc.getId()
                + ":name:" + Text.normalize(npc.getName())
                + ":x:" + npc.getWorldX()
                + ":y:" + npc.getWorldY()
                + ":plane:" + npc.getPlane();
    }

    private static String stripCountSuffix(String text) {
        // Removes only a parenthesized number at the very end of the text, together with any
        // whitespace before it.
        return text.replaceAll("\\s*\\(\\d+\\)$", "").trim();
    }
}
