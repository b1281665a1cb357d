/*
 * Holds the order as given, without checks, so null texts and any amount pass through unchanged.
 * Every field is final and set once in the constructor, then read through accessors named after
 * the fields.
 */
package com.mivaria.operate.api;

/**
 * An order the game asks the player to pay: amount (yuan), the game's mark for it, the goods and
 * the role that buys.
 */
public class TheeOrder {
    private final double money;
    private final String mark;
    private final String commodity;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    private final String roleLevel;

    public TheeOrder(double money, String mark, String commodity, String serverId, String serverName,
                     String roleId, String roleName, String roleLevel) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    public double money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public String serverId() {
        return serverId;
    }

    public String serverName() {
        return serverName;
    }

    public String roleId() {
        return roleId;
    }

    public String roleName() {
        return roleName;
    }

    public String roleLevel() {
        return roleLevel;
    }

    @Override
    public String toString() {
        // Leaves out the server and the role's name and level.
        return "TheeOrder{money=" + money + ", mark=" + mark + ", commodity=" + commodity + ", role=" + roleId + "}";
    }
}
