// Stand-in for the Paper API: what drives an objective's scores; DUMMY means the plug-in sets them.
package org.bukkit.scoreboard;

public final class Criteria {

    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
