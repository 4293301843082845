/*
 * Computes how many mobs a spawner produces per cycle and runs a developer-only cleanup of stacked
 * mob entities. Both entry points take the plugin and the sender as plain objects. They reach
 * configuration, persistent data and the server through reflection. Config values are read through
 * the getInt and getBoolean helpers, which fall back to the given default when the result has an
 * unexpected type.
 */
package net.rentarex.spawners;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

/**
 * Runtime helpers for spawn amount calculation and the developer test command.
 */
public final class RentarexRuntimePatch {
    private RentarexRuntimePatch() {
    }

    /**
     * The result is ceil(base × scale × randomMultiplier), clamped to 0..Integer.MAX_VALUE.
     * Example: min 4 and max 6 draw a base of 5; with stack 3, multiplying on and a multiplier of
     * 1.5, the result is ceil(22.5) = 23.
     */
    public static int calculateSpawnCount(Object plugin, Random random, int stackScale, double randomMultiplier) {
        // With no plugin, no random source or a non-positive multiplier, no mobs are spawned.
        if (plugin == null || random == null || randomMultiplier <= 0.0D) {
            return 0;
        }
        try {
            Object config = plugin.getClass().getMethod("getConfig").invoke(plugin);
            int min = getInt(config, "spawn.spawn-amount.min", 4);
            int max = getInt(config, "spawn.spawn-amount.max", 6);
            // A negative min is raised to 0, and a max below min collapses the range to min, so
            // nextInt always gets a positive bound.
            if (min < 0) min = 0;
            if (max < min) max = min;
            // The range is inclusive: min 4 and max 6 call nextInt(3), giving a base of 4, 5 or 6.
            int base = min + (max > min ? random.nextInt(max - min + 1) : 0);
            boolean multiplyByStack = getBoolean(config, "spawn.spawn-amount.multiply-by-spawner-stack", true);
            // A stack scale below 1 counts as 1, so an unstacked spawner still spawns its base
            // amount.
            long scale = multiplyByStack ? Math.max(1, stackScale) : 1L;
            // base * scale is computed as a long, so large stacks do not overflow int before the
            // final clamp.
            long calculated = (long) Math.ceil(base * scale * randomMultiplier);
            if (calculated <= 0L) return 0;
            return (int) Math.min(Integer.MAX_VALUE, calculated);
        } catch (Throwable ignored) {
            // If any reflective config read fails, the default 4..6 range is used and the stack
            // always multiplies, whatever the multiply setting says.
            long fallback = 4 + random.nextInt(3);
            long calculated = (long) Math.ceil(fallback * Math.max(1, stackScale) * randomMultiplier);
            if (calculated <= 0L) return 0;
            return (int) Math.min(Integer.MAX_VALUE, calculated);
        }
    }

    /**
     * Developer cleanup command: removes all entities carrying mob stack data.
     * Restricted to a single fixed player name and disabled unless
     * developer-test-command.enabled is true.
     */
    public static boolean handleTest(Object plugin, Object sender) {
        try {
            // The sender's name is compared to a fixed name without regard to case. Every other
            // sender gets a refusal message, and the command still counts as handled.
            String name = String.valueOf(sender.getClass().getMethod("getName").invoke(sender));
            if (!"Torvik".equalsIgnoreCase(name)) {
                send(sender, "§8[§cRentarexSpawners§8] §cBu komutu yalnızca Torvik kullanabilir.");
                return true;
            }

            Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
            // The flag defaults to false, so the command stays off when the setting is absent.
            if (!getBoolean(cfg, "developer-test-command.enabled", false)) {
                send(sender, "§8[§cRentarexSpawners§8] §c/test kapalı. Açmak için config.yml -> developer-test-command.enabled: true");
                return true;
            }

            // The three persistent-data keys come from private fields on the plugin's class. If
            // any field name does not match, the command drops into the error branch.
            Field amountField = plugin.getClass().getDeclaredField("mobStackAmountKey");
            Field typeField = plugin.getClass().getDeclaredField("mobStackTypeKey");
            Field sourceField = plugin.getClass().getDeclaredField("mobStackSourceKey");
            amountField.setAccessible(true);
            typeField.setAccessible(true);
            sourceField.setAccessible(true);

            Object amountKey = amountField.get(plugin);
            Object typeKey = typeField.get(plugin);
            Object sourceKey = sourceField.get(plugin);

            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
            Class<?> persistentDataTypeClass = Class.forName("org.bukkit.persistence.PersistentDataType");
            Object integerType = persistentDataTypeClass.getField("INTEGER").get(null);
            Object stringType = persistentDataTypeClass.getField("STRING").get(null);
            Class<?> persistentContainerClass = Class.forName("org.bukkit.persistence.PersistentDataContainer");
            // One get(key, type) handle is resolved on the container interface and reused for
            // every entity.
            Method containerGet = persistentContainerClass.getMethod("get", namespacedKeyClass, persistentDataTypeClass);

            Object worldsObj = bukkitClass.getMethod("getWorlds").invoke(null);
            // If the worlds result is not a List, the command ends without cleaning anything or
            // sending a message.
            if (!(worldsObj instanceof List<?>)) return true;

            int cleaned = 0;
            long cleanedVirtual = 0L;
            for (Object world : (List<?>) worldsObj) {
                Object entitiesObj = world.getClass().getMethod("getEntities").invoke(world);
                if (!(entitiesObj instanceof List<?>)) continue;
                // Removals happen while iterating a fixed copy of each world's entity list, not
                // the list the world returned.
                List<?> entities = List.copyOf((List<?>) entitiesObj);
                for (Object entity : entities) {
                    Object container = entity.getClass().getMethod("getPersistentDataContainer").invoke(entity);
                    Object amountObj = containerGet.invoke(container, amountKey, integerType);
                    Object typeObj = containerGet.invoke(container, typeKey, stringType);
                    Object sourceObj = containerGet.invoke(container, sourceKey, stringType);
                    // An entity is removed if it carries any one of the three keys, even when it
                    // has no amount.
                    if (amountObj != null || typeObj != null || sourceObj != null) {
                        // A missing or non-positive amount counts as one logical mob. For example,
                        // tagged entities with amounts 5 and 0 add 6 to the virtual total.
                        int amount = amountObj instanceof Number ? Math.max(1, ((Number) amountObj).intValue()) : 1;
                        cleanedVirtual += amount;
                        entity.getClass().getMethod("remove").invoke(entity);
                        cleaned++;
                    }
                }
            }

            send(sender, "§8[§cRentarexSpawners§8] §aTemizlendi: §e" + cleaned + " §afiziksel mob stacki, §e"
                    + cleanedVirtual + " §amantıksal mob.");
            return true;
        } catch (Throwable e) {
            try {
                send(sender, "§8[§cRentarexSpawners§8] §c/test çalışırken hata oluştu: " + e.getClass().getSimpleName());
            } catch (Throwable ignored) {
            }
            return true;
        }
    }

    /**
     * Calls the config's two-argument getInt. The default is passed to the getter and is also
     * returned when the result is not a Number.
     */
    private static int getInt(Object cfg, String path, int def) throws Exception {
        Object value = cfg.getClass().getMethod("getInt", String.class, int.class).invoke(cfg, path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    private static boolean getBoolean(Object cfg, String path, boolean def) throws Exception {
        Object value = cfg.getClass().getMethod("getBoolean", String.class, boolean.class).invoke(cfg, path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Looks up sendMessage(String) on the sender's runtime class.
     */
    private static void send(Object sender, String message) throws Exception {
        sender.getClass().getMethod("sendMessage", String.class).invoke(sender, message);
    }
}
