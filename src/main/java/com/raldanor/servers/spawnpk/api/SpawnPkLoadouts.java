/*
 * Drives a bank-based loadout toward the item lists stored in config under the given keys, taking
 * one action per prepare call. Config text is parsed into merged LoadoutItem requirements. These
 * are compared with the game state's inventory and worn equipment by id or by normalized name.
 * prepare first types any amount left in pendingQuantity. With the bank closed it equips carried
 * gear or opens a bank; with it open it leaves noted mode, deposits surplus, withdraws missing
 * equipment and then inventory, and finally closes the bank. Every call is rejected unless the
 * teleporter reports the player at home.
 */
package com.raldanor.servers.spawnpk.api;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.game.Bank;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.core.ActionResult;
import com.raldanor.core.GameItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds SpawnPK loadouts by depositing, withdrawing and equipping items from the bank.
 * Withdraw quantities other than 1, 5 and 10 are typed into the amount prompt on the next call.
 *
 * <p>Call {@link #prepare(String, String)} repeatedly from the owning state. Each call performs
 * at most one action.</p>
 */
public final class SpawnPkLoadouts {

    private final ScriptContext context;
    private final SpawnPkTeleporter teleporter;
    /**
     * Amount still to be typed into the withdraw prompt. withdrawItem sets it only for accepted
     * amounts other than 1, 5 and 10, and the next prepare or reset clears it.
     */
    private Integer pendingQuantity;

    public SpawnPkLoadouts(ScriptContext context, SpawnPkTeleporter teleporter) {
        this.context = context;
        this.teleporter = teleporter;
    }

    /** True when at least one inventory or equipment item is configured. */
    public boolean isConfigured(String inventoryKey, String equipmentKey) {
        return !inventoryItems(inventoryKey).isEmpty() || !equipmentItems(equipmentKey).isEmpty();
    }

    /** True when every configured inventory item is currently in the inventory. */
    public boolean hasInventory(String key) {
        // An empty configuration counts as owned here; only isReady also demands that something is
        // configured.
        return allOwned(inventoryItems(key), context.api().state().inventoryItems());
    }

    /** True when every configured equipment item is currently worn. */
    public boolean hasEquipment(String key) {
        return allOwned(equipmentItems(key), context.api().state().equipmentItems());
    }

    /** True when configured inventory and equipment are both complete and worn. */
    public boolean isReady(String inventoryKey, String equipmentKey) {
        var inventory = inventoryItems(inventoryKey);
        var equipment = equipmentItems(equipmentKey);
        return (!inventory.isEmpty() || !equipment.isEmpty())
                && allOwned(inventory, context.api().state().inventoryItems())
                && allOwned(equipment, context.api().state().equipmentItems());
    }

    /** Configured inventory requirements. */
    public List<LoadoutItem> inventoryItems(String key) {
        // Both lists come from configuredItems, so inventory and equipment differ only by the
        // config key the caller passes.
        return configuredItems(key);
    }

    /** Configured equipment requirements. */
    public List<LoadoutItem> equipmentItems(String key) {
        return configuredItems(key);
    }

    /**
     * Performs one step towards the configured loadout per call.
     * With the bank open, unneeded items are deposited first, then missing equipment is
     * withdrawn, then missing inventory items.
     */
    public ActionResult prepare(String inventoryKey, String equipmentKey) {
        var inventory = inventoryItems(inventoryKey);
        var equipment = equipmentItems(equipmentKey);
        if (inventory.isEmpty() && equipment.isEmpty()) {
            return ActionResult.rejected("Configure an inventory or equipment loadout first");
        }
        if (!teleporter.isAtHome()) {
            return ActionResult.rejected("SpawnPK loadouts can only be prepared at home");
        }
        // The previous call's withdraw left an amount to enter, so this call only types it (for
        // example "3" after withdrawing 3). It is cleared first so it is typed once.
        if (pendingQuantity != null) {
            int quantity = pendingQuantity;
            pendingQuantity = null;
            return context.api().keyboard().type(Integer.toString(quantity), true);
        }

        Bank bank = context.api().bank();
        if (!bank.isOpen()) {
            // First equip anything already carried but not worn. Once the bank is open, unneeded
            // items are deposited before anything is withdrawn.
            LoadoutItem carriedEquipment = firstShortage(equipment, context.api().state().equipmentItems());
            // Only the first equipment shortfall that is found in the inventory is equipped; later
            // ones follow on later calls.
            if (carriedEquipment != null) {
                Item item = context.api().inventory().query()
                        .filter(inv -> carriedEquipment.matches(inv.getId(), inv.getName()))
                        .first();
                if (item != null) return context.api().equipment().equip(item);
            }

            // Readiness is checked after equipping, so a loadout whose items are all carried
            // finishes without opening the bank.
            if (isReady(inventoryKey, equipmentKey)) {
                return ActionResult.accepted("SpawnPK loadout is ready");
            }
            // If the open action is not accepted, the nearest booth or chest is tried, then the
            // nearest banker. Each uses its Bank action when listed, otherwise its first menu
            // action. With neither present, the unaccepted open result is returned.
            ActionResult openAction = context.api().bank().openBankAction();
            if (openAction.accepted()) {
                return openAction;
            }

            GameObject booth = context.api().gameObjects().query()
                    .withName("Bank booth", "Bank chest")
                    .nearestFirst();
            if (booth != null) {
                return booth.hasAction("Bank")
                        ? booth.interact("Bank")
                        : booth.interact(1);
            }

            Npc banker = context.api().npcs().query()
                    .withName("Trading Clerk", "Banker")
                    .nearestFirst();
            if (banker != null) {
                return banker.hasAction("Bank")
                        ? banker.interact("Bank")
                        : banker.interact(1);
            }
            return openAction;
        }

        // Noted mode is switched off before any deposit or withdraw, matching the ITEM mode that
        // withdrawItem requests.
        if (bank.isNotedWithdrawMode()) {
            return bank.withdrawAsItem();
        }

        List<GameItem> owned = context.api().state().inventoryItems();
        List<GameItem> wornEquipment = context.api().state().equipmentItems();
        // Keeps one entry per id, or per normalized name when the id is not positive, in the same
        // form as LoadoutItem.key, so each item is judged once.
        Map<String, GameItem> uniqueInventory = new LinkedHashMap<>();
        for (GameItem item : owned) {
            uniqueInventory.putIfAbsent(item.id() > 0 ? "id:" + item.id() : "name:" + normalize(item.name()), item);
        }
        LoadoutItem deposit = null;
        for (GameItem item : uniqueInventory.values()) {
            // keep is the configured inventory quantity plus equipment still not worn. With
            // inventory rope:3 and 5 rope carried, keep is 3, so all 5 are deposited and 3 are
            // withdrawn later. Carried unworn boots under equipment boots:1 give keep 1 and stay.
            int keep = 0;
            LoadoutItem inventoryMatch = findMatch(item, inventory);
            if (inventoryMatch != null) keep += inventoryMatch.quantity();
            LoadoutItem equipmentMatch = findMatch(item, equipment);
            if (equipmentMatch != null) {
                keep += Math.max(0, equipmentMatch.quantity() - countOwned(equipmentMatch, wornEquipment));
            }
            if (countSameItem(item, owned) > keep) {
                deposit = new LoadoutItem(item.id(), item.name(), countSameItem(item, owned));
                break;
            }
        }
        if (deposit != null) {
            // The whole carried amount is deposited rather than only the surplus, by id when known
            // and otherwise by name.
            return deposit.id() > 0 ? bank.depositAll(deposit.id()) : bank.depositAll(deposit.name());
        }

        // missingCount subtracts worn and carried copies, so equipment already in the inventory is
        // not withdrawn again; it is equipped after the bank closes.
        LoadoutItem missingEquipment = equipment.stream()
                .filter(item -> missingCount(item) > 0)
                .findFirst()
                .orElse(null);
        if (missingEquipment != null) {
            return withdrawItem(bank, missingEquipment, missingCount(missingEquipment));
        }
        LoadoutItem missingInventory = firstShortage(inventory, context.api().state().inventoryItems());
        if (missingInventory != null) {
            // Shortfall is configured minus carried quantity, never negative.
            int amount = Math.max(0, missingInventory.quantity()
                    - countOwned(missingInventory, context.api().state().inventoryItems()));
            return withdrawItem(bank, missingInventory, amount);
        }
        // Nothing is left to deposit or withdraw, so the bank closes and the next call equips
        // carried gear or reports ready.
        return bank.closeBank();
    }

    /** Clears any pending custom withdraw quantity. */
    public void reset() {
        pendingQuantity = null;
    }

    /**
     * Amounts of zero or less report success without acting. 1, 5 and 10 are left to the withdraw
     * call itself; any other accepted amount is stored for the next prepare to type.
     */
    private ActionResult withdrawItem(Bank bank, LoadoutItem item, int quantity) {
        if (quantity <= 0) {
            return ActionResult.accepted("Loadout item is already owned: " + item.displayName());
        }
        ActionResult action = item.id() > 0
                ? bank.withdraw(item.id(), quantity, Bank.WithdrawMode.ITEM)
                : bank.withdraw(item.name(), quantity, Bank.WithdrawMode.ITEM);
        if (action.accepted() && quantity != 1 && quantity != 5 && quantity != 10) {
            pendingQuantity = quantity;
        }
        return action;
    }

    /**
     * For example, boots:2 with one worn and one carried gives 0.
     */
    private int missingCount(LoadoutItem item) {
        int worn = countOwned(item, context.api().state().equipmentItems());
        int carried = countOwned(item, context.api().state().inventoryItems());
        return Math.max(0, item.quantity() - worn - carried);
    }

    /**
     * A null or blank key, or an absent config value (read with an empty default), yields an empty
     * list.
     */
    private List<LoadoutItem> configuredItems(String key) {
        if (key == null || key.isBlank()) return List.of();
        return parse(context.config().get(key, ""));
    }

    /**
     * Splits on comma, semicolon, pipe or newline and skips blank pieces. Entries with the same
     * key are merged by adding quantities, keeping the first id and name, so "rope:2, Rope;rope:4"
     * gives one rope entry of 7. The result is unmodifiable, in first-seen order.
     */
    public static List<LoadoutItem> parse(String text) {
        if (text == null || text.isBlank()) return List.of();
        Map<String, LoadoutItem> merged = new LinkedHashMap<>();
        for (String piece : text.split("[,;|\\n]", -1)) {
            LoadoutItem item = LoadoutItem.parse(piece);
            if (item != null) {
                merged.merge(item.key(), item, (existing, added) ->
                        new LoadoutItem(existing.id(), existing.name(), existing.quantity() + added.quantity()));
            }
        }
        return List.copyOf(merged.values());
    }

    private static boolean allOwned(List<LoadoutItem> wanted, List<GameItem> owned) {
        for (LoadoutItem item : wanted) {
            if (countOwned(item, owned) < item.quantity()) return false;
        }
        return true;
    }

    /**
     * Returns the first entry in configured order whose owned count is below its quantity, or
     * null.
     */
    private static LoadoutItem firstShortage(List<LoadoutItem> wanted, List<GameItem> owned) {
        for (LoadoutItem item : wanted) {
            if (countOwned(item, owned) < item.quantity()) return item;
        }
        return null;
    }

    private static LoadoutItem findMatch(GameItem item, List<LoadoutItem> wanted) {
        for (LoadoutItem entry : wanted) {
            if (entry.matches(item.id(), item.name())) return entry;
        }
        return null;
    }

    /**
     * Sums quantities over every matching slot, so a stack of 10 plus two single items counts 12.
     */
    private static int countOwned(LoadoutItem wanted, List<GameItem> owned) {
        return owned.stream()
                .filter(item -> wanted.matches(item.id(), item.name()))
                .mapToInt(GameItem::quantity)
                .sum();
    }

    /**
     * Unlike countOwned, the owned item decides the test: its id when positive, otherwise its
     * normalized name.
     */
    private static int countSameItem(GameItem wanted, List<GameItem> owned) {
        return owned.stream()
                .filter(item -> wanted.id() > 0
                        ? item.id() == wanted.id()
                        : normalize(item.name()).equals(normalize(wanted.name())))
                .mapToInt(GameItem::quantity)
                .sum();
    }

    static String normalize(String value) {
        if (value == null) return "";
        return value.replaceAll("@[^@]+@", "")
                .replaceAll("<[^>]+>", "")
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    public record LoadoutItem(int id, String name, int quantity) {
        /**
         * A null name becomes empty and quantities below 1 become 1. Without a positive id or a
         * non-blank name, construction throws IllegalArgumentException.
         */
        public LoadoutItem {
            name = name == null ? "" : name.trim();
            quantity = Math.max(1, quantity);
            if (id <= 0 && name.isBlank()) {
                throw new IllegalArgumentException("Loadout item requires an id or name");
            }
        }

        public String displayName() {
            return name.isBlank() ? Integer.toString(id) : name;
        }

        /**
         * A positive id always wins, so id entries never match by name.
         */
        String key() {
            return id > 0 ? "id:" + id : "name:" + normalize(name);
        }

        boolean matches(int otherId, String otherName) {
            return id > 0 ? otherId == id : normalize(otherName).equals(normalize(name));
        }

        /**
         * Text before the first colon is the item and text after it is the quantity. The quantity
         * defaults to 1 when it is missing, non-numeric or not positive. A positive integer item
         * becomes an id entry, anything else a name entry: "123:2" is id 123 x2, "rope:x" is rope
         * x1, and ":5" is not split and becomes the name ":5".
         */
        static LoadoutItem parse(String raw) {
            if (raw == null || raw.isBlank()) return null;
            String value = raw.trim();
            int quantity = 1;
            int split = value.indexOf(':');
            if (split > 0) {
                String left = value.substring(0, split).trim();
                String right = value.substring(split + 1).trim();
                value = left;
                quantity = positiveInt(right, 1);
            }
            int id = positiveInt(value, -1);
            return id > 0 ? new LoadoutItem(id, "", quantity) : new LoadoutItem(-1, value, quantity);
        }

        /**
         * Zero, negatives, non-numbers and values outside int range all give the fallback.
         */
        private static int positiveInt(String value, int fallback) {
            try {
                int parsed = Integer.parseInt(value);
                return parsed > 0 ? parsed : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}
