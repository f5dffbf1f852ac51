// Stand-in for the Paper API's org.bukkit.event.EventHandler (stubs/).
package org.bukkit.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {}
