// Stand-in for the Bukkit server API (org.bukkit): one ban (reason, expiry), for building and running the plug-in without a Minecraft server.
package org.bukkit;

import java.util.Date;

public class BanEntry {
    private final String reason;
    private final Date expiration;

    public BanEntry(String reason, Date expiration) { this.reason = reason; this.expiration = expiration; }
    public String getReason() { return reason; }
    public Date getExpiration() { return expiration; }
}
