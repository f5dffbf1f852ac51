// Stand-in for the Paper API's org.bukkit.Sound (stubs/): only the sounds SilkAH plays.
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_BELL, ENTITY_EXPERIENCE_ORB_PICKUP }
