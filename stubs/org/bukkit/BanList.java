// Stand-in for the Bukkit server API (org.bukkit): the server's list of banned names, for building and running the plug-in without a Minecraft server.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Map<String, BanEntry> entries = new ConcurrentHashMap<>();

    public BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry e = new BanEntry(reason, expires);
        entries.put(target.toLowerCase(), e);
        return e;
    }
    public BanEntry getBanEntry(String target) {
        BanEntry e = entries.get(target.toLowerCase());
        if (e != null && e.getExpiration() != null && e.getExpiration().before(new Date())) { entries.remove(target.toLowerCase()); return null; }
        return e;
    }
    public boolean isBanned(String target) { return getBanEntry(target) != null; }
    public void pardon(String target) { entries.remove(target.toLowerCase()); }
}
