// Stand-in for the Paper API's org.bukkit.command.PluginCommand (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.command;

import java.util.*;

/** A command of plugin.yml, with the executor and completer the plug-in sets. */
public final class PluginCommand extends Command {
    private final List<String> aliases = new ArrayList<>();
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Map<String, Object> section) {
        super(name);
        Object a = section.get("aliases");
        for (Object alias : a instanceof List<?> list ? list : a == null ? List.of() : List.of(a)) {
            aliases.add(String.valueOf(alias).toLowerCase(Locale.ROOT));
        }
    }

    public List<String> getAliases() { return aliases; }
    /**
     * Null until set; Bukkit falls back to the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
