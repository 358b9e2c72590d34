package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for Bukkit's player: a name and the UUID an offline-mode server gives it. */
public final class Player {

    private final String name;
    private final UUID uniqueId;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
