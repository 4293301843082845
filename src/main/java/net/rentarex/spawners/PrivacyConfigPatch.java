/*
 * Removes selected keys from the plugin's config.yml on disk and then reloads the configuration.
 * The plugin is reached only through reflection, by calling its getDataFolder and reloadConfig
 * methods. Lines are scanned in order while the current top-level section is tracked, and keys
 * listed for the error-reporting and suggestions sections are dropped. The file is rewritten only
 * when at least one line was removed, and any failure is silently ignored.
 */
package net.rentarex.spawners;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class PrivacyConfigPatch {
    private PrivacyConfigPatch() {
    }

    public static void simplify(Object plugin) {
        if (plugin == null) {
            return;
        }
        try {
            File dataFolder = (File) plugin.getClass().getMethod("getDataFolder").invoke(plugin);
            File configFile = new File(dataFolder, "config.yml");
            // If the config file is missing, nothing is rewritten and the reload is skipped as
            // well.
            if (!configFile.isFile()) {
                return;
            }

            Set<String> errorReportingKeys = Set.of(
                    "endpoint",
                    "cooldown-minutes",
                    "send-plugin-version",
                    "send-server-version",
                    "send-java-version",
                    "send-stacktrace"
            );
            // endpoint appears in both sets, so which set applies depends only on the section the
            // line falls under.
            Set<String> suggestionKeys = Set.of("endpoint", "cooldown-seconds", "max-length");

            List<String> lines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);
            List<String> kept = new ArrayList<>(lines.size());
            String section = "";
            boolean changed = false;
            for (String line : lines) {
                // A new section starts only on an unindented, non-comment line with a colon after
                // its first character. For example, "suggestions:" sets the section, and it stays
                // in force for the indented lines below it.
                if (!line.isBlank() && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("#")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        section = line.substring(0, colon).trim();
                    }
                }
                String trimmed = line.trim();
                int colon = trimmed.indexOf(':');
                // Nested keys at any depth under those sections match by name alone. A section
                // header's own key is never in either set, so headers are kept.
                String key = colon > 0 ? trimmed.substring(0, colon).trim() : "";
                boolean remove = ("error-reporting".equals(section) && errorReportingKeys.contains(key))
                        || ("suggestions".equals(section) && suggestionKeys.contains(key));
                if (remove) {
                    changed = true;
                    // Only the matching line itself is dropped, and each indented line beneath it
                    // is judged on its own key.
                    continue;
                }
                kept.add(line);
            }
            if (changed) {
                Files.write(configFile.toPath(), kept, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            }
            // The reload runs even when nothing changed, so the in-memory config is refreshed
            // whenever the file exists.
            plugin.getClass().getMethod("reloadConfig").invoke(plugin);
        } catch (Throwable ignored) {
            // Cleanup is best effort; errors are ignored.
        }
    }
}
