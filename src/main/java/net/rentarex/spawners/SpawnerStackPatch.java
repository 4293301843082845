/*
 * Adds stack merging to spawner placement. Right-clicking with, or placing, a spawner item against
 * a tracked spawner of the same type adds to that stack instead of creating a new block, and the
 * held item is reduced to match. All plugin state is reached by reflection on the plugin object:
 * the stacks map keyed by block location, the item amount key, and private methods such as
 * itemType, createSpawnerItem, changed, hasBypass and msg. The handlers find a target stack,
 * canMerge checks ownership, and mergeInto cancels the event, consumes from the hand and writes
 * the new amount. The public entry points swallow failures and report them as not handled.
 */
package net.rentarex.spawners;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

/**
 * Runtime behavior patch for stack-aware placement, right-click merge and stack-aware consumption.
 *
 * The logical stack amount of an item is its physical ItemStack amount multiplied by the
 * optional spawner-stack amount stored in the item's persistent data.
 */
public final class SpawnerStackPatch {
    private SpawnerStackPatch() {
    }

    /**
     * The result is never below 1, even for a null item or a reflection failure. For example, 3
     * items each storing 16 give 48, and products above Integer.MAX_VALUE are capped.
     */
    public static int logicalItemAmount(Object plugin, Object item) {
        if (item == null) return 1;
        try {
            int physical = Math.max(1, ((Number) item.getClass().getMethod("getAmount").invoke(item)).intValue());
            int virtual = Math.max(1, readVirtualAmount(plugin, item));
            long result = (long) physical * virtual;
            return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, result));
        } catch (Throwable ignored) {
            return 1;
        }
    }

    public static void consume(Object plugin, Object player, Object hand, int amount) {
        if (plugin == null || player == null || hand == null || amount <= 0) return;
        try {
            Object inventory = player.getClass().getMethod("getInventory").invoke(player);
            // The hand is matched by its string form, so anything other than OFF_HAND is treated
            // as the main hand.
            boolean off = "OFF_HAND".equals(String.valueOf(hand));
            Object item = inventory.getClass().getMethod(off ? "getItemInOffHand" : "getItemInMainHand").invoke(inventory);
            if (item == null) return;

            int current = logicalItemAmount(plugin, item);
            // Example: 2 items storing 10 each make 20 logical units; consuming 5 leaves 15, while
            // consuming 20 or more clears the hand to air.
            int remaining = Math.max(0, current - amount);
            if (remaining <= 0) {
                setHand(inventory, off, makeAir());
                return;
            }

            // Rebuild the spawner item with the remaining amount; otherwise fall back to the plain stack size.
            Object type = invokePrivate(plugin, "itemType", 1, item);
            if (type != null) {
                Object owner = player.getClass().getMethod("getUniqueId").invoke(player);
                String name = String.valueOf(player.getClass().getMethod("getName").invoke(player));
                // The rebuilt item carries the remaining logical amount and the player as owner.
                // If itemType or createSpawnerItem is absent, invokePrivate throws, the catch ends
                // the method, and the hand is left unchanged.
                Object rebuilt = invokePrivate(plugin, "createSpawnerItem", 4, type, remaining, owner, name);
                if (rebuilt != null) {
                    setHand(inventory, off, rebuilt);
                    return;
                }
            }

            // Reached only when itemType or createSpawnerItem returns null; the logical remainder
            // then becomes the physical stack size.
            item.getClass().getMethod("setAmount", int.class).invoke(item, remaining);
            setHand(inventory, off, item);
        } catch (Throwable ignored) {
            // Best effort only.
        }
    }

    public static boolean handleRightClick(Object plugin, Object event) {
        try {
            Object action = event.getClass().getMethod("getAction").invoke(event);
            // Only block right-clicks are considered. A false return leaves the event to normal
            // handling.
            if (!"RIGHT_CLICK_BLOCK".equals(String.valueOf(action))) return false;

            Object item = event.getClass().getMethod("getItem").invoke(event);
            if (!isSpawnerItem(item)) return false;
            Object type = invokePrivate(plugin, "itemType", 1, item);
            if (type == null) return false;

            Object player = event.getClass().getMethod("getPlayer").invoke(event);

            Object clicked = event.getClass().getMethod("getClickedBlock").invoke(event);
            if (clicked == null) return false;

            Map<?, ?> stacks = getStacks(plugin);
            // With no tracked stacks there is nothing to merge into, so normal placement proceeds.
            if (stacks == null || stacks.isEmpty()) return false;

            Object clickedLoc = clicked.getClass().getMethod("getLocation").invoke(clicked);
            // The lookup relies on the map using block locations as keys, with equals matching the
            // clicked block's location.
            Object existing = stacks.get(clickedLoc);
            // Clicking directly on a stack of the same type merges the whole logical amount held.
            // Against a different owner without bypass, the event is cancelled and the
            // different-owner message is sent.
            if (existing != null && Objects.equals(field(existing, "type"), type)) {
                if (!canMerge(plugin, player, existing)) {
                    event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
                    message(plugin, player, "different-owner");
                    return true;
                }
                return mergeInto(plugin, event, player, clickedLoc, existing, item, event.getClass().getMethod("getHand").invoke(event), logicalItemAmount(plugin, item));
            }

            // Otherwise the block where the spawner would appear is found from the clicked face,
            // and its six neighbours are searched for a stack that can take the merge.
            Object face = event.getClass().getMethod("getBlockFace").invoke(event);
            Object relative = getRelative(clicked, face);
            if (relative == null) return false;

            Object targetBlock = findAdjacentSame(stacks, relative, type, plugin, player);
            if (targetBlock == null) return false;

            Object targetLoc = targetBlock.getClass().getMethod("getLocation").invoke(targetBlock);
            Object targetStack = stacks.get(targetLoc);
            if (targetStack == null) return false;
            // Like a direct click, an adjacent right-click merge offers the full logical amount
            // held.
            return mergeInto(plugin, event, player, targetLoc, targetStack, item, event.getClass().getMethod("getHand").invoke(event), logicalItemAmount(plugin, item));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs after a spawner block has been placed. If a neighbouring same-type stack accepts the
     * merge, the placement is cancelled and one unit is added.
     */
    public static boolean handleAdjacentPlace(Object plugin, Object event) {
        try {
            Object block = event.getClass().getMethod("getBlockPlaced").invoke(event);
            if (block == null || !"SPAWNER".equals(materialName(block))) return false;

            Object player = event.getClass().getMethod("getPlayer").invoke(event);
            Object item = event.getClass().getMethod("getItemInHand").invoke(event);
            Object type = invokePrivate(plugin, "itemType", 1, item);
            if (type == null) return false;

            Map<?, ?> stacks = getStacks(plugin);
            Object target = findAdjacentSame(stacks, block, type, plugin, player);
            if (target == null) return false;

            Object loc = target.getClass().getMethod("getLocation").invoke(target);
            Object existing = stacks.get(loc);
            if (existing == null) return false;
            // The amount is fixed at 1 here, unlike right-click merges.
            return mergeInto(plugin, event, player, loc, existing, item, event.getClass().getMethod("getHand").invoke(event), 1);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * With stacking disabled it returns false without cancelling. Otherwise the event is always
     * cancelled, even when the stack is full. Example: current 998, max 1000 and amount 5 add 2,
     * consume 2 from the hand and leave the stack at 1000.
     */
    private static boolean mergeInto(Object plugin, Object event, Object player, Object loc, Object existing, Object item, Object hand, int amount) throws Exception {
        Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
        if (!getBoolean(cfg, "stack.enabled", true)) return false;

        int current = ((Number) field(existing, "amount")).intValue();
        // A configured max below 1 is raised to 1.
        int max = Math.max(1, getInt(cfg, "stack.max-stack", 1000));
        event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
        if (current >= max) {
            message(plugin, player, "max-stack");
            return true;
        }
        int add = Math.min(Math.max(1, amount), max - current);
        // The hand is consumed before the amount field is written. The plugin's changed method
        // then receives the location and the stack.
        consume(plugin, player, hand, add);
        setField(existing, "amount", current + add);
        invokePrivate(plugin, "changed", 2, loc, existing);
        // The stacked message shows the new total through %amount%.
        message(plugin, player, "stacked", "%amount%", String.valueOf(current + add));
        return true;
    }

    /**
     * Merging is allowed when the owner check is turned off, when the stack's owner equals the
     * player's UUID, or when hasBypass returns true. If hasBypass is absent, the exception reaches
     * the caller.
     */
    private static boolean canMerge(Object plugin, Object player, Object existing) throws Exception {
        Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
        if (!getBoolean(cfg, "stack.prevent-different-owner-stack", true)) return true;
        if (Objects.equals(field(existing, "owner"), player.getClass().getMethod("getUniqueId").invoke(player))) return true;
        Object bypass = invokePrivate(plugin, "hasBypass", 1, player);
        return bypass instanceof Boolean && (Boolean) bypass;
    }

    /**
     * Neighbours are tried in a fixed order: north, south, east, west, up, down. The first spawner
     * block whose tracked stack matches the type and passes canMerge is returned.
     */
    private static Object findAdjacentSame(Map<?, ?> stacks, Object block, Object type, Object plugin, Object player) throws Exception {
        if (stacks == null) return null;
        Class<?> faceClass = Class.forName("org.bukkit.block.BlockFace");
        String[] names = {"NORTH", "SOUTH", "EAST", "WEST", "UP", "DOWN"};
        Method relative = block.getClass().getMethod("getRelative", faceClass);
        for (String n : names) {
            Object face = faceClass.getField(n).get(null);
            Object b = relative.invoke(block, face);
            if (b == null || !"SPAWNER".equals(materialName(b))) continue;
            Object loc = b.getClass().getMethod("getLocation").invoke(b);
            Object st = stacks.get(loc);
            if (st == null) continue;
            if (!Objects.equals(field(st, "type"), type)) continue;
            if (!canMerge(plugin, player, st)) continue;
            return b;
        }
        return null;
    }

    /**
     * Returns the plugin's own map object through reflection, so lookups see the current stack
     * state.
     */
    private static Map<?, ?> getStacks(Object plugin) throws Exception {
        Field f = plugin.getClass().getDeclaredField("stacks");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(plugin);
    }

    /**
     * Returns 1 when the item has no meta, the key is absent or any step fails.
     */
    private static int readVirtualAmount(Object plugin, Object item) {
        try {
            Object hasMeta = item.getClass().getMethod("hasItemMeta").invoke(item);
            if (!(hasMeta instanceof Boolean) || !(Boolean) hasMeta) return 1;
            Object meta = item.getClass().getMethod("getItemMeta").invoke(item);
            if (meta == null) return 1;
            Object container = meta.getClass().getMethod("getPersistentDataContainer").invoke(meta);
            Field keyField = plugin.getClass().getDeclaredField("amountKey");
            keyField.setAccessible(true);
            Object key = keyField.get(plugin);
            Object integerType = Class.forName("org.bukkit.persistence.PersistentDataType").getField("INTEGER").get(null);
            // Every public two-argument get is tried. A call rejected with
            // IllegalArgumentException moves on to the next one, and the first numeric result
            // wins, floored at 1.
            for (Method m : container.getClass().getMethods()) {
                if (!m.getName().equals("get") || m.getParameterCount() != 2) continue;
                try {
                    Object result = m.invoke(container, key, integerType);
                    if (result instanceof Number) return Math.max(1, ((Number) result).intValue());
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return 1;
    }

    private static boolean isSpawnerItem(Object item) {
        try {
            Object type = item.getClass().getMethod("getType").invoke(item);
            return "SPAWNER".equals(String.valueOf(type));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On failure it returns an empty name, which never equals SPAWNER.
     */
    private static String materialName(Object block) {
        try {
            Object type = block.getClass().getMethod("getType").invoke(block);
            return String.valueOf(type);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * First tries getRelative looked up by the face's runtime class, which fails if that class is
     * a subclass of the declared type. The second attempt uses BlockFace directly.
     */
    private static Object getRelative(Object block, Object face) {
        try {
            Method m = block.getClass().getMethod("getRelative", face.getClass());
            return m.invoke(block, face);
        } catch (Throwable ignored) {
        }
        try {
            // Retry with the declared BlockFace parameter type.
            Class<?> faceClass = Class.forName("org.bukkit.block.BlockFace");
            Method m = block.getClass().getMethod("getRelative", faceClass);
            return m.invoke(block, face);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * An emptied hand is represented by a new ItemStack of AIR.
     */
    private static Object makeAir() throws Exception {
        Class<?> mat = Class.forName("org.bukkit.Material");
        Object air = mat.getField("AIR").get(null);
        return Class.forName("org.bukkit.inventory.ItemStack").getConstructor(mat).newInstance(air);
    }

    private static void setHand(Object inventory, boolean off, Object item) throws Exception {
        String method = off ? "setItemInOffHand" : "setItemInMainHand";
        Class<?> stackClass = Class.forName("org.bukkit.inventory.ItemStack");
        inventory.getClass().getMethod(method, stackClass).invoke(inventory, item);
    }

    /**
     * Reads a private field declared on the target's own class; inherited fields are not found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * When writing amount, the boxed Integer must be assignable to the field's type.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Calls the first method declared on the target's own class that has the given name and
     * parameter count and accepts the arguments. An argument mismatch raises
     * IllegalArgumentException, and the next candidate is tried. NoSuchMethodException is thrown
     * when none fits.
     */
    private static Object invokePrivate(Object target, String name, int paramCount, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != paramCount) continue;
            try {
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new NoSuchMethodException(name + "/" + paramCount);
    }

    private static boolean getBoolean(Object cfg, String path, boolean def) throws Exception {
        Object value = cfg.getClass().getMethod("getBoolean", String.class, boolean.class).invoke(cfg, path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    private static int getInt(Object cfg, String path, int def) throws Exception {
        Object value = cfg.getClass().getMethod("getInt", String.class, int.class).invoke(cfg, path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /**
     * Passes the replacements array as the third argument of the first three-parameter msg method.
     * If that method is absent or the call fails, nothing is sent.
     */
    private static void message(Object plugin, Object player, String key, String... replacements) {
        try {
            for (Method m : plugin.getClass().getDeclaredMethods()) {
                if (!m.getName().equals("msg") || m.getParameterCount() != 3) continue;
                m.setAccessible(true);
                m.invoke(plugin, player, key, replacements);
                return;
            }
        } catch (Throwable ignored) {
        }
    }
}
