/*
 * These tests drive the /spawner command set through the harness server: info, inspect, help,
 * give, transfer, reload, tab completion, suggestions, error reporting, placeholders and the
 * public query methods. One ReportServer runs for the whole class. Each recorded request is read
 * as a path at index 0 and a body at index 1. The superclass @BeforeEach joins the operator steve
 * first, and joinAlex then adds a player without operator rights. Posts can land after dispatch
 * returns, so tests wait in awaitRequests before reading them.
 */
package net.rentarex.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import host.ReportServer;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginHarness {
    static ReportServer reports;
    Player alex;

    @BeforeAll
    static void startReportServer() throws Exception { reports = new ReportServer(); }

    @AfterAll
    static void stopReportServer() { reports.stop(); }

    @BeforeEach
    void joinAlex() {
        // The report server is shared across tests, so its request list is emptied before each
        // test to make counts start from zero.
        reports.getRequests().clear();
        // The false flag joins this player without operator rights, unlike steve. Later tests use
        // this player for the permission refusals.
        alex = server.join("Alex", false);
    }

    @Test
    void giveAndInfoAnswerThePlayer() {
        // The mob is given in lower case as "zombi", which give accepts. The reply below shows it
        // as "Zombi Spawner" with amount x4.
        Block b = placeSpawner(steve, "zombi", 4, 2, 2);
        steve.setTargetBlock(b);
        server.dispatch(steve, "/spawner info");
        // last() strips the § colour codes, so the plain prefix, type, amount and owner can be
        // compared exactly.
        assertEquals("[RentarexSpawners] Tür: Zombi Spawner | Miktar: x4 | Sahip: Steve", last(steve));

        server.dispatch(steve, "/spawner inspect");
        // The location is 2, 64, 2 because place() clicks the ground at y 63 and the spawner
        // stands one block above.
        assertTrue(last(steve).endsWith("Location: world 2, 64, 2 | Spawn count: 1"));
        // The ground block at 0, 63, 0 is not a spawner, so info refuses with the "look at a
        // spawner" reply.
        steve.setTargetBlock(block(0, 63, 0));
        server.dispatch(steve, "/spawner info");
        assertTrue(last(steve).contains("Bir spawnera bakmalısın"));
    }

    @Test
    void helpAndAdminCommandsFollowPermissions() {
        // "yardım" and "help" both open the help. The non-operator's help has no give or inspect
        // lines, while the operator's has them.
        server.dispatch(alex, "/spawner yardım");
        assertFalse(alex.getReceived().stream().anyMatch(m -> plain(m).startsWith("/spawner give") || plain(m).startsWith("/spawner inspect")));
        server.dispatch(steve, "/spawner help");
        assertTrue(steve.getReceived().stream().anyMatch(m -> plain(m).startsWith("/spawner inspect")));

        // Each admin subcommand gives the same refusal to a player without operator rights. The
        // command text is passed as the assertion message so a failure names it.
        for (String command : List.of("/spawner inspect", "/spawner give Alex ZOMBIE", "/spawner reload")) {
            server.dispatch(alex, command);
            assertTrue(last(alex).contains("Bunun için yetkin yok"), command);
        }
        // The console gets "Player only." as its first message, so info needs a player sender.
        server.dispatch(server.getConsole(), "/spawner info");
        assertEquals("Player only.", server.getConsole().getReceived().get(0));
    }

    @Test
    void transferNeedsTheOwnerAndAnOnlinePlayer() {
        // Both players target the same block, so it is ownership and not targeting that refuses
        // bob below.
        Block b = placeSpawner(alex, "ZOMBIE", 1, 2, 2);
        Player bob = server.join("Bob", false);
        for (Player p : List.of(alex, bob)) p.setTargetBlock(b);
        server.dispatch(bob, "/spawner transfer Bob");
        assertTrue(last(bob).contains("sana ait değil"));
        server.dispatch(alex, "/spawner transfer");
        assertTrue(last(alex).endsWith("/spawner transfer <oyuncu>"));
        server.dispatch(alex, "/spawner transfer Nobody");
        assertTrue(last(alex).contains("Player not found"));

        server.dispatch(alex, "/spawner transfer Bob");
        assertTrue(last(alex).contains("Bob adlı oyuncuya devredildi"));
        // After the transfer, the stored snapshot holds bob's UUID as owner.
        assertEquals(bob.getUniqueId(), plugin.getSpawner(b.getLocation()).orElseThrow().owner());
    }

    @Test
    void giveClampsTheAmountAndAnswersBadInput() {
        set("stack.max-stack", 50);
        // With max-stack at 50, the logical amount on the given item is clamped: 99 becomes 50,
        // and 0 on the next line is raised to 1.
        assertEquals(50, SpawnerStackPatch.logicalItemAmount(plugin, give(alex, "ZOMBIE", 99)));
        assertEquals(1, SpawnerStackPatch.logicalItemAmount(plugin, give(alex, "Kurt", 0)));
        // A localized mob name passes straight into the yellow (§e) item display name.
        assertEquals("\u00A7eKurt Spawner", alex.getInventory().getItemInMainHand().getItemMeta().getDisplayName());

        server.dispatch(steve, "/spawner give Nobody ZOMBIE");
        assertTrue(last(steve).contains("Player not found"));
        server.dispatch(steve, "/spawner give Alex DRAGONFLY");
        assertTrue(last(steve).contains("Invalid mob"));
        set("special-spawners.WARDEN", false);
        // WARDEN is a valid mob, but turning off its special-spawners switch makes give refuse it.
        server.dispatch(steve, "/spawner give Alex WARDEN");
        assertTrue(last(steve).contains("Bu spawner türü kapalı"));
        // Only the two successful gives put items in the inventory. None of the three refused
        // gives added one.
        assertEquals(2, Arrays.stream(alex.getInventory().getContents()).filter(i -> i != null).count());
    }

    @Test
    void reloadReadsConfigAndMessagesAgain() throws Exception {
        // The spawner is placed first, so reload has to push the new delays onto an existing
        // block.
        Block b = placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        set("language", "en");
        set("spawn.min-delay", 100);
        set("spawn.max-delay", 100);
        // The file on disk now holds language en and delays of 100. The in-memory config is then
        // set back to tr, so the English reply only appears if reload really reads the file again.
        plugin.getConfig().save(file("config.yml"));
        plugin.getConfig().set("language", "tr");

        server.dispatch(steve, "/spawner reload");
        assertEquals("[RentarexSpawners] Configuration reloaded.", last(steve));
        // The max delay of 100 from the reloaded file is applied to the spawner that was already
        // placed.
        assertEquals(100, ((CreatureSpawner) b.getState()).getMaxSpawnDelay());
    }

    @Test
    void tabCompletionOffersSubcommandsPlayersAndMobs() {
        // The prefix "i" matches both info and inspect. Player matching ignores case, so "a"
        // yields Alex.
        assertEquals(List.of("info", "inspect"), server.tabComplete(steve, "/spawner i"));
        assertEquals(List.of("Alex"), server.tabComplete(steve, "/spawner give a"));
        // Every mob name that starts with ZO matches "zo", and the list is checked in the plugin's
        // own order, which is not sorted.
        assertEquals(List.of("ZOMBIFIED_PIGLIN", "ZOMBIE_HORSE", "ZOGLIN", "ZOMBIE", "ZOMBIE_VILLAGER"), server.tabComplete(steve, "/spawner give Alex zo"));
        // info takes no argument, so nothing is offered after it.
        assertEquals(List.of(), server.tabComplete(steve, "/spawner info x"));
    }

    @Test
    void suggestionIsPostedToTheReportServer() throws Exception {
        // The Turkish alias is used here, and the body carries language tr with the rest of the
        // line as the message.
        server.dispatch(alex, "/spawner öneri daha fazla mob");
        assertTrue(last(alex).contains("Önerin gönderildi"));
        awaitRequests(1);
        assertEquals("/suggestion", reports.getRequests().get(0)[0]);
        assertEquals("{\"language\":\"tr\",\"message\":\"daha fazla mob\"}", reports.getRequests().get(0)[1]);
    }

    @Test
    void suggestionRulesAndRefusals() throws Exception {
        // The English alias without a message gets the usage line. The body at the next step
        // records language en for this alias.
        server.dispatch(alex, "/spawner suggest");
        assertTrue(last(alex).endsWith("/spawner öneri <mesaj>"));
        // The message holds two quotes, a newline and 600 x characters, so it tests both escaping
        // and truncation.
        server.dispatch(alex, "/spawner suggest say \"hi\"\n" + "x".repeat(600));
        awaitRequests(1);
        String body = reports.getRequests().get(0)[1];
        // Quotes are escaped as \" and the newline as \n inside the JSON body.
        assertTrue(body.startsWith("{\"language\":\"en\",\"message\":\"say \\\"hi\\\"\\nxxx"), body);
        // The message is cut to 500 characters. Escaping adds 3 characters: one backslash for each
        // of the two quotes and one for the newline. So the body is 503 characters longer than the
        // empty template.
        assertEquals(500 + 3, body.length() - "{\"language\":\"en\",\"message\":\"\"}".length());

        server.dispatch(alex, "/spawner oneri again");
        // A second suggestion inside the cooldown is refused with 59 or 60 seconds left, depending
        // on rounding. The accentless alias "oneri" also works.
        assertTrue(last(alex).matches(".*Yeni bir öneri için (59|60) saniye.*"), last(alex));
        set("suggestions.enabled", false);
        // steve has not used his cooldown, so this refusal comes only from suggestions.enabled
        // being false.
        server.dispatch(steve, "/spawner oneri again");
        assertTrue(last(steve).contains("Öneriler kapalı"));
        steve.setPermission("varelonspawners.suggest", false);
        // With the permission removed and suggestions still off, the reply is the permission
        // refusal, so the permission is checked first.
        server.dispatch(steve, "/spawner oneri again");
        assertTrue(last(steve).contains("Bunun için yetkin yok"));
        // The sleep lets any late post arrive before the count is checked. Only the first
        // suggestion was ever sent.
        Thread.sleep(300);
        assertEquals(1, reports.getRequests().size());
    }

    @Test
    void errorsAreLoggedAndReportedOncePerCooldown() throws Exception {
        List<LogRecord> severe = new ArrayList<>();
        // Collects every SEVERE record from the plugin logger, so the test can count failures
        // whether or not they were reported.
        Handler handler = new Handler() {
            public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r); }
            public void flush() { }
            public void close() { }
        };
        plugin.getLogger().addHandler(handler);
        try {
            // A directory named spawners.yml makes saving the stacks fail, so the next placement
            // raises the error.
            file("spawners.yml").mkdirs();
            placeSpawner(steve, "ZOMBIE", 1, 2, 2);
            awaitRequests(1);
            String body = reports.getRequests().get(0)[1];
            assertEquals("/error", reports.getRequests().get(0)[0]);
            // The body carries the plugin, server and Java versions, a reportId of "VS-" plus hex
            // digits, and an error text that starts with "saveStacks", then the java.nio
            // exception, then stack frames.
            assertTrue(body.matches("\\{\"pluginVersion\":\"1\\.0\\.0\",\"serverVersion\":\"stand-in.*\",\"javaVersion\":\"17.*\","
                    + "\"reportId\":\"VS-[0-9A-F]+\",\"error\":\"saveStacks\\\\njava\\.nio.*\\\\n at .*"), body);
            assertTrue(severe.get(0).getMessage().contains("saveStacks"));

            // Breaking saves again and fails inside the report cooldown, so it is logged but not
            // posted.
            server.breakBlock(steve, block(2, 64, 2));
            set("error-reporting.enabled", false);
            // Reporting is now off, so this third failure is logged only. That gives 3 SEVERE
            // records but 1 request.
            placeSpawner(steve, "SKELETON", 1, 4, 4);
            Thread.sleep(500);
            assertEquals(1, reports.getRequests().size());
            assertEquals(3, severe.size());
        } finally {
            plugin.getLogger().removeHandler(handler);
        }
    }

    @Test
    void placeholdersResolveWithPlaceholderApi() throws Exception {
        placeSpawner(steve, "ZOMBIE", 3, 2, 2);
        // Before PlaceholderAPI is installed the placeholder text comes back unchanged.
        assertEquals("%varelonspawners_total%", PlaceholderAPI.setPlaceholders(steve, "%varelonspawners_total%"));

        // Installing the API and restarting lets the plugin load with it present. The 3-stack
        // placed earlier survives the restart.
        installs.put("PlaceholderAPI", new PlaceholderAPI());
        restart();
        placeSpawner(steve, "ZOMBIE", 2, 6, 6);
        Player alex = server.join("Alex", false);
        // The inner call runs first and gives steve's owned count of 5 (3+2). The outer string
        // then resolves to total 5, 2 blocks, and 0 owned for the new alex.
        assertEquals("5 2 5 0", PlaceholderAPI.setPlaceholders(alex, "%varelonspawners_total% %varelonspawners_blocks% "
                + PlaceholderAPI.setPlaceholders(steve, "%varelonspawners_owned%") + " %varelonspawners_owned%"));
    }

    @Test
    void publicCallsAgreeWithWhatWasPlaced() {
        Block b = placeSpawner(steve, "ZOMBIE", 3, 2, 2);
        placeSpawner(alex, "COW", 2, 6, 6);
        // Fractional coordinates still resolve to the block at 2, 64, 2.
        RentarexSpawners.SpawnerSnapshot s = plugin.getSpawner(new Location(world, 2.7, 64.9, 2.1)).orElseThrow();
        assertEquals(List.of(steve.getUniqueId(), "Steve", EntityType.ZOMBIE, 3), List.of(s.owner(), s.ownerName(), s.type(), s.amount()));
        assertTrue(plugin.isManagedSpawner(b.getLocation()));
        assertFalse(plugin.isManagedSpawner(new Location(world, 2, 65, 2)));
        // The total counts logical spawners, 3 + 2 = 5, while tracked blocks count 2. The owned
        // counts split 3 and 2.
        assertEquals(List.of(5, 2, 3, 2), List.of(plugin.getTotalSpawnerCount(), plugin.getTrackedBlockCount(),
                plugin.getOwnedSpawnerCount(steve.getUniqueId()), plugin.getOwnedSpawnerCount(alex.getUniqueId())));
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all. The exact-count assertion after the
     * loop also fails on extra requests.
     */
    private void awaitRequests(int n) throws InterruptedException {
        for (int i = 0; i < 100 && reports.getRequests().size() < n; i++) Thread.sleep(50);
        assertEquals(n, reports.getRequests().size());
    }
}
