// Stand-in for the Paper API's org.bukkit.plugin.RegisteredServiceProvider (stubs/): only what SilkAH calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) { this.provider = provider; }

    public T getProvider() { return provider; }
}
