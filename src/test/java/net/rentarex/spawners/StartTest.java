/*
 * Tests the plugin's start-up inside the test harness. The first test checks that enabling writes
 * three files, that /spawner answers a player with a header and usage lines, and that /test
 * answers at all. The second test stops the server, writes an older config.yml, starts again and
 * checks which keys are stripped. It then checks that a console reload still works.
 */
package net.rentarex.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.command.ConsoleCommandSender;
import org.junit.jupiter.api.Test;

class StartTest extends PluginHarness {

    @Test
    void enablesWritesItsFilesAndAnswersCommands() {
        // The plugin is already enabled when a test starts, so these files exist only if enabling
        // wrote them.
        assertTrue(file("config.yml").isFile());
        assertTrue(file("messages_tr.yml").isFile());
        assertTrue(file("messages_en.yml").isFile());

        // Each check searches all of the player's messages, so the checks hold whatever the order
        // of the lines.
        server.dispatch(steve, "/spawner");
        assertTrue(steve.getReceived().stream().anyMatch(m -> plain(m).startsWith("RentarexSpawners v1.0.0")));
        assertTrue(steve.getReceived().stream().anyMatch(m -> plain(m).startsWith("/spawner give")));

        server.dispatch(steve, "/test");
        assertTrue(last(steve).contains("Torvik"));
    }

    @Test
    void olderConfigLosesOnlyTheStrippedKeys() throws Exception {
        // Stopping first lets the config be replaced while the plugin is down; start() then
        // enables it again against that file.
        server.stop();
        Files.writeString(file("config.yml").toPath(), String.join("\n",
                "language: en",
                "error-reporting:",
                "  enabled: false",
                "  endpoint: https://reports.example/error",
                "  cooldown-minutes: 10",
                "  send-plugin-version: true",
                "  send-server-version: true",
                "  send-java-version: true",
                "  send-stacktrace: true",
                "suggestions:",
                "  enabled: true",
                "  endpoint: https://reports.example/suggestion",
                "  cooldown-seconds: 60",
                "  max-length: 500",
                "stack:",
                "  max-length: 7", ""));
        start();

        // The whole file is compared as text, so key order counts. Language, both enabled flags
        // and stack.max-length 7 stay, and every other child of error-reporting and suggestions
        // goes. Because stack.max-length survives while suggestions.max-length does not, the
        // stripping is by full path, not by key name.
        assertEquals(String.join("\n", "language: en", "error-reporting:", "  enabled: false", "suggestions:", "  enabled: true",
                "stack:", "  max-length: 7", ""), Files.readString(file("config.yml").toPath()));
        // The default of true makes this fail if the key had been stripped as well, since only a
        // stored false gives false.
        assertFalse(plugin.getConfig().getBoolean("error-reporting.enabled", true));
        ConsoleCommandSender console = server.getConsole();
        server.dispatch(console, "/spawner reload");
        // Only the first console message is read, and any plugin-name prefix is removed before
        // comparing.
        assertEquals("Configuration reloaded.", plain(console.getReceived().get(0)).replace("[RentarexSpawners] ", ""));
    }
}
