/*
 * Ranks team members by weight, from Leader at 4 down to Member at 1, each with a styled label
 * used in broadcasts.
 */
package com.calvilio.modules.team;

public enum TeamRole {
    LEADER(4, "<gradient:#FFD700:#FFA500><bold>LEADER</bold></gradient>"),
    CO_OWNER(3, "<gradient:#00FFAA:#0088FF><bold>CO-OWNER</bold></gradient>"),
    ELDER(2, "<gradient:#9370DB:#8A2BE2><bold>ELDER</bold></gradient>"),
    MEMBER(1, "<gray>MEMBER</gray>");

    private final int weight;
    private final String displayName;

    TeamRole(int weight, String displayName) {
        this.weight = weight;
        this.displayName = displayName;
    }

    public int getWeight() {
        return weight;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Strictly greater weight, so equal roles can't manage each other: ELDER against ELDER is
     * false.
     */
    public boolean canManage(TeamRole targetRole) {
        return this.weight > targetRole.weight;
    }
}
