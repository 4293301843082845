// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command; its owning plugin handles it until set otherwise.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, CommandExecutor owner) {
        super(name);
        executor = owner;
    }

    /**
     * Bukkit turns null into the owner.
     */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }
}
