// Stand-in for the Paper API's org.bukkit.command.Command (stubs/): only what SilkAH calls.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
