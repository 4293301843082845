/*
 * Manages player-owned spawner blocks as logical stacks: each tracked block location maps to an
 * owner, a mob type and an amount, held in memory and persisted to spawners.yml along with the
 * time left until its next spawn. Vanilla spawns from tracked blocks are cancelled, and a
 * once-per-second timer rolls a delay per location and then spawns mobs or merges them into
 * existing ones. Each mob's stack size is kept in entity persistent data, and a death handler
 * respawns a mob carrying one less. Placing, breaking, commands and reloads all go through
 * changed/applySpawner, which rewrites the block state, refreshes the hologram and saves.
 * Explosions and pistons are kept off tracked blocks, and errors are logged and optionally posted
 * as JSON under a per-key cooldown.
 */
package net.rentarex.spawners;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance is the plugin, the event listener, the command executor and the tab completer at
 * once, so every handler below shares the maps and config declared here.
 */
public final class RentarexSpawners extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Keys are block locations (integer coordinates from getBlock().getLocation()), so lookups
     * must also use block locations; a raw player or entity location would not match the key.
     */
    private final Map<Location, StackData> stacks = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last accepted suggestion, checked against
     * suggestions.cooldown-seconds in handleSuggest.
     */
    private final Map<UUID, Long> suggestionCooldown = new HashMap<>();
    /**
     * Last report time in epoch milliseconds per action, exception class and message, so the same
     * error is posted at most once per cooldown window.
     */
    private final Map<String, Long> errorCooldown = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which each tracked location may next run a spawn cycle; a missing
     * entry makes the tick engine schedule a first delay instead of spawning.
     */
    private final Map<Location, Long> nextSpawnAt = new HashMap<>();
    /**
     * Insertion order is kept, so tab completion and the display-name search in parseType follow
     * the order of initMobNames; membership also acts as the allow-list in isSpawnerTypeEnabled.
     */
    private final Map<String, MobInfo> mobNames = new LinkedHashMap<>();
    private final Random random = new Random();
    /**
     * One shared client for error and suggestion posts; the connect timeout is 5 seconds and each
     * request adds its own 5-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Item-meta key holding the EntityType name on spawner items built by createSpawnerItem and
     * read back by itemType.
     */
    private NamespacedKey typeKey;
    /**
     * Item-meta key holding the logical spawner amount written on created items.
     */
    private NamespacedKey amountKey;

    /** Persistent entity metadata stores the real stack amount. */
    private NamespacedKey mobStackAmountKey;
    /**
     * Entity key holding the EntityType name beside the stack amount.
     */
    private NamespacedKey mobStackTypeKey;
    /**
     * Entity key holding the encoded spawner location ("world;x;y;z"), so mobs from one spawner
     * only merge with mobs from the same spawner.
     */
    private NamespacedKey mobStackSourceKey;

    /**
     * spawners.yml in the plugin data folder; both fields stay null until onEnable sets them, and
     * saveStacks returns early while they are null.
     */
    private File dataFile;
    private YamlConfiguration dataConfig;
    /**
     * Loaded from messages_en.yml or messages_tr.yml; msg falls back to the raw key when a key is
     * absent.
     */
    private YamlConfiguration messages;

    @Override
    public void onEnable() {
        // The default config is written before anything reads it, because the patch call,
        // loadMessages and initMobNames-dependent checks all depend on config values being
        // present.
        saveDefaultConfig();
        // Runs before messages and keys are set up, with the plugin passed in.
        PrivacyConfigPatch.simplify(this);
        saveResourceIfMissing("messages_tr.yml");
        saveResourceIfMissing("messages_en.yml");
        // Keys and mob names must exist before loadStacks, because loading rolls spawn delays and
        // later steps read mob entity data through these keys.
        loadMessages();
        initKeys();
        initMobNames();

        // Loads the saved stacks before commands and events are registered, so handlers never see
        // a half-filled map.
        dataFile = new File(getDataFolder(), "spawners.yml");
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        loadStacks();

        // getCommand returns null when the command is not declared in the plugin descriptor; in
        // that case the commands stay unwired but the plugin still enables.
        PluginCommand cmd = getCommand("spawner");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        // The plugin registers itself, so every @EventHandler method in this class becomes active
        // from here on.
        getServer().getPluginManager().registerEvents(this, this);

        // Pushes the stored type, delays and hologram onto each loaded block; applySpawner skips
        // locations whose block is no longer a spawner.
        for (Map.Entry<Location, StackData> entry : stacks.entrySet()) applySpawner(entry.getKey(), entry.getValue());

        // The backup timer, the spawn timer, the notice and the placeholder hook start only after
        // the stacks are in memory.
        scheduleBackups();
        scheduleSpawnEngine();
        printPrivacyNotice();
        registerPlaceholderHook();

        getLogger().info("RentarexSpawners " + getDescription().getVersion() + " enabled. Loaded spawners: " + stacks.size());
    }

    @Override
    public void onDisable() {
        // A final save writes each location's remaining delay, so countdowns resume after a
        // restart instead of starting over.
        saveStacks();
    }

    private void initKeys() {
        typeKey = new NamespacedKey(this, "spawner_type");
        amountKey = new NamespacedKey(this, "spawner_amount");
        mobStackAmountKey = new NamespacedKey(this, "mob_stack_amount");
        mobStackTypeKey = new NamespacedKey(this, "mob_stack_type");
        mobStackSourceKey = new NamespacedKey(this, "mob_stack_source");
    }

    /**
     * Copies a bundled resource only when no file of that name exists, so edits made to the copy
     * on disk are kept.
     */
    private void saveResourceIfMissing(String name) {
        if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
    }

    private void loadMessages() {
        // Only "en" (any case) selects English; every other value, for example "de", falls back to
        // "tr".
        String lang = getConfig().getString("language", "tr").toLowerCase(Locale.ROOT);
        if (!lang.equals("en")) lang = "tr";
        File f = new File(getDataFolder(), "messages_" + lang + ".yml");
        messages = YamlConfiguration.loadConfiguration(f);
    }

    private void printPrivacyNotice() {
        // The notice is printed only while error reporting is enabled, and it mirrors the fields
        // that handleError can send.
        if (!getConfig().getBoolean("error-reporting.enabled", true)) return;
        getLogger().info("=========================================================");
        getLogger().info("Automatic error reporting is ENABLED / Hata raporlama AÇIK.");
        getLogger().info("Only plugin version, server version, Java version and stack traces are sent.");
        getLogger().info("Sadece plugin/server/Java sürümü ve hata stack trace bilgisi gönderilir.");
        getLogger().info("Server IP, player IP, UUID, chat and config contents are NOT collected.");
        getLogger().info("IP, UUID, sohbet ve config içerikleri TOPLANMAZ.");
        getLogger().info("Disable: config.yml -> error-reporting.enabled: false");
        getLogger().info("=========================================================");
    }

    /**
     * Registers every supported type with a Turkish display name and a colour code (&a, &e or &c);
     * types left out of this list are refused by isSpawnerTypeEnabled, so adding a mob here is
     * what makes it placeable.
     */
    private void initMobNames() {
        put("ARMADILLO", "Armadillo", "&a"); put("AXOLOTL", "Aksolotl", "&a"); put("BAT", "Yarasa", "&a");
        put("CAMEL", "Deve", "&a"); put("CAT", "Kedi", "&a"); put("CHICKEN", "Tavuk", "&a");
        put("COD", "Morina", "&a"); put("COW", "İnek", "&a"); put("DONKEY", "Eşek", "&a");
        put("FOX", "Tilki", "&a"); put("FROG", "Kurbağa", "&a"); put("GLOW_SQUID", "Parlayan Mürekkep Balığı", "&a");
        put("HAPPY_GHAST", "Mutlu Ghast", "&a"); put("HORSE", "At", "&a"); put("LLAMA", "Lama", "&a");
        put("MOOSHROOM", "Mooshroom", "&a"); put("MULE", "Katır", "&a"); put("OCELOT", "Oselo", "&a");
        put("PANDA", "Panda", "&a"); put("PARROT", "Papağan", "&a"); put("PIG", "Domuz", "&a");
        put("RABBIT", "Tavşan", "&a"); put("SALMON", "Somon", "&a"); put("SHEEP", "Koyun", "&a");
        put("SNIFFER", "Koklarca", "&a"); put("SQUID", "Mürekkep Balığı", "&a"); put("STRIDER", "Lavgezer", "&a");
        put("TADPOLE", "İribaş", "&a"); put("TRADER_LLAMA", "Tüccar Laması", "&a"); put("TROPICAL_FISH", "Tropikal Balık", "&a");
        put("TURTLE", "Kaplumbağa", "&a"); put("ALLAY", "Huzurveren", "&e"); put("BEE", "Arı", "&e");
        put("DOLPHIN", "Yunus", "&e"); put("GOAT", "Keçi", "&e"); put("IRON_GOLEM", "Demir Golem", "&e");
        put("POLAR_BEAR", "Kutup Ayısı", "&e"); put("PUFFERFISH", "Kirpi Balığı", "&e"); put("SNOW_GOLEM", "Kar Golemi", "&e");
        put("VILLAGER", "Köylü", "&e"); put("WANDERING_TRADER", "Seyyar Tüccar", "&e"); put("WOLF", "Kurt", "&e");
        put("PIGLIN", "Piglin", "&e"); put("ZOMBIFIED_PIGLIN", "Zombileşmiş Piglin", "&e");
        put("ENDERMAN", "Enderman", "&e"); put("SKELETON_HORSE", "İskelet At", "&e"); put("ZOMBIE_HORSE", "Zombi At", "&e");
        put("BLAZE", "Blaze", "&c"); put("BOGGED", "Batık", "&c"); put("BREEZE", "Esinti", "&c");
        put("CAVE_SPIDER", "Mağara Örümceği", "&c"); put("CREAKING", "Gıcırtı", "&c"); put("CREEPER", "Creeper", "&c");
        put("DROWNED", "Boğuk", "&c"); put("ELDER_GUARDIAN", "Yaşlı Gardiyan", "&c"); put("ENDER_DRAGON", "Ender Ejderhası", "&c");
        put("ENDERMITE", "Endermite", "&c"); put("EVOKER", "Uyandırıcı", "&c"); put("GHAST", "Ghast", "&c");
        put("GIANT", "Dev", "&c"); put("GUARDIAN", "Gardiyan", "&c"); put("HOGLIN", "Hoglin", "&c");
        put("HUSK", "Kavruk", "&c"); put("ILLUSIONER", "Hokkabaz", "&c"); put("MAGMA_CUBE", "Magma Küpü", "&c");
        put("PHANTOM", "Kâbus", "&c"); put("PIGLIN_BRUTE", "Zalim Piglin", "&c"); put("PILLAGER", "Yağmacı", "&c");
        put("RAVAGER", "Yıkıcı", "&c"); put("SHULKER", "Shulker", "&c"); put("SILVERFISH", "Gümüşçün", "&c");
        put("SKELETON", "İskelet", "&c"); put("SLIME", "Balçık", "&c"); put("SPIDER", "Örümcek", "&c");
        put("STRAY", "Serseri", "&c"); put("VEX", "Sinirbozan", "&c"); put("VINDICATOR", "İntikamcı", "&c");
        put("WARDEN", "Muhafız", "&c"); put("WITCH", "Cadı", "&c"); put("WITHER", "Wither", "&c");
        put("WITHER_SKELETON", "Wither İskeleti", "&c"); put("ZOGLIN", "Zoglin", "&c");
        put("ZOMBIE", "Zombi", "&c"); put("ZOMBIE_VILLAGER", "Zombi Köylü", "&c");
    }

    /**
     * A later put for the same name replaces the earlier entry but keeps its original position in
     * the LinkedHashMap.
     */
    private void put(String name, String tr, String color) { mobNames.put(name, new MobInfo(tr, color)); }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        // Already-cancelled events are ignored, and the adjacent-place helper gets the first
        // chance; when it returns true, it has taken over the event and nothing below runs.
        if (e.isCancelled() || SpawnerStackPatch.handleAdjacentPlace(this, e)) return;

        try {
        // Non-spawner placements pass through untouched; the try block funnels every failure into
        // handleError instead of letting it reach the event system.
        if (e.getBlockPlaced().getType() != Material.SPAWNER) return;
        Player p = e.getPlayer();

        if (isWorldDisabled(p.getWorld().getName())) {
            e.setCancelled(true);
            msg(p, "world-disabled");
            return;
        }

        // The type is resolved in order: the item's stored type, then the placed block's current
        // spawned type, then PIG; if safeType can't resolve PIG, type stays null and
        // isSpawnerTypeEnabled refuses it.
        EntityType type = itemType(e.getItemInHand());
        if (type == null && e.getBlockPlaced().getState() instanceof CreatureSpawner cs) type = cs.getSpawnedType();
        if (type == null) type = safeType("PIG");
        if (!isSpawnerTypeEnabled(type)) {
            e.setCancelled(true);
            msg(p, "special-disabled");
            return;
        }

        // Placing against a tracked spawner turns the placement into a stack add: the event is
        // cancelled, so no new block appears, and the value is moved from the hand into the
        // existing stack.
        Block clickedBlock = e.getBlockAgainst();
        if (getConfig().getBoolean("stack.enabled", true) && clickedBlock != null && clickedBlock.getType() == Material.SPAWNER) {
            Location loc = clickedBlock.getLocation();
            StackData data = stacks.get(loc);
            if (data != null) {
                // A different type is refused before any ownership or size check, so the placer
                // learns about the type mismatch first.
                if (data.type != type) {
                    e.setCancelled(true);
                    msg(p, "different-type");
                    return;
                }
                // With owner protection on, only the owner or a holder of the bypass permission
                // can add to a stack.
                if (getConfig().getBoolean("stack.prevent-different-owner-stack", true) && !data.owner.equals(p.getUniqueId()) && !hasBypass(p)) {
                    e.setCancelled(true);
                    msg(p, "different-owner");
                    return;
                }
                // An item without a readable logical amount still counts as one spawner.
                int addAmount = Math.max(1, itemAmount(e.getItemInHand()));
                int max = getConfig().getInt("stack.max-stack", 1000);
                if (data.amount >= max) {
                    e.setCancelled(true);
                    msg(p, "max-stack");
                    return;
                }
                // The add is clipped to the space left; for example, with max 1000, a stack of 995
                // and an item worth 10, only 5 are added and consumed.
                int finalAdd = Math.min(addAmount, max - data.amount);
                e.setCancelled(true);
                // The hand is charged only for the clipped amount, after the cancel, so the
                // vanilla item use doesn't also remove an item.
                consumeSpawnerValueFromHand(p, e.getHand(), finalAdd);
                data.amount += finalAdd;
                changed(loc, data);
                msg(p, "stacked", "%amount%", String.valueOf(data.amount));
                return;
            }
        }

        UUID uuid = p.getUniqueId();
        String name = p.getName();
        // The item's logical value is divided by its item count, using integer division with a
        // floor of 1; for example, a value of 12 across 3 items gives a new block of 4.
        int amount = Math.max(1, itemAmount(e.getItemInHand()) / Math.max(1, e.getItemInHand().getAmount()));
        StackData data = new StackData(uuid, name, type, amount);
        Location location = e.getBlockPlaced().getLocation();
        // The entry is stored at once, so other handlers treat the block as managed straight away;
        // the block state itself is written on the next tick.
        stacks.put(location, data);
        EntityType finalType = type;
        // The deferred task re-reads the map, so if the stack was broken before the tick ran,
        // nothing is applied; otherwise it sets the type, applies the block state and saves.
        getServer().getScheduler().runTask(this, () -> {
            StackData current = stacks.get(location);
            if (current != null) {
                current.type = finalType;
                applySpawner(location, current);
                changed(location, current);
            }
        });
        msg(p, "placed", "%type%", plainSpawnerName(type), "%owner%", name);
        } catch (Throwable ex) {
            handleError("onPlace", ex);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        try {
        if (e.isCancelled() || e.getBlock().getType() != Material.SPAWNER) return;
        Location loc = e.getBlock().getLocation();
        StackData data = stacks.get(loc);
        if (data == null) return;

        Player p = e.getPlayer();
        // With owner-only-break on, non-owners without the bypass permission are refused and the
        // block stays.
        if (getConfig().getBoolean("protection.owner-only-break", true) && !data.owner.equals(p.getUniqueId()) && !hasBypass(p)) {
            e.setCancelled(true);
            msg(p, "not-owner");
            return;
        }

        // Vanilla drops and experience are suppressed before the branch, so both paths below give
        // only the plugin's own item.
        e.setDropItems(false);
        e.setExpToDrop(0);

        // Breaking without sneaking peels off one spawner and keeps the block, by cancelling the
        // event; sneaking, or a stack of 1, removes the whole stack as one item worth the full
        // amount.
        if (data.amount > 1 && !p.isSneaking()) {
            e.setCancelled(true);
            data.amount--;
            giveSafely(p, createSpawnerItem(data.type, 1, data.owner, data.ownerName));
            changed(loc, data);
            msg(p, "broken-one", "%amount%", String.valueOf(data.amount));
        } else {
            int amount = data.amount;
            // The stack, its countdown and its hologram are cleared before the item is given;
            // changed is not used here because the block is being removed and must not be
            // re-applied.
            stacks.remove(loc);
            nextSpawnAt.remove(loc);
            removeHologram(loc);
            giveSafely(p, createSpawnerItem(data.type, amount, data.owner, data.ownerName));
            saveStacks();
            msg(p, "broken-all", "%amount%", String.valueOf(amount), "%type%", plainSpawnerName(data.type));
        }
        } catch (Throwable ex) {
            handleError("onBreak", ex);
        }
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent e) {
        try {
        Location loc = e.getSpawner().getBlock().getLocation();
        // Any vanilla spawn from a tracked block is cancelled; all spawning for tracked blocks
        // comes from tickManagedSpawners.
        if (stacks.containsKey(loc)) e.setCancelled(true);
        } catch (Throwable ex) {
            handleError("onSpawnerSpawn", ex);
        }
    }

    private void scheduleSpawnEngine() {
        // The spawn engine runs every 20 ticks, starting 20 ticks after enable, on the main
        // thread, so it may touch the world and the maps directly.
        getServer().getScheduler().runTaskTimer(this, () -> {
            try {
                tickManagedSpawners();
            } catch (Throwable ex) {
                handleError("spawnEngine", ex);
            }
        }, 20L, 20L);
    }

    private void tickManagedSpawners() {
        long nowMs = System.currentTimeMillis();
        // Iterates over a copy of the entries, so changes to stacks during the pass do not affect
        // this loop.
        for (Map.Entry<Location, StackData> entry : new ArrayList<>(stacks.entrySet())) {
            Location loc = entry.getKey();
            StackData data = entry.getValue();
            World world = loc.getWorld();
            // Block coordinates shifted right by 4 give chunk coordinates; spawners in unloaded
            // chunks are skipped without loading them, and their countdown keeps running.
            if (world == null || !world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;
            Block block = loc.getBlock();
            // An entry whose block was replaced by something else stays tracked but doesn't spawn.
            if (block.getType() != Material.SPAWNER) continue;
            if (isWorldDisabled(world.getName()) || !isSpawnerTypeEnabled(data.type)) continue;
            // The range is a cube of that half-size around the block, with a floor of 1; without a
            // player inside it, the countdown is neither started nor advanced.
            if (!hasPlayerNearby(loc, Math.max(1, getConfig().getInt("spawn.required-player-range", 24)))) continue;

            Long nextAt = nextSpawnAt.get(loc);
            // The first time a spawner qualifies without a countdown, only a delay is rolled, so
            // spawning waits one full delay.
            if (nextAt == null) {
                scheduleNextSpawn(loc, data, nowMs);
                continue;
            }
            if (nowMs < nextAt) continue;
            // A new delay is rolled from this tick's time whether or not the cycle spawned
            // anything; for example, a rolled 9000 ms means the next try comes about 9 seconds
            // later.
            spawnCycle(loc, data);
            scheduleNextSpawn(loc, data, nowMs);
        }
    }

    /**
     * Works out how many logical units this cycle should add, then either spawns or merges stacked
     * mobs, or spawns single entities, within the nearby and per-chunk caps.
     */
    private void spawnCycle(Location loc, StackData data) {
        World world = loc.getWorld();
        if (world == null) return;
        int maxNearby = Math.max(1, getConfig().getInt("spawn.max-nearby-mobs", 80));
        int checkRadius = Math.max(1, getConfig().getInt("spawn.nearby-check-radius", 16));
        // Counts entities of the spawner's type within the radius, one per entity whatever stack
        // value it carries.
        int nearby = countNearbyPhysical(loc, data.type, checkRadius);
        int livingPerChunkCap = getConfig().getInt("spawn.max-living-mobs-per-chunk", 120);
        // A per-chunk cap of 0 or less turns the chunk check off, and the chunk count is then
        // skipped.
        int livingInChunk = livingPerChunkCap > 0 ? countLivingPhysicalMobsInChunk(loc) : 0;

        // The per-mob multiplier is floored at 0, so a negative config value acts as 0.
        double multiplier = Math.max(0, getConfig().getDouble("mobs." + data.type.name() + ".spawn-multiplier", 1.0));
        int amount = calculateSpawnCount(data.amount, multiplier);
        int stackedLogicalCap = Math.max(1, getConfig().getInt("spawn.max-logical-mobs-per-cycle", 8192));
        // The logical cap bounds the units per cycle; for example, a result of 10000 with the
        // default cap becomes 8192.
        amount = Math.min(amount, stackedLogicalCap);
        if (amount <= 0) return;

        boolean mobStacking = getConfig().getBoolean("mob-stacking.enabled", true);
        int spawned = 0;
        if (mobStacking) {
            // Here the caps limit only new entities, not units merged into existing ones; for
            // example, with 80 allowed and 70 nearby, space is 10, per-cycle 32 leaves 10, and a
            // chunk cap of 120 with 115 living lowers it to 5.
            int space = Math.max(0, maxNearby - nearby);
            int spawnCap = Math.min(space, Math.max(1, getConfig().getInt("spawn.max-mobs-per-cycle", 32)));
            if (livingPerChunkCap > 0) spawnCap = Math.min(spawnCap, Math.max(0, livingPerChunkCap - livingInChunk));
            spawned = spawnOrMergeMobUnits(loc, data.type, amount, spawnCap);
        } else {
            // Without mob stacking every unit is its own entity; for example, amount 50, max 80
            // and 60 nearby give 20 spawns, further lowered by the chunk headroom when that cap is
            // on.
            if (nearby >= maxNearby) return;
            if (livingPerChunkCap > 0 && livingInChunk >= livingPerChunkCap) return;
            int singlesToSpawn = Math.min(amount, maxNearby - nearby);
            if (livingPerChunkCap > 0) singlesToSpawn = Math.min(singlesToSpawn, livingPerChunkCap - livingInChunk);
            for (int i = 0; i < singlesToSpawn; i++) {
                Location spawnLoc = chooseSpawnLocation(loc, data.type);
                // A failed location search skips that unit but the loop keeps trying the rest.
                if (spawnLoc == null) continue;
                try {
                    if (world.spawnEntity(spawnLoc, data.type) != null) spawned++;
                } catch (Throwable mobEx) {
                    handleError("spawnEntity:" + data.type.name(), mobEx);
                    // The first spawn exception is reported and ends the loop, so one broken type
                    // doesn't raise an error per unit.
                    break;
                }
            }
        }

        // The warning fires only when the debug flag is on and nothing at all was added this
        // cycle.
        if (spawned == 0 && getConfig().getBoolean("spawn.debug-log-failed-cycles", false)) {
            getLogger().warning("No valid spawn position found for " + data.type.name() + " at " + encode(loc));
        }
    }

    /**
     * Returns the logical units added, merged and new together, not the entity count; units left
     * over after the caps and target stacks are full are dropped for this cycle.
     */
    private int spawnOrMergeMobUnits(Location loc, EntityType type, int totalAmount, int maxNewUnits) {
        if (loc == null || loc.getWorld() == null || type == null || totalAmount <= 0) return 0;
        World world = loc.getWorld();
        // The configured stack size is floored at 1 before the fixed ceilings below.
        int maxStack = Math.max(1, getConfig().getInt("mob-stacking.max-stack", 64));
        // Stack size is capped at 64; iron golems stack to at most 16.
        maxStack = Math.min(maxStack, 64);
        if (type == EntityType.IRON_GOLEM) maxStack = Math.min(maxStack, 16);
        // The merge radius is a cube half-size with a floor of 1 block.
        double radius = Math.max(1D, getConfig().getDouble("mob-stacking.merge-radius", 16.0));
        // The source string stamps every touched mob with this spawner's encoded location.
        String source = encode(loc);
        int remaining = totalAmount;
        int sizeIncrease = 0;

        // Existing stacks are filled first, largest first; for example, with a max of 64, stacks
        // of 60 and 10 and 100 units, they become 64 (+4) and 64 (+54), leaving 42.
        List<Entity> targets = findMobStackTargets(loc, type, radius, maxStack, source);
        for (Entity entity : targets) {
            if (remaining <= 0) break;
            // An untagged mob reads as 0 and is treated as a stack of 1 when it is merged.
            int current = Math.max(1, getMobStackAmount(entity));
            if (current <= 0 || current >= maxStack) continue;
            int free = maxStack - current;
            int add = Math.min(remaining, free);
            // Each merge rewrites the amount, type, source and name tag of the target mob.
            setMobStackAmount(entity, type, current + add, source);
            remaining -= add;
            sizeIncrease += add;
        }

        int spawnedEntities = 0;
        // New entities each take up to maxStack units, for example 42 left gives one mob of 42;
        // the loop stops at the entity cap, when no location is found, on a null spawn, or on an
        // exception.
        while (remaining > 0 && spawnedEntities < maxNewUnits) {
            Location spawnLoc = chooseSpawnLocation(loc, type);
            if (spawnLoc == null) break;
            try {
                int entityAmount = Math.min(remaining, maxStack);
                Entity entity = world.spawnEntity(spawnLoc, type);
                if (entity == null) break;
                setMobStackAmount(entity, type, entityAmount, source);
                remaining -= entityAmount;
                sizeIncrease += entityAmount;
                spawnedEntities++;
            } catch (Throwable ex) {
                handleError("spawnStackEntity:" + type.name(), ex);
                break;
            }
        }
        return sizeIncrease;
    }

    /**
     * Collects mobs that can take more units: same type, not dead, below the stack limit, and
     * untagged or tagged with this spawner's source; when only-spawner-mobs is on, untagged mobs
     * are also excluded.
     */
    private List<Entity> findMobStackTargets(Location loc, EntityType type, double radius, int maxStack, String source) {
        World world = loc.getWorld();
        if (world == null) return Collections.emptyList();
        boolean onlySpawnerMobs = getConfig().getBoolean("mob-stacking.only-spawner-mobs", true);
        List<Entity> result = new ArrayList<>();
        for (Entity entity : world.getNearbyEntities(loc, radius, radius, radius)) {
            if (entity.getType() != type || entity.isDead()) continue;
            int amount = getMobStackAmount(entity);
            if (onlySpawnerMobs && amount <= 0) continue;
            if (amount <= 0) amount = 1;
            if (amount >= maxStack) continue;
            String entitySource = getMobStackSource(entity);
            // A missing or blank source counts as a match, so mobs without a source can be adopted
            // by any spawner.
            if (entitySource != null && !entitySource.isBlank() && !entitySource.equals(source)) continue;
            result.add(entity);
        }
        // Sorted by stored amount, largest first, so fuller stacks reach their limit before
        // smaller ones are touched; untagged mobs read as 0 and sort last.
        result.sort((a, b) -> Integer.compare(getMobStackAmount(b), getMobStackAmount(a)));
        return result;
    }

    /**
     * 0 means the mob carries no stack tag; any stored value below 1 reads as 1, and read errors
     * also give 0.
     */
    private int getMobStackAmount(Entity entity) {
        if (entity == null) return 0;
        try {
            Integer amount = entity.getPersistentDataContainer().get(mobStackAmountKey, PersistentDataType.INTEGER);
            return amount == null ? 0 : Math.max(1, amount);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns null when the entity has no source tag or the read fails.
     */
    private String getMobStackSource(Entity entity) {
        if (entity == null) return null;
        try {
            return entity.getPersistentDataContainer().get(mobStackSourceKey, PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Overload that keeps whatever source the entity already carries.
     */
    private void setMobStackAmount(Entity entity, EntityType type, int amount) {
        setMobStackAmount(entity, type, amount, getMobStackSource(entity));
    }

    /**
     * Amounts of 0 or less, or a null entity or type, write nothing; a null or blank source leaves
     * any existing source tag in place.
     */
    private void setMobStackAmount(Entity entity, EntityType type, int amount, String source) {
        if (entity == null || type == null || amount <= 0) return;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.set(mobStackAmountKey, PersistentDataType.INTEGER, amount);
        pdc.set(mobStackTypeKey, PersistentDataType.STRING, type.name());
        if (source != null && !source.isBlank()) pdc.set(mobStackSourceKey, PersistentDataType.STRING, source);
        // Marks the entity persistent through reflection when the method exists;
        // updateMobStackName then refreshes the visible tag.
        invokeIfPresent(entity.getClass(), entity, "setPersistent", new Class<?>[]{boolean.class}, true);
        updateMobStackName(entity, type, amount);
    }

    /**
     * With show-name off, the name tag is only hidden, and any stored custom name is left as it
     * is.
     */
    private void updateMobStackName(Entity entity, EntityType type, int amount) {
        if (!getConfig().getBoolean("mob-stacking.show-name", true)) {
            invokeIfPresent(entity.getClass(), entity, "setCustomNameVisible", new Class<?>[]{boolean.class}, false);
            return;
        }
        String format = getConfig().getString("mob-stacking.name-format", "%mob% &7- &fx%amount%");
        // With the default format, a ZOMBIE stack of 12 becomes the coloured text of "&cZombi &7-
        // &fx12".
        String name = color(format.replace("%mob%", coloredMobName(type)).replace("%amount%", String.valueOf(amount)));
        invokeIfPresent(entity.getClass(), entity, "setCustomName", new Class<?>[]{String.class}, name);
        invokeIfPresent(entity.getClass(), entity, "setCustomNameVisible", new Class<?>[]{boolean.class}, true);
    }

    @EventHandler
    public void onStackedMobDeath(EntityDeathEvent e) {
        // With mob stacking off, deaths of tagged mobs are not split again.
        if (!getConfig().getBoolean("mob-stacking.enabled", true)) return;
        Entity entity = e.getEntity();
        int amount = getMobStackAmount(entity);
        // Untagged mobs (0) and stacks of 1 die normally with no replacement.
        if (amount <= 1) return;

        EntityType type = entity.getType();
        // The type, a cloned location and the source are captured now, because the lambda runs
        // after the entity is gone.
        Location loc = entity.getLocation().clone();
        String source = getMobStackSource(entity);
        int newAmount = amount - 1;
        getServer().getScheduler().runTask(this, () -> {
            try {
                World world = loc.getWorld();
                // If the chunk is unloaded by the time the task runs, no replacement is spawned
                // and the remaining count is not restored.
                if (world == null || !world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) return;
                Entity replacement = world.spawnEntity(loc, type);
                if (replacement != null) setMobStackAmount(replacement, type, newAmount, source);
            } catch (Throwable ex) {
                handleError("mobStackRespawn:" + type.name(), ex);
            }
        });
    }

    /**
     * Returns true as soon as any player is inside the cube of half-size range around the
     * location.
     */
    private boolean hasPlayerNearby(Location loc, int range) {
        World world = loc.getWorld();
        if (world == null) return false;
        for (Entity entity : world.getNearbyEntities(loc, range, range, range)) {
            if (entity instanceof Player) return true;
        }
        return false;
    }

    /**
     * Overwrites any earlier time for this location with now plus a freshly rolled delay.
     */
    private void scheduleNextSpawn(Location loc, StackData data, long nowMs) {
        long delayMs = rollSpawnDelayMillis(data);
        nextSpawnAt.put(loc, nowMs + delayMs);
    }

    /**
     * Rolls a delay in milliseconds from the configured tick range scaled by the per-mob
     * multiplier; for example, 160 to 240 ticks at 0.5 gives 80 to 120 ticks, that is 4000 to 6000
     * ms.
     */
    private long rollSpawnDelayMillis(StackData data) {
        // The multiplier is floored at 0.1, so a 0 or negative value can't collapse the delay.
        double delayMultiplier = Math.max(0.1, getConfig().getDouble("mobs." + data.type.name() + ".delay-multiplier", 1.0));
        // The minimum is floored at 20 ticks and the maximum is raised to at least the minimum, so
        // range is never negative.
        int minTicks = Math.max(20, (int) Math.round(getConfig().getInt("spawn.min-delay", 160) * delayMultiplier));
        int maxTicks = Math.max(minTicks, (int) Math.round(getConfig().getInt("spawn.max-delay", 240) * delayMultiplier));
        int range = maxTicks - minTicks;
        // nextInt(range + 1) makes the maximum reachable; when the two bounds are equal, the delay
        // is fixed.
        int rolledTicks = minTicks + (range > 0 ? random.nextInt(range + 1) : 0);
        // A server tick is 50 ms at 20 ticks per second.
        return rolledTicks * 50L;
    }


    @EventHandler
    public void onEntityExplode(EntityExplodeEvent e) {
        // Only tracked spawners are taken out of the blast list; the rest of the explosion, and
        // any untracked spawner, is destroyed as usual.
        if (!getConfig().getBoolean("protection.protect-from-explosions", true)) return;
        e.blockList().removeIf(b -> b.getType() == Material.SPAWNER && stacks.containsKey(b.getLocation()));
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent e) {
        // Block-caused explosions, for example beds or respawn anchors, get the same filtering as
        // entity explosions.
        if (!getConfig().getBoolean("protection.protect-from-explosions", true)) return;
        e.blockList().removeIf(b -> b.getType() == Material.SPAWNER && stacks.containsKey(b.getLocation()));
    }

    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent e) {
        // A tracked spawner anywhere in the pushed blocks cancels the whole piston move instead of
        // removing just that block.
        if (!getConfig().getBoolean("protection.protect-from-pistons", true)) return;
        for (Block b : e.getBlocks()) {
            if (b.getType() == Material.SPAWNER && stacks.containsKey(b.getLocation())) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent e) {
        // Sticky-piston pulls are refused the same way when they would drag a tracked spawner.
        if (!getConfig().getBoolean("protection.protect-from-pistons", true)) return;
        for (Block b : e.getBlocks()) {
            if (b.getType() == Material.SPAWNER && stacks.containsKey(b.getLocation())) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Picks a spawn spot around the spawner, or returns null; offsets run from -half to
     * area-half-1 on x and z, so the default area of 10 gives -5 to 4.
     */
    private Location chooseSpawnLocation(Location loc, EntityType type) {
        World world = loc.getWorld();
        if (world == null) return null;
        int area = Math.max(1, getConfig().getInt("spawn.area-size", 10));
        int half = area / 2;

        Block under = loc.getBlock().getRelative(0, -1, 0);
        // A spawner with a non-solid block beneath counts as floating; the first search then looks
        // up to 8 blocks below, with max(8, area) random tries per depth.
        boolean floating = !under.getType().isSolid();
        if (floating && getConfig().getBoolean("spawn.spawn-below-if-floating", true)) {
            for (int depth = 1; depth <= 8; depth++) {
                for (int attempt = 0; attempt < Math.max(8, area); attempt++) {
                    int x = random.nextInt(area) - half;
                    int z = random.nextInt(area) - half;
                    Location candidate = loc.clone().add(x, -depth, z);
                    Block b = candidate.getBlock();
                    // The floating search needs only three passable blocks stacked, with no
                    // solid-ground check, so mobs may appear in mid-air below the spawner.
                    if (b.isPassable() && b.getRelative(0, 1, 0).isPassable() && b.getRelative(0, 2, 0).isPassable()) return centered(candidate);
                }
            }
        }

        // The main search tries max(48, area²) random columns (100 for area 10), each checked from
        // 2 below to 2 above the spawner's height.
        int maxAttempts = Math.max(48, area * area);
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            int x = random.nextInt(area) - half;
            int z = random.nextInt(area) - half;
            Location base = loc.clone().add(x, 0, z);
            for (int y = -2; y <= 2; y++) {
                Location l = base.clone().add(0, y, 0);
                Block feet = l.getBlock();
                Block head = feet.getRelative(0, 1, 0);
                Block above = feet.getRelative(0, 2, 0);
                Block ground = feet.getRelative(0, -1, 0);
                // A spot needs passable feet, head and one more block above, plus solid ground, so
                // taller mobs have some room.
                if (!feet.isPassable() || !head.isPassable() || !above.isPassable()) continue;
                if (!ground.getType().isSolid()) continue;
                return centered(l);
            }
        }
        return null;
    }

    /**
     * Moves x and z to the block centre and keeps y at the block floor; yaw and pitch are not
     * carried over.
     */
    private Location centered(Location l) {
        return new Location(l.getWorld(), l.getBlockX() + 0.5, l.getBlockY(), l.getBlockZ() + 0.5);
    }

    /**
     * Assumes a non-null world; spawnCycle has already checked it before calling.
     */
    private int countNearbyPhysical(Location loc, EntityType type, int r) {
        int c = 0;
        for (Entity en : loc.getWorld().getNearbyEntities(loc, r, r, r)) {
            if (en.getType() == type && !en.isDead()) c++;
        }
        return c;
    }

    /**
     * Counts every living, non-dead entity in the spawner's chunk apart from players and armor
     * stands, of any type and including untagged ones.
     */
    private int countLivingPhysicalMobsInChunk(Location loc) {
        int count = 0;
        for (Entity entity : loc.getChunk().getEntities()) {
            String name = entity.getType().name();
            if (!entity.getType().isAlive()) continue;
            if (name.equals("PLAYER") || name.equals("ARMOR_STAND")) continue;
            if (!entity.isDead()) count++;
        }
        return count;
    }

    /**
     * Writes the stack's type and the config-derived timings onto the block's spawner state, then
     * makes sure a countdown exists and redraws the hologram.
     */
    private void applySpawner(Location loc, StackData data) {
        try {
        if (loc.getBlock().getType() != Material.SPAWNER) return;
        if (!(loc.getBlock().getState() instanceof CreatureSpawner cs)) return;
        cs.setSpawnedType(data.type);

        double delayMultiplier = Math.max(0.1, getConfig().getDouble("mobs." + data.type.name() + ".delay-multiplier", 1.0));
        // Uses the same formula as rollSpawnDelayMillis, so the block's own delays match the
        // engine's range.
        int minDelay = Math.max(20, (int) Math.round(getConfig().getInt("spawn.min-delay", 160) * delayMultiplier));
        int maxDelay = Math.max(minDelay, (int) Math.round(getConfig().getInt("spawn.max-delay", 240) * delayMultiplier));

        // Lower the minimum first so the new maximum is never below the current minimum.
        cs.setMinSpawnDelay(Math.min(20, minDelay));
        cs.setMaxSpawnDelay(maxDelay);
        // The real minimum is set after the maximum, which the lowered minimum above has made
        // acceptable.
        cs.setMinSpawnDelay(minDelay);
        cs.setRequiredPlayerRange(getConfig().getInt("spawn.required-player-range", 24));
        // Spawn range is half the area, rounded up; area 10 gives 5 and area 1 gives 1.
        cs.setSpawnRange(Math.max(1, (getConfig().getInt("spawn.area-size", 10) + 1) / 2));
        cs.setMaxNearbyEntities(getConfig().getInt("spawn.max-nearby-mobs", 80));
        cs.setSpawnCount(1); // The spawn engine decides how many entities the logical stack needs.
        // update(true, false) forces the state onto the block without a physics update.
        cs.update(true, false);

        // An existing countdown is kept, so reloads and stack changes do not restart the timer.
        if (!nextSpawnAt.containsKey(loc)) scheduleNextSpawn(loc, data, System.currentTimeMillis());
        updateHologram(loc, data);
        } catch (Throwable ex) {
            handleError("applySpawner", ex);
        }
    }

    /**
     * A type must be listed in mobNames and must not be disabled under mobs.<TYPE>.enabled; if
     * special-spawners.<TYPE> exists, its value decides, so special-spawners.WITHER: false turns
     * WITHER off.
     */
    private boolean isSpawnerTypeEnabled(EntityType type) {
        if (type == null || !mobNames.containsKey(type.name())) return false;
        if (!getConfig().getBoolean("mobs." + type.name() + ".enabled", true)) return false;
        String path = "special-spawners." + type.name();
        if (getConfig().contains(path)) return getConfig().getBoolean(path, false);
        return true;
    }

    private boolean isWorldDisabled(String worldName) {
        // Exact, case-sensitive match against the configured list.
        return getConfig().getStringList("worlds.disabled-worlds").contains(worldName);
    }

    private int calculateSpawnCount(int amount, double multiplier) {
        // Delegates with the shared Random, so spawn counts and delays draw from one generator.
        return RentarexRuntimePatch.calculateSpawnCount(this, random, amount, multiplier);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The "test" command is routed before the try block, so its errors are not caught or
        // reported here.
        if (command.getName().equalsIgnoreCase("test")) {
            return RentarexRuntimePatch.handleTest(this, sender);
        }
        try {
        if (!command.getName().equalsIgnoreCase("spawner")) return false;

        // No arguments, "help" or "yardım" show the help text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("yardım")) { help(sender); return true; }

        if (args[0].equalsIgnoreCase("suggest") || args[0].equalsIgnoreCase("öneri") || args[0].equalsIgnoreCase("oneri")) {
            // The remaining arguments form the message, and the alias used picks the language tag
            // sent with it.
            return handleSuggest(sender, Arrays.copyOfRange(args, 1, args.length), args[0]);
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("varelonspawners.admin")) { msg(sender, "no-permission"); return true; }
            // Reload rereads the config and messages and re-applies every stack; existing
            // countdowns survive because applySpawner schedules only missing ones.
            reloadConfig();
            loadMessages();
            for (Map.Entry<Location, StackData> entry : stacks.entrySet()) applySpawner(entry.getKey(), entry.getValue());
            msg(sender, "reloaded");
            return true;
        }

        // Everything after reload needs a player, because each path looks at a target block or
        // gives items to a player.
        if (!(sender instanceof Player p)) { sender.sendMessage("Player only."); return true; }

        if (args[0].equalsIgnoreCase("info")) {
            // info, inspect and transfer all act on the tracked spawner the player looks at within
            // 6 blocks.
            Block b = p.getTargetBlockExact(6);
            if (b == null || b.getType() != Material.SPAWNER || !stacks.containsKey(b.getLocation())) { msg(p, "look-at-spawner"); return true; }
            StackData data = stacks.get(b.getLocation());
            msg(p, "info", "%type%", spawnerName(data.type), "%amount%", String.valueOf(data.amount), "%owner%", data.ownerName);
            return true;
        }

        if (args[0].equalsIgnoreCase("inspect")) {
            if (!sender.hasPermission("varelonspawners.admin")) { msg(sender, "no-permission"); return true; }
            Block b = p.getTargetBlockExact(6);
            if (b == null || b.getType() != Material.SPAWNER || !stacks.containsKey(b.getLocation())) { msg(p, "look-at-spawner"); return true; }
            StackData data = stacks.get(b.getLocation());
            CreatureSpawner cs = b.getState() instanceof CreatureSpawner creature ? creature : null;
            // The spawn count stored on the block is shown, or -1 when the state isn't a spawner.
            int engineAmount = cs == null ? -1 : cs.getSpawnCount();
            p.sendMessage(color(prefix() + "&e[Inspect] &7Type: " + spawnerName(data.type) + " &8| &7Amount: &e" + data.amount));
            p.sendMessage(color(prefix() + "&7Owner: &e" + data.ownerName + " &8(&7" + data.owner + "&8)"));
            p.sendMessage(color(prefix() + "&7Location: &e" + b.getWorld().getName() + " " + b.getX() + ", " + b.getY() + ", " + b.getZ() + " &8| &7Spawn count: &e" + engineAmount));
            return true;
        }

        if (args[0].equalsIgnoreCase("transfer")) {
            Block b = p.getTargetBlockExact(6);
            if (b == null || b.getType() != Material.SPAWNER || !stacks.containsKey(b.getLocation())) { msg(p, "look-at-spawner"); return true; }
            StackData data = stacks.get(b.getLocation());
            // Only the owner or a bypass holder can transfer, and only to a player who is online.
            if (!data.owner.equals(p.getUniqueId()) && !hasBypass(p)) { msg(p, "not-owner"); return true; }
            if (args.length < 2) { p.sendMessage(color(prefix() + "&e/spawner transfer <oyuncu>")); return true; }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) { p.sendMessage(color(prefix() + "&cOyuncu bulunamadı / Player not found.")); return true; }
            // The owner UUID and name change together and are saved through changed; the block and
            // amount stay as they are.
            data.owner = target.getUniqueId();
            data.ownerName = target.getName();
            changed(b.getLocation(), data);
            msg(p, "transfer-success", "%player%", target.getName());
            return true;
        }

        if (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("ver")) {
            if (!sender.hasPermission("varelonspawners.admin")) { msg(sender, "no-permission"); return true; }
            if (args.length < 3) { p.sendMessage(color(prefix() + "&e/spawner give <oyuncu> <mob> [miktar]")); return true; }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) { p.sendMessage(color(prefix() + "&cOyuncu bulunamadı / Player not found.")); return true; }
            EntityType type = parseType(args[2]);
            if (type == null) { p.sendMessage(color(prefix() + "&cGeçersiz mob / Invalid mob.")); return true; }
            if (!isSpawnerTypeEnabled(type)) { msg(p, "special-disabled"); return true; }
            // A missing or non-numeric amount becomes 1, and the result is clamped to between 1
            // and stack.max-stack.
            int amount = args.length >= 4 ? parseInt(args[3], 1) : 1;
            amount = Math.max(1, Math.min(amount, getConfig().getInt("stack.max-stack", 1000)));
            giveSafely(target, createSpawnerItem(type, amount, target.getUniqueId(), target.getName()));
            return true;
        }

        // An unknown subcommand shows the help text instead of returning false.
        help(sender);
        return true;
        } catch (Throwable ex) {
            handleError("command", ex);
            // The sender gets a bilingual error line after the exception is logged and reported.
            sender.sendMessage(color(prefix() + "&cBir hata oluştu / An error occurred."));
            return true;
        }
    }

    /**
     * Checks, in order, player, permission, feature switch, a non-empty message and the cooldown,
     * and posts the suggestion only when all pass.
     */
    private boolean handleSuggest(CommandSender sender, String[] args, String rawCommand) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Player only."); return true; }
        if (!p.hasPermission("varelonspawners.suggest")) { msg(p, "no-permission"); return true; }
        if (!getConfig().getBoolean("suggestions.enabled", true)) { msg(p, "suggestion-disabled"); return true; }
        if (args.length == 0) { msg(p, "suggestion-usage"); return true; }

        long now = System.currentTimeMillis();
        long cooldownMs = getConfig().getLong("suggestions.cooldown-seconds", 60) * 1000L;
        long last = suggestionCooldown.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < cooldownMs) {
            // Shows whole seconds left, at least 1; for example, with a 60000 ms cooldown and
            // 45500 ms elapsed, it shows 14.
            msg(p, "suggestion-cooldown", "%seconds%", String.valueOf(Math.max(1, (cooldownMs - (now - last)) / 1000L)));
            return true;
        }

        String message = String.join(" ", args);
        int maxLen = getConfig().getInt("suggestions.max-length", 500);
        // Longer messages are cut to the configured limit, 500 characters by default.
        if (message.length() > maxLen) message = message.substring(0, maxLen);
        String lang = rawCommand.equalsIgnoreCase("öneri") || rawCommand.equalsIgnoreCase("oneri") ? "tr" : "en";
        // The cooldown is recorded before the post, so a failed delivery still counts against the
        // player.
        suggestionCooldown.put(p.getUniqueId(), now);
        sendSuggestion(message, lang);
        msg(p, "suggestion-sent");
        return true;
    }

    private void help(CommandSender s) {
        s.sendMessage(color("&8&m--------------------------------"));
        s.sendMessage(color("&c&lRentarexSpawners &7v" + getDescription().getVersion()));
        s.sendMessage(color("&e/spawner info &7- Spawner bilgisi / info"));
        // Admin subcommands appear in the help only for senders with the admin permission.
        if (s.hasPermission("varelonspawners.admin")) s.sendMessage(color("&e/spawner inspect &7- Teknik spawner bilgisi / technical inspect"));
        s.sendMessage(color("&e/spawner transfer <oyuncu> &7- Sahipliği devret / transfer ownership"));
        if (s.hasPermission("varelonspawners.admin")) s.sendMessage(color("&e/spawner give <oyuncu> <mob> [miktar] &7- Give spawner"));
        if (s.hasPermission("varelonspawners.admin")) s.sendMessage(color("&e/spawner reload &7- Reload config"));
        s.sendMessage(color("&e/spawner öneri <mesaj> &8/ &e/spawner suggest <message>"));
        s.sendMessage(color("&7CurseForge: &ehttps://www.curseforge.com/minecraft/bukkit-plugins/varelonspawners/"));
        s.sendMessage(color("&8&m--------------------------------"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first argument completes from a fixed subcommand list that includes both suggest
        // aliases.
        if (args.length == 1) return filter(args[0], Arrays.asList("info", "inspect", "transfer", "give", "reload", "help", "öneri", "oneri", "suggest"));
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("transfer"))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(args[1], names);
        }
        // The third argument of give completes from the registered mob names, in insertion order.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) return filter(args[2], new ArrayList<>(mobNames.keySet()));
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that returns the values in their original case.
     */
    private List<String> filter(String token, List<String> values) {
        String t = token.toLowerCase(Locale.ROOT);
        List<String> r = new ArrayList<>();
        for (String v : values) if (v.toLowerCase(Locale.ROOT).startsWith(t)) r.add(v);
        return r;
    }

    /**
     * Builds a single spawner item whose type and logical amount sit in its persistent data, with
     * a bilingual lore line showing the amount.
     */
    private ItemStack createSpawnerItem(EntityType type, int amount, UUID owner, String ownerName) {
        ItemStack item = new ItemStack(Material.SPAWNER, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(spawnerName(type)));
        meta.setLore(color(Collections.singletonList("&7Miktar / Amount: &ex" + amount)));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(typeKey, PersistentDataType.STRING, type.name());
        pdc.set(amountKey, PersistentDataType.INTEGER, amount);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for non-spawner items, items without meta, items without a type tag, or a
     * stored name that isn't a known EntityType.
     */
    private EntityType itemType(ItemStack item) {
        try {
            if (item == null || item.getType() != Material.SPAWNER || !item.hasItemMeta()) return null;
            String raw = item.getItemMeta().getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
            return raw == null ? null : EntityType.valueOf(raw);
        } catch (Exception ex) { return null; }
    }

    /**
     * The logical amount is read by the stack helper, which receives this plugin.
     */
    private int itemAmount(ItemStack item) { return SpawnerStackPatch.logicalItemAmount(this, item); }

    /**
     * Consumes the given logical spawner amount from the item in hand.
     */
    private void consumeSpawnerValueFromHand(Player player, EquipmentSlot hand, int used) {
        SpawnerStackPatch.consume(this, player, hand, used);
    }

    /**
     * Writes to the off hand only for OFF_HAND; any other slot value writes to the main hand.
     */
    private void setHeldItem(PlayerInventory inv, EquipmentSlot hand, ItemStack item) {
        if (hand == EquipmentSlot.OFF_HAND) inv.setItemInOffHand(item); else inv.setItemInMainHand(item);
    }

    /**
     * addItem returns the items that didn't fit; each leftover is dropped at the player's feet
     * with its own inventory-full message.
     */
    private void giveSafely(Player p, ItemStack item) {
        for (ItemStack leftover : p.getInventory().addItem(item).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), leftover);
            msg(p, "inventory-full");
        }
    }

    /**
     * The permission name comes from the config, so servers can rename it.
     */
    private boolean hasBypass(Player p) { return p.hasPermission(getConfig().getString("protection.bypass-permission", "varelonspawners.bypass")); }

    /**
     * Every stack change re-applies the block state and hologram and then writes the whole data
     * file.
     */
    private void changed(Location l, StackData data) { applySpawner(l, data); saveStacks(); }

    /**
     * Rebuilds the stacks and countdowns from the data file; an entry that throws is logged and
     * skipped, and one whose world isn't loaded is skipped silently.
     */
    private void loadStacks() {
        stacks.clear();
        nextSpawnAt.clear();
        ConfigurationSection root = dataConfig.getConfigurationSection("spawners");
        if (root == null) return;
        long now = System.currentTimeMillis();
        for (String key : root.getKeys(false)) {
            try {
                Location loc = decode(key);
                ConfigurationSection sec = root.getConfigurationSection(key);
                if (loc == null || sec == null) continue;
                // A missing or malformed owner or type throws here and lands in the warning below.
                UUID owner = UUID.fromString(sec.getString("owner"));
                String ownerName = sec.getString("owner-name", "Bilinmiyor");
                EntityType type = EntityType.valueOf(sec.getString("type"));
                int amount = Math.max(1, sec.getInt("amount", 1));
                StackData data = new StackData(owner, ownerName, type, amount);
                stacks.put(loc, data);
                // getString returns the stored number as text; a missing, unreadable or
                // non-positive value rolls a fresh delay instead.
                long remaining = parseLong(sec.getString("remaining-delay-ms", "-1"), -1L);
                if (remaining <= 0) remaining = rollSpawnDelayMillis(data);
                nextSpawnAt.put(loc, now + remaining);
            } catch (Exception ex) {
                getLogger().warning("Could not load spawner " + key + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Clears the spawners section and writes it again from memory, so only entries present in the
     * map survive a save.
     */
    private void saveStacks() {
        if (dataConfig == null || dataFile == null) return;
        dataConfig.set("spawners", null);
        long now = System.currentTimeMillis();
        for (Map.Entry<Location, StackData> e : stacks.entrySet()) {
            String key = encode(e.getKey());
            StackData data = e.getValue();
            dataConfig.set("spawners." + key + ".owner", data.owner.toString());
            dataConfig.set("spawners." + key + ".owner-name", data.ownerName);
            dataConfig.set("spawners." + key + ".type", data.type.name());
            dataConfig.set("spawners." + key + ".amount", data.amount);
            Long next = nextSpawnAt.get(e.getKey());
            // Stores the time left rather than the absolute time; for example, a spawn due 3000 ms
            // from now saves as 3000, while an overdue or missing one is rerolled.
            long remaining = next == null ? -1L : next - now;
            if (remaining <= 0) remaining = rollSpawnDelayMillis(data);
            dataConfig.set("spawners." + key + ".remaining-delay-ms", remaining);
        }
        // A write failure is passed to handleError and the in-memory state is kept.
        try { dataConfig.save(dataFile); } catch (IOException ex) { handleError("saveStacks", ex); }
    }

    /**
     * Block coordinates only, in the form "world;x;y;z"; this string is also the data key, the mob
     * source tag and the basis of the hologram names.
     */
    private String encode(Location l) { return l.getWorld().getName() + ";" + l.getBlockX() + ";" + l.getBlockY() + ";" + l.getBlockZ(); }

    /**
     * Returns null for an unloaded world, too few parts or non-integer coordinates.
     */
    private Location decode(String key) {
        try {
            String[] p = key.split(";");
            World w = Bukkit.getWorld(p[0]);
            if (w == null) return null;
            return new Location(w, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (Exception e) { return null; }
    }

    /**
     * The interval is at least 5 minutes and is converted to ticks; for example, 30 minutes gives
     * 36000 ticks between runs.
     */
    private void scheduleBackups() {
        if (!getConfig().getBoolean("backup.enabled", true)) return;
        long minutes = Math.max(5, getConfig().getLong("backup.interval-minutes", 30));
        long ticks = minutes * 60L * 20L;
        getServer().getScheduler().runTaskTimer(this, () -> {
            try {
                // The data file is saved before it is copied, so the backup reflects the current
                // memory state.
                saveStacks();
                backupData();
            } catch (Throwable ex) {
                handleError("backup", ex);
            }
        }, ticks, ticks);
    }

    /**
     * Copies the data file to a timestamped backup, then keeps only the newest backup.keep-files
     * copies (at least 1) by modification time.
     */
    private void backupData() throws IOException {
        if (!dataFile.exists()) return;
        File backupDir = new File(getDataFolder(), "backups");
        if (!backupDir.exists()) backupDir.mkdirs();
        // The stamp has second resolution, so two backups in the same second replace each other.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Files.copy(dataFile.toPath(), new File(backupDir, "spawners-" + stamp + ".yml").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Only files named spawners-*.yml are considered, so other files in the folder are never
        // deleted.
        File[] files = backupDir.listFiles((dir, name) -> name.startsWith("spawners-") && name.endsWith(".yml"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int keep = Math.max(1, getConfig().getInt("backup.keep-files", 24));
        for (int i = keep; i < files.length; i++) files[i].delete();
    }

    /**
     * Rebuilds the hologram from the configured line templates, using the optional hologram plugin
     * when it is present and otherwise one named armor stand per line.
     */
    private void updateHologram(Location loc, StackData data) {
        if (!getConfig().getBoolean("hologram.enabled", true)) { removeHologram(loc); return; }
        List<String> templates = getConfig().getStringList("hologram.lines");
        if (templates == null || templates.isEmpty()) templates = Collections.singletonList("%mob% &7- &fx%amount%");
        List<String> lines = new ArrayList<>();
        // Fills %name%, %mob%, %amount% and %owner% in each template and applies colour codes.
        for (String t : templates) lines.add(color(t.replace("%name%", spawnerName(data.type)).replace("%mob%", coloredMobName(data.type)).replace("%amount%", String.valueOf(data.amount)).replace("%owner%", data.ownerName)));

        // The old hologram is removed before a new one is made, so repeated updates don't pile up
        // copies.
        removeHologram(loc);
        // The hologram is placed over the block centre at the configured height.
        Location hloc = loc.clone().add(0.5, getConfig().getDouble("hologram.height", 2.0), 0.5);
        if (Bukkit.getPluginManager().getPlugin("DecentHolograms") != null) {
            try {
                Class<?> dhapi = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
                // Created through reflection so the plugin runs without that dependency; the name
                // from holoName lets removeHologram find it again.
                dhapi.getMethod("createHologram", String.class, Location.class, boolean.class, List.class).invoke(null, holoName(loc), hloc, false, lines);
                return;
            } catch (Throwable ex) {
                // If the optional API is unavailable, fall back to the built-in hologram.
                getLogger().warning("DecentHolograms could not create the spawner hologram; using built-in fallback: " + ex.getMessage());
            }
        }
        try {
            // The armor stand type is resolved by name at run time.
            EntityType armorStand = EntityType.valueOf("ARMOR_STAND");
            String tag = nativeHoloTag(loc);
            double spacing = 0.28D;
            for (int i = 0; i < lines.size(); i++) {
                // Lines stack downwards; for example, 3 lines at height 2.0 sit at 2.0, 1.72 and
                // 1.44 above the block base.
                Location lineLoc = hloc.clone().add(0, -(i * spacing), 0);
                Entity stand = loc.getWorld().spawnEntity(lineLoc, armorStand);
                Class<?> c = stand.getClass();
                invokeIfPresent(c, stand, "setVisible", new Class<?>[]{boolean.class}, false);
                invokeIfPresent(c, stand, "setGravity", new Class<?>[]{boolean.class}, false);
                invokeIfPresent(c, stand, "setMarker", new Class<?>[]{boolean.class}, true);
                invokeIfPresent(c, stand, "setSmall", new Class<?>[]{boolean.class}, true);
                invokeIfPresent(c, stand, "setInvulnerable", new Class<?>[]{boolean.class}, true);
                invokeIfPresent(c, stand, "setSilent", new Class<?>[]{boolean.class}, true);
                // The stands are not persistent, and each carries the location tag so
                // removeHologram can find it.
                invokeIfPresent(c, stand, "setPersistent", new Class<?>[]{boolean.class}, false);
                invokeIfPresent(c, stand, "setCustomName", new Class<?>[]{String.class}, lines.get(i));
                invokeIfPresent(c, stand, "setCustomNameVisible", new Class<?>[]{boolean.class}, true);
                invokeIfPresent(c, stand, "addScoreboardTag", new Class<?>[]{String.class}, tag);
            }
        } catch (Throwable ex) {
            getLogger().warning("Built-in spawner hologram could not be created: " + ex.getMessage());
        }
    }

    /**
     * Runs both cleanups one after the other, each in its own try block, so a failure in one still
     * lets the other run.
     */
    private void removeHologram(Location loc) {
        // DecentHolograms cleanup, if that optional dependency is installed.
        try {
            Class<?> dhapi = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            Object hologram = dhapi.getMethod("getHologram", String.class).invoke(null, holoName(loc));
            if (hologram != null) dhapi.getMethod("removeHologram", String.class).invoke(null, holoName(loc));
        } catch (Throwable ignored) {}

        // Built-in fallback cleanup: removes nearby entities tagged for this spawner.
        try {
            String tag = nativeHoloTag(loc);
            double configuredY = getConfig().getDouble("hologram.height", 2.0);
            Location top = loc.clone().add(0.5, configuredY, 0.5);
            // Searches a box of 2 by 4 by 2 around the top line; at 0.28 spacing, up to 15 lines
            // fall inside the 4-block reach.
            for (Entity entity : loc.getWorld().getNearbyEntities(top, 2.0, 4.0, 2.0)) {
                try {
                    Object tagsObject = entity.getClass().getMethod("getScoreboardTags").invoke(entity);
                    if (tagsObject instanceof Collection<?> tags && tags.contains(tag)) {
                        entity.getClass().getMethod("remove").invoke(entity);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up a public method with exactly these parameter types and calls it; a missing method
     * or any failure is ignored, so optional API calls are simply skipped.
     */
    private void invokeIfPresent(Class<?> type, Object target, String methodName, Class<?>[] params, Object... args) {
        try {
            Method method = type.getMethod(methodName, params);
            method.invoke(target, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Built from String.hashCode of the encoded location, so the same block gets the same name
     * across restarts.
     */
    private String holoName(Location loc) { return "RentarexSpawners_" + Math.abs(encode(loc).hashCode()); }

    /**
     * The tag uses the same hash as holoName, with a different prefix for armor-stand holograms.
     */
    private String nativeHoloTag(Location loc) { return "vsp_holo_" + Math.abs(encode(loc).hashCode()); }

    private void registerPlaceholderHook() {
        try {
            // The placeholder expansion is registered only when that plugin is present; a failure
            // is logged as a warning and doesn't stop enabling.
            if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) new RentarexExpansion(this).register();
        } catch (Throwable ex) {
            getLogger().warning("PlaceholderAPI hook failed: " + ex.getMessage());
        }
    }

    /**
     * Sums logical amounts, not blocks; for example, an owner with stacks of 5 and 3 gets 8.
     */
    public int getOwnedSpawnerCount(UUID owner) {
        int total = 0;
        for (StackData data : stacks.values()) {
            if (data.owner.equals(owner)) total += data.amount;
        }
        return total;
    }

    /**
     * Total logical spawners across all tracked blocks.
     */
    public int getTotalSpawnerCount() {
        int total = 0;
        for (StackData data : stacks.values()) total += data.amount;
        return total;
    }

    /**
     * The number of tracked blocks, each counted once whatever its amount.
     */
    public int getTrackedBlockCount() { return stacks.size(); }

    /**
     * Any location inside a block is reduced to the block location before lookup; the snapshot
     * holds the values as they were at call time.
     */
    public Optional<SpawnerSnapshot> getSpawner(Location location) {
        if (location == null || location.getWorld() == null) return Optional.empty();
        StackData data = stacks.get(location.getBlock().getLocation());
        return data == null ? Optional.empty() : Optional.of(new SpawnerSnapshot(data.owner, data.ownerName, data.type, data.amount));
    }

    public boolean isManagedSpawner(Location location) {
        return getSpawner(location).isPresent();
    }

    public record SpawnerSnapshot(UUID owner, String ownerName, EntityType type, int amount) {}

    /**
     * Builds the JSON body by hand, escaping both fields through json, and posts it
     * asynchronously.
     */
    private void sendSuggestion(String message, String language) {
        String endpoint = "https://reports.example/suggestion";
        if (endpoint.isBlank()) return;
        String body = "{\"language\":\"" + json(language) + "\",\"message\":\"" + json(message) + "\"}";
        sendHttp(endpoint, body);
    }

    /**
     * Logs the error at SEVERE first, then, when reporting is on and the key is outside its
     * cooldown, posts a JSON report.
     */
    private void handleError(String action, Throwable throwable) {
        getLogger().log(Level.SEVERE, "RentarexSpawners error in " + action, throwable);
        if (!getConfig().getBoolean("error-reporting.enabled", true)) return;

        String key = action + ":" + throwable.getClass().getName() + ":" + String.valueOf(throwable.getMessage());
        long now = System.currentTimeMillis();
        // The cooldown is set in minutes; for example, 10 becomes 600000 ms.
        long cooldownMs = getConfig().getLong("error-reporting.cooldown-minutes", 10L) * 60_000L;
        Long last = errorCooldown.get(key);
        if (last != null && now - last < cooldownMs) return;
        errorCooldown.put(key, now);

        // The report ID is the current millisecond time in upper-case hex with a fixed prefix.
        String errorId = "VS-" + Long.toHexString(now).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        sb.append(throwable.toString());
        for (StackTraceElement el : throwable.getStackTrace()) sb.append("\n at ").append(el.toString());
        // The trace text is cut to 3500 characters to bound the request size.
        if (sb.length() > 3500) sb.setLength(3500);
        final String stackTrace = sb.toString();

        // Each version field can be switched off separately and is then sent as "disabled".
        String pluginVersion = getConfig().getBoolean("error-reporting.send-plugin-version", true) ? getDescription().getVersion() : "disabled";
        String serverVersion = getConfig().getBoolean("error-reporting.send-server-version", true) ? Bukkit.getVersion() : "disabled";
        String javaVersion = getConfig().getBoolean("error-reporting.send-java-version", true) ? System.getProperty("java.version") : "disabled";
        // Without the stack trace switch, only the action name and the exception class name are
        // sent.
        String payloadError = getConfig().getBoolean("error-reporting.send-stacktrace", true) ? action + "\n" + stackTrace : action + "\n" + throwable.getClass().getName();

        String endpoint = "https://reports.example/error";
        if (endpoint.isBlank()) return;
        String body = "{"
                + "\"pluginVersion\":\"" + json(pluginVersion) + "\","
                + "\"serverVersion\":\"" + json(serverVersion) + "\","
                + "\"javaVersion\":\"" + json(javaVersion) + "\","
                + "\"reportId\":\"" + json(errorId) + "\","
                + "\"error\":\"" + json(payloadError) + "\""
                + "}";
        sendHttp(endpoint, body);
    }

    /**
     * Posts the body without blocking the caller, discards the response, and logs delivery
     * failures only at FINE level.
     */
    private void sendHttp(String endpoint, String body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).exceptionally(ex -> {
                getLogger().fine("Report delivery failed: " + ex.getMessage());
                return null;
            });
        } catch (Throwable ex) {
            getLogger().fine("Report delivery failed: " + ex.getMessage());
        }
    }

    private String json(String value) {
        if (value == null) return "";
        // Backslashes are escaped first, so the escapes added for quotes and line breaks aren't
        // doubled; null becomes an empty string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Unlisted types fall back to &e with the prettified enum name.
     */
    private String coloredMobName(EntityType type) { MobInfo info = mobNames.get(type.name()); return (info == null ? "&e" : info.color) + (info == null ? pretty(type.name()) : info.tr); }
    private String spawnerName(EntityType type) { return coloredMobName(type) + " Spawner"; }
    private String plainSpawnerName(EntityType type) { return plainMobName(type) + " Spawner"; }
    private String plainMobName(EntityType type) { MobInfo info = mobNames.get(type.name()); return info == null ? pretty(type.name()) : info.tr; }

    /**
     * Turns an enum name into words in title case; for example, WITHER_SKELETON becomes "Wither
     * Skeleton".
     */
    private String pretty(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    private EntityType parseType(String raw) {
        // Tries the enum name first, upper-casing it and replacing spaces with underscores ("iron
        // golem" becomes IRON_GOLEM), then the Turkish display names ignoring case ("Zombi"
        // becomes ZOMBIE).
        try { return EntityType.valueOf(raw.toUpperCase(Locale.ROOT).replace(' ', '_')); }
        catch (Exception ignored) {
            for (Map.Entry<String, MobInfo> entry : mobNames.entrySet()) if (entry.getValue().tr.equalsIgnoreCase(raw)) return safeType(entry.getKey());
            return null;
        }
    }

    /**
     * Returns null when the name is not an EntityType on the running server.
     */
    private EntityType safeType(String raw) { try { return EntityType.valueOf(raw); } catch (Exception e) { return null; } }
    private int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
    private long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    private List<String> color(List<String> list) { List<String> r = new ArrayList<>(); for (String s : list) r.add(color(s)); return r; }
    /**
     * Translates & colour codes; null becomes an empty string.
     */
    private String color(String s) { return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s); }
    private String prefix() { return getConfig().getString("prefix", "&8[&cRentarexSpawners&8] &7"); }

    /**
     * Looks up the message text, falling back to the key itself, and applies replacements in
     * pairs; an odd trailing argument is ignored.
     */
    private void msg(CommandSender s, String key, String... r) {
        String text = messages.getString(key, key);
        for (int i = 0; i + 1 < r.length; i += 2) text = text.replace(r[i], r[i + 1]);
        s.sendMessage(color(prefix() + text));
    }

    /**
     * Right-click stacking is handled by SpawnerStackPatch.
     */
    @EventHandler
    public void onRightClickSpawnerStack(PlayerInteractEvent e) {
        SpawnerStackPatch.handleRightClick(this, e);
    }

    /**
     * Mutable record of one tracked block; the same instance is shared by the stacks map,
     * scheduled tasks and commands, so changing a field changes the live stack.
     */
    public static final class StackData {
        UUID owner;
        String ownerName;
        EntityType type;
        int amount;
        StackData(UUID owner, String ownerName, EntityType type, int amount) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.type = type;
            this.amount = amount;
        }
    }

    /**
     * The Turkish display name and colour code for one registered mob type.
     */
    private record MobInfo(String tr, String color) {}
}
