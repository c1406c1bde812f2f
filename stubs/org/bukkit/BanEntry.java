// Stand-in for the Bukkit server API (org.bukkit): one ban (target, reason, expiry, source), for building and running the plug-in without a Minecraft server.
package org.bukkit;

import java.util.Date;

public class BanEntry {
    private final String target, reason, source;
    private final Date expiration;

    public BanEntry(String target, String reason, Date expiration, String source) {
        this.target = target; this.reason = reason; this.expiration = expiration; this.source = source;
    }
    public String getTarget() { return target; }
    public String getReason() { return reason; }
    public Date getExpiration() { return expiration; }
    public String getSource() { return source; }
}
